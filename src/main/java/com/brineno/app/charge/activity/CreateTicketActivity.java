/*
 * Lets a user write a support ticket with a title and a message, checks that neither is empty, and
 * posts both with the saved bearer token. When the reply's status is "Success", it opens
 * MessengerActivity for the returned ticketId and closes itself. A non-cancelable wait dialog
 * covers the request and is dismissed in both the success and failure callbacks. The message box's
 * first measured height and its original bottom margin are recorded in onCreate.
 * applyMessageMargin and onBackPressed reapply them when a field gains focus or the keyboard is
 * up.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.dortaro.ErrorLogger;
import app.charge.result.PurchaseResultActivity;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import network.HttpRequestBuilder;
import network.RequestCallback;

public class CreateTicketActivity extends PurchaseResultActivity {

    private EditText edtTitle;
    private EditText edtMessage;
    private Dialog dialogWait;
    /**
     * Filled by the first global layout pass; it stays 0 before that, and while it is 0 the size
     * is not reapplied.
     */
    private int messageHeight;
    /**
     * Bottom margin taken from the message box's layout params in onCreate, before any change to
     * them.
     */
    private int marginBottom;

    /**
     * Check for valid input values.
     *
     * @param title text.
     * @param message text.
     * @return true if valid, else false.
     */
    private boolean validateInput(String title, String message) {
        // Only exactly empty text fails, so whitespace-only input passes. The title is checked
        // first, so with both empty only the title toast appears.
        if (title.equals("")) {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.fill_title), Toast.LENGTH_LONG).show();
            return false;
        }
        if (message.equals("")) {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.fill_message_box), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Submit ticket.
     */
    private void submitTicket() {
        String title = edtTitle.getText().toString();
        String message = edtMessage.getText().toString();
        if (!validateInput(title, message)) return;
        // When offline, nothing is sent and no wait dialog is shown; the user sees a two-line
        // toast instead.
        if (G.isOnline()) {
            showWaitDialog();
            // A missing token falls back to "", which gives the header "Bearer ".
            String token = G.context.getSharedPreferences("user_identifier_variable", MODE_PRIVATE).getString("token", "");
            String url = G.getProtocol() + "://app-service.example/api/createTicket";
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("title", title);
            params.put("message", message);
            HashMap<String, String> tokenHeader = new HashMap<>();
            tokenHeader.put("Authorization", "Bearer " + token);
            tokenHeader.put("Accept", "application/json");
            // POST with form params, a timeout of 20 and one retry, in the units
            // HttpRequestBuilder uses.
            new HttpRequestBuilder()
                    .setContext(CreateTicketActivity.this)
                    .setUrl(url)
                    .setTimeout(20)
                    .setRetries(1)
                    .setMethod(Request.Method.POST)
                    .setParams(params)
                    .setHeaders(tokenHeader)
                    .send(new RequestCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(JSONObject json, String jsonString) {
                            // Dismissed before anything else so every branch leaves the wait
                            // dialog closed. An empty body then changes nothing on screen.
                            dialogWait.dismiss();
                            if (!jsonString.equals("")) {
                                try {
                                    JSONObject object = new JSONObject(jsonString);
                                    // A missing "status" is treated as "", which takes the error
                                    // branch. There, a missing "errorMessage" throws and ends in
                                    // the unknown_error toast.
                                    String status = object.has("status") ? object.getString("status") : "";
                                    if (status.equals("Success")) {
                                        String ticketId = object.getString("ticketId");
                                        Intent intent = new Intent(CreateTicketActivity.this, MessengerActivity.class);
                                        intent.putExtra("ticket_id", ticketId);
                                        // The messenger gets an empty ticket status and a fixed
                                        // introductory message for the new ticket.
                                        intent.putExtra("ticket_status", "");
                                        intent.putExtra("message", getResources().getString(R.string.ticket_message));
                                        // Session flag cleared before switching screens, matching
                                        // the other exits from this activity.
                                        G.sessionActive = false;
                                        startActivity(intent);
                                        CreateTicketActivity.this.finish();
                                    } else {
                                        String error = object.getString("errorMessage");
                                        // The server's text must match the localized
                                        // undefined_user string exactly to be routed to
                                        // logout.
                                        if (error.equals(G.resources.getString(R.string.undefined_user)))
                                            G.logout(CreateTicketActivity.this);
                                        else
                                            Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                                        // Logged in both cases, whether the user was logged out or
                                        // shown the server's text.
                                        ErrorLogger.log("", "create ticket error: " + error, G.logEnabled);
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    ErrorLogger.logException("", "create ticket on success catch: ", ex, G.logEnabled);
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String jsonString) {
                            // Any failure shows the same generic toast; the status code is not
                            // used, and only the body is logged.
                            dialogWait.dismiss();
                            ErrorLogger.log("", "create ticket failure: " + jsonString, G.logEnabled);
                            Toast.makeText(G.currentActivity, G.resources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
        }
    }


    private void showWaitDialog() {
        // A new dialog is created on each call and kept in the field so the request callbacks can
        // dismiss it. It can't be closed by back or outside touches.
        dialogWait = new Dialog(G.currentActivity);
        dialogWait.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWait.setCancelable(false);
        dialogWait.setCanceledOnTouchOutside(false);
        dialogWait.setContentView(R.layout.dialog_wait);
        dialogWait.show();
    }

    // Restores the measured message box height and its bottom margin.
    private void applyMessageMargin(boolean forceMargin) {
        // Losing focus changes nothing. Gaining it pins the box to messageHeight with the saved bottom
        // margin.
        if (!forceMargin) return;
        // Skipped until the first layout has measured a real height, so the box never gets a zero
        // height.
        if (messageHeight > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, messageHeight);
            params.setMargins(0, 0, 0, marginBottom);
            edtMessage.setLayoutParams(params);
        }
    }

    @Override
    public void onBackPressed() {
        // With the keyboard up, back only restores the message box's measured size and margin, and
        // the activity stays open. With the keyboard down, it clears the session flag and closes.
        int height = G.getKeyboardHeight(this);
        if (height > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, messageHeight);
            params.setMargins(0, 0, 0, marginBottom);
            edtMessage.setLayoutParams(params);
        } else {
            G.sessionActive = false;
            finish();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_ticket);
        setupActionBar();
        logoText.setText(G.context.getString(R.string.create_ticket));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        actionbarLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Vibrator) G.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                G.sessionActive = false;
                finish();
            }
        });
        edtTitle = (EditText) findViewById(R.id.edtTitle);
        edtMessage = (EditText) findViewById(R.id.edtMessage);
        // Assumes the message box's parent is a LinearLayout; any other params type would fail
        // this cast.
        marginBottom=((LinearLayout.LayoutParams)edtMessage.getLayoutParams()).bottomMargin;
        edtMessage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call so the height is taken once, from the first layout,
                // and later keyboard-driven resizes don't overwrite it.
                edtMessage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                messageHeight = edtMessage.getHeight();
            }
        });
        applyMessageMargin(G.getKeyboardHeight(this) > 0);
        // Both fields share the same handling: gaining focus in either reapplies the saved size.
        edtTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                applyMessageMargin(hasFocus);
            }
        });

        edtMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                applyMessageMargin(hasFocus);
            }
        });

        RelativeLayout layCreate = (RelativeLayout) findViewById(R.id.layoutCreate);
        layCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTicket();
            }
        });

    }



}
