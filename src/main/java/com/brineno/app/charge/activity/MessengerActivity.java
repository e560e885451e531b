/*
 * Shows one support ticket's message thread and lets the user post a reply or close the ticket.
 * onCreate takes the ticket id and status from the intent extras, wires the action bar, scroll and
 * send listeners, schedules the first page load and removes the ticket id from a stored set.
 * loadTicketMessages fetches one page and sets the title and date, then a background thread walks
 * the messages, may download a sender avatar, and hands each message to buildMessageView, which
 * builds the bubble on the UI thread and inserts it at the top or bottom of messageLayout.
 * Scrolling to the top advances currentPage and loads the next page until totalPages is passed.
 * Every network call first shows the shared waitDialog, and its success and failure callbacks
 * dismiss it.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrScrollView;
import com.brineno.app.charge.customview.ChrTextView;
import com.irancell_charge.app.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dortaro.CustomDialogBuilder;
import app.dortaro.ErrorLogger;
import common.RequestQueueSingleton;
import common.SenderAvatar;

import imaging.BitmapUtils;

import network.HttpRequestBuilder;
import network.RequestCallback;

import app.charge.result.PurchaseResultActivity;

/**
 * logoText, logoTimeText, closeText, backIcon, drawerIcon, actionbarLogoLayout, setupActionBar and
 * dpToPx are used here without being declared in this class, so they come from
 * PurchaseResultActivity's chain.
 */
public class MessengerActivity extends PurchaseResultActivity {

    //variables
    private EditText messageInput;
    /**
     * Container for the message rows. buildMessageView declares a local with the same name, so it
     * reaches this field through MessengerActivity.this to add rows.
     */
    private LinearLayout messageLayout;
    /**
     * Both start empty and are replaced by the intent extras in onCreate. ticketId goes into every
     * request and is what removeTicketFromStorage looks for, and ticketStatus only decides what
     * the close button does.
     */
    private String ticketId = "" , ticketStatus = "";
    /**
     * currentPage is 1-based and is sent as pageNumber. totalPages is refreshed from the
     * response's totalPage field, and loadTicketMessages fetches only while currentPage <=
     * totalPages.
     */
    private int currentPage = 1 , totalPages = 1 , pageCount = 10 , savedPageCount = 0;
    /**
     * Written by the loader thread for each message: true when a stored avatar file name matches
     * the sender id, which skips the download.
     */
    private boolean senderCached = false;
    /**
     * Scrolled to the bottom after the first page and after a reply is sent, and reaching its top
     * triggers the next page load.
     */
    private ChrScrollView scrollView;
    /**
     * Holds the most recently started loader thread, and each page load replaces it with a new
     * one.
     */
    private Thread loadThread;
    /**
     * showWaitDialog builds a fresh waitDialog on every call, so the callbacks dismiss whichever
     * one was created last. avatarDialog covers the wait while an avatar downloads.
     */
    private Dialog waitDialog , avatarDialog;

    /**
     * Sends a GET to the closeTicket endpoint with the ticket id as the last path segment. A
     * "Success" status finishes the activity. Any other status reads errorMessage: if it equals
     * the undefined_user string, G.logout runs, otherwise the message is toasted, and in both
     * cases it is logged. An empty response body only dismisses the dialog and shows nothing.
     */
    private void sendCloseTicketRequest() {
        if (G.isOnline()) {

            // The dialog is shown before the request goes out, and both onSuccess and onFailure
            // dismiss it.
            showWaitDialog();

            // The bearer token comes from the private "user_identifier_variable" preferences. When
            // the token is absent the default "" leaves the header as just "Bearer ".
            String token = G.context.getSharedPreferences("user_identifier_variable" , Context.MODE_PRIVATE).getString("token" , "");
            // The id is appended as a path segment, so ticketId "42" gives a URL ending in
            // closeTicket/42.
            String serviceURL = G.getProtocol() + "://support-portal.example/api/closeTicket/" + ticketId;

            Map<String, String> header = new HashMap<>();

            header.put("Authorization" , "Bearer " + token);
            header.put("Accept" , "application/json");

            new HttpRequestBuilder()
                    .setContext(MessengerActivity.this)
                    .setUrl(serviceURL)
                    .setTimeout(20)
                    .setMethod(Request.Method.GET)
                    .setBodyType((byte) 1)
                    .setHeaders(header)
                    .send(new RequestCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject, String response) {
                            // The dismiss comes first so that every outcome clears the blocking
                            // dialog, including the empty-body case, which does nothing else.
                            waitDialog.dismiss();

                            if(!response.equals("")) {
                                try {
                                    JSONObject jsonResponse = new JSONObject(response);
                                    // A missing status becomes "" and falls into the error branch.
                                    // There getString("errorMessage") throws JSONException if that
                                    // key is also absent, and the catch below handles it.
                                    String status = jsonResponse.has("status") ? jsonResponse.getString("status") : "";
                                    if(status.equals("Success")) {
                                        finish();
                                    }
                                    else {
                                        String errorMessage = jsonResponse.getString("errorMessage");
                                        // The server's message is compared with the localized
                                        // undefined_user resource. A match calls G.logout instead
                                        // of showing a toast.
                                        if(errorMessage.equals(G.resources.getString(R.string.undefined_user))) {
                                            G.logout(MessengerActivity.this);
                                        }
                                        else
                                            Toast.makeText(G.context, errorMessage , Toast.LENGTH_LONG).show();
                                        ErrorLogger.log("" , "close ticket error: " + errorMessage , G.logEnabled);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Reached for a body that isn't valid JSON, or for an error
                                    // reply that has no errorMessage. The user sees only the
                                    // generic unknown_error toast.
                                    ErrorLogger.logException("" , "close ticket exception: " , e , G.logEnabled);
                                    Toast.makeText(G.context, G.resources.getString(R.string.unknown_error) , Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode , String errorMessage) {
                            // Covers transport-level failures. The server's message goes only to
                            // the log, and the user gets the generic text.
                            waitDialog.dismiss();
                            ErrorLogger.log("" , "close ticket failure: " + errorMessage , G.logEnabled);
                            Toast.makeText(G.context, G.resources.getString(R.string.unknown_error) , Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
        }
        else {
            // When G.isOnline() is false no dialog is shown and no request is made. The user sees
            // a two-line toast.
            Toast.makeText(G.context, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection) , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes ticketId from the stored string set "values" and decrements "ticket_count". For
     * example, the set {"7","9"} with count 2 and ticketId "9" becomes {"7"} with count 1. If the
     * id isn't in the set, nothing is written. Any exception is caught and logged, so a failure
     * here never stops onCreate.
     */
    private void removeTicketFromStorage() {
        try {
            SharedPreferences sharedPrefs = G.context.getSharedPreferences("user_identifier_variable" , Context.MODE_PRIVATE);
            Set<String> ticketSet = new HashSet<>();
            // The set returned by getStringSet must not be modified in place, so it is copied. The
            // loop walks ticketSet while removing from tempSet, which keeps the iterated set
            // unchanged during the removal.
            Set<String> tempSet = new HashSet<>(sharedPrefs.getStringSet("values", ticketSet));
            ticketSet.addAll(tempSet);
            // A Set holds each id once, so the matching branch runs at most once.
            for(String id : ticketSet) {
                if(ticketId.equals(id)) {
                    tempSet.remove(ticketId);
                    // The default is 1 when no count has been stored yet.
                    int oldCount = sharedPrefs.getInt("ticket_count" , 1);
                    // A stored 0 is treated as 1, so the write below stores 0 rather than -1.
                    if(oldCount == 0)
                        oldCount = 1;
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putStringSet("values", tempSet);
                    editor.putInt("ticket_count" , oldCount - 1);
                    // apply() writes the preferences in the background and does not report
                    // failure.
                    editor.apply();
                }
            }
            ticketSet.addAll(tempSet);
        }
        catch(Exception e) {
            e.printStackTrace();
            ErrorLogger.logException("" , "delete ticket exception: " , e , G.logEnabled);
        }
    }

    /**
     * The dialog is untitled and can be closed by neither back nor an outside touch. Only the
     * request callbacks dismiss it, which blocks input until the call ends.
     */
    private void showWaitDialog() {
        waitDialog = new Dialog(MessengerActivity.this);

        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);

        waitDialog.show();
    }

    /**
     * The confirmation offers no and yes buttons of equal width. Yes dismisses the dialog and sends
     * the close request, and no only dismisses the dialog.
     */
    private void showCloseConfirmation() {
        // The dialog is of type "simpleDialog" with an orange title, and the button row built
        // below is passed in as its custom view.
        final CustomDialogBuilder builder = new CustomDialogBuilder(MessengerActivity.this, getApplicationContext())
                .setType("simpleDialog")
                .setTitle(getString(R.string.attention))
                .setTitleColor(getResources().getColor(R.color.orange));

        // Back can't close the dialog, so only the two buttons end it.
        builder.setCancelable(false);

        builder.setMessage("" , getString(R.string.sure_to_close));

        LinearLayout buttonLayout = new LinearLayout(MessengerActivity.this);
        buttonLayout.setGravity(Gravity.CENTER);
        // The button row is 55 dp high with 10 dp above and below it.
        final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(55));
        buttonLayoutParams.setMargins(0, dpToPx(10), 0, dpToPx(10));
        buttonLayout.setLayoutParams(buttonLayoutParams);

        final ChrTextView noButton = new ChrTextView(MessengerActivity.this);
        noButton.setGravity(Gravity.CENTER);
        noButton.setText(getString(R.string.no));
        noButton.setTextColor(getResources().getColor(R.color.black));
        noButton.setBackground(getResources().getDrawable(R.drawable.button_buy_again));
        noButton.setTextSize(16);
        // Each button has width 0 and weight 0.5. The outer margins are 20 dp, and the inner
        // margins of 10 dp on each button add up to a 20 dp gap between them.
        final LinearLayout.LayoutParams noButtonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5F);
        noButtonParams.setMargins(dpToPx(20), 0, dpToPx(10), 0);
        noButton.setLayoutParams(noButtonParams);

        final ChrTextView yesButton = new ChrTextView(MessengerActivity.this);
        yesButton.setGravity(Gravity.CENTER);
        yesButton.setText(getString(R.string.yes));
        yesButton.setTextColor(getResources().getColor(R.color.black));
        yesButton.setBackground(getResources().getDrawable(R.drawable.button_buy_again));
        yesButton.setTextSize(16);
        final LinearLayout.LayoutParams yesButtonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5F);
        yesButtonParams.setMargins(dpToPx(10), 0, dpToPx(20), 0);
        yesButton.setLayoutParams(yesButtonParams);

        buttonLayout.addView(noButton);
        buttonLayout.addView(yesButton);

        builder.setCustomView(buttonLayout);
        // The listeners are attached after show() because they need the Dialog it returns in order
        // to dismiss it.
        final Dialog dialog = builder.show();

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The confirmation dialog is closed before the request starts, so only the wait
                // dialog is on screen during the call.
                sendCloseTicketRequest();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Called from the loader thread, so creating and showing the dialog is posted through
     * G.handler rather than run on that thread. The later dismiss is posted through the same
     * handler from the same thread, and a Handler runs posts in order, so avatarDialog is assigned
     * before the dismiss reads it.
     */
    private void showAvatarDialogOnUiThread() {
        G.handler.post(new Runnable() {
            @Override
            public void run() {
                avatarDialog = new Dialog(MessengerActivity.this);
                avatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                avatarDialog.setCancelable(false);
                avatarDialog.setCanceledOnTouchOutside(false);
                avatarDialog.setContentView(R.layout.dialog_wait);
                avatarDialog.show();
            }
        });
    }

    /**
     * Loads one page of messages. Once currentPage exceeds totalPages it returns silently: with
     * totalPages 3, a scroll to the top at page 3 raises currentPage to 4 and nothing is fetched.
     * The page request is a POST with ticketId and pageNumber.
     */
    private void loadTicketMessages() {
        if(currentPage <= totalPages) {
            if (G.isOnline()) {
                showWaitDialog();

                String token = G.context.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).getString("token", "");
                String serviceURL = G.getProtocol() + "://support-portal.example/api/getTicketMessages";

                Map<String, String> params = new HashMap<>();

                params.put("ticketId", ticketId);
                params.put("pageNumber", String.valueOf(currentPage));

                Map<String, String> header = new HashMap<>();

                header.put("Authorization", "Bearer " + token);
                header.put("Accept", "application/json");

                new HttpRequestBuilder()
                        .setContext(MessengerActivity.this)
                        .setUrl(serviceURL)
                        .setTimeout(20)
                        .setMethod(Request.Method.POST)
                        .setBodyType((byte) 1)
                        .setParams(params)
                        .setHeaders(header)
                        .send(new RequestCallback() {
                            @Override
                            public void onSuccess(JSONObject jsonObject, String response) {
                                // The dialog is closed as soon as the reply arrives, before the
                                // loader thread starts adding messages.
                                waitDialog.dismiss();

                                if (!response.equals("")) {
                                    try {
                                        JSONObject jsonResponse = new JSONObject(response);
                                        String status = jsonResponse.has("status") ? jsonResponse.getString("status") : "";
                                        if (status.equals("Success")) {
                                            // get ticket object
                                            String ticketTitle = jsonResponse.getJSONObject("ticket").getString("title");
                                            String ticketDate = jsonResponse.getJSONObject("ticket").getString("date");
                                            // set title and date of ticket
                                            logoText.setText(ticketTitle);
                                            // The created_in string is joined directly to the
                                            // server's date text.
                                            logoTimeText.setText(getResources().getString(R.string.created_in) + ticketDate);
                                            // get messages and iterate through them
                                            final JSONArray jsonMessages = jsonResponse.getJSONArray("messages");

                                            // totalPages changes only when the key is present.
                                            // Without it the old value stays, which starts at 1,
                                            // so only page 1 would ever load.
                                            if(jsonResponse.has("totalPage"))
                                                totalPages = jsonResponse.getInt("totalPage");

                                            // Parsing and the fixed avatar wait run on a new
                                            // thread so that Thread.sleep doesn't block the
                                            // screen. View work is sent back through runOnUiThread
                                            // in buildMessageView and through G.handler posts.
                                            loadThread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Each message is inserted at index 0, so array
                                                    // element j ends up above element j - 1. A later
                                                    // page therefore lands above everything already
                                                    // shown. A message with a missing field throws
                                                    // JSONException, is skipped, and the loop goes on
                                                    // with the next one.
                                                    // The loop ends early once the screen is being left.
                                                    for (int j = 0; j < jsonMessages.length() && !isFinishing(); j++) {
                                                        try {
                                                            // Each element is read as a string and parsed again.
                                                            // A nested object's getString gives its JSON text,
                                                            // so both object elements and string-encoded
                                                            // elements parse.
                                                            String message = jsonMessages.getString(j);
                                                            JSONObject jMessage = new JSONObject(message);
                                                            String id = jMessage.getString("id");
                                                            String senderType = jMessage.getString("sender_type");
                                                            String senderName = jMessage.getString("sender_name");
                                                            String messageDescription = jMessage.getString("content");
                                                            String avatarAddress = jMessage.getString("avatar");
                                                            String messageDate = jMessage.getString("date");
                                                            String senderId = jMessage.getString("sender_id");
                                                            boolean messageSeen = jMessage.getBoolean("seen");
                                                            // A new SenderAvatar is created for each message.
                                                            // Its key is the sender id when there is one, and
                                                            // otherwise the sender name.
                                                            final SenderAvatar senderAvatar = new SenderAvatar();
                                                            // A non-empty senderId means a cached avatar file is
                                                            // looked for. Sender "15" matches a stored file
                                                            // named "15.png". An empty senderId skips both the
                                                            // lookup and the download.
                                                            if (!senderId.equals("")) {
                                                                senderAvatar.setKey(senderId);
                                                                String[] avatarList = senderAvatar.listAvatarNames();
                                                                for (String avatarFileName : avatarList) {
                                                                    // ".png" and surrounding spaces are stripped from
                                                                    // the file name, and senderId is trimmed too, so "
                                                                    // 15.png " still matches "15".
                                                                    String cachedAvatar = avatarFileName.replace(".png", "").trim();
                                                                    if (cachedAvatar.equals(senderId.trim())) {
                                                                        senderCached = true;
                                                                        break;
                                                                    } else {
                                                                        senderCached = false;
                                                                    }
                                                                }

                                                                // The download happens only when no cached file
                                                                // matched and the message carries a non-empty avatar
                                                                // address.
                                                                if (!senderCached && !avatarAddress.equals("")) {
                                                                    showAvatarDialogOnUiThread();
                                                                    Response.Listener successListener = new Response.Listener<Bitmap>() {
                                                                        @Override
                                                                        public void onResponse(Bitmap response) {
                                                                            // The downloaded bitmap is scaled with a target of
                                                                            // 32 dp and handed to senderAvatar.setBitmap.
                                                                            Bitmap cropedBitmap = BitmapUtils.scaleBitmap(response, dpToPx(32));
                                                                            senderAvatar.setBitmap(cropedBitmap);
                                                                        }
                                                                    };

                                                                    // Download errors are ignored. If no bitmap is
                                                                    // available when the view is built, the bubble falls
                                                                    // back to the default user_avatar drawable.
                                                                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                                                                        @Override
                                                                        public void onErrorResponse(VolleyError error) {

                                                                        }
                                                                    };

                                                                    // In Volley, max width and height of 0 mean the
                                                                    // image is decoded without a size limit. The request
                                                                    // is queued on the shared RequestQueueSingleton
                                                                    // queue.
                                                                    ImageRequest imageRequest = new ImageRequest(avatarAddress, successListener, 0, 0, null, errorListener);
                                                                    RequestQueueSingleton.getInstance(MessengerActivity.this).add(imageRequest);
                                                                    // The download gets a fixed 2000 ms before the
                                                                    // message is built. The bubble shows whatever avatar
                                                                    // getBitmap returns at that moment, and each
                                                                    // uncached sender adds 2 s, so three such messages
                                                                    // take about 6 s. An interrupt lands in the
                                                                    // InterruptedException catch, and that message is
                                                                    // not built.
                                                                    Thread.sleep(2000);
                                                                    // The dismiss is posted after the wait so that the
                                                                    // dialog covers the whole download window.
                                                                    G.handler.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // A left screen has already lost its dialog.
                                                                            if (!isDestroyed())
                                                                                avatarDialog.dismiss();
                                                                        }
                                                                    });
                                                                }
                                                            } else {
                                                                senderAvatar.setKey(senderName);
                                                            }
                                                            // bottom is false, so the row goes in at index 0
                                                            // above the rows already shown.
                                                            buildMessageView(messageDescription, senderType, senderName, messageDate, messageSeen, false, senderAvatar);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            });
                                            // start() returns at once, and the rows appear
                                            // asynchronously after this callback has finished.
                                            loadThread.start();
                                            // Only the first page scrolls to the bottom to show
                                            // the newest message. Later pages are added above
                                            // without scrolling.
                                            if (currentPage < 2) {
                                                scrollView.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        scrollView.fullScroll(View.FOCUS_DOWN);
                                                    }
                                                }, 50);
                                            }
                                        } else {
                                            // The error branch works as in the close request: an
                                            // undefined_user message logs out, anything else is
                                            // toasted, and every error is logged.
                                            String errorMessage = jsonResponse.getString("errorMessage");
                                            if (errorMessage.equals(G.resources.getString(R.string.undefined_user))) {
                                                G.logout(MessengerActivity.this);
                                            } else
                                                Toast.makeText(G.context, errorMessage, Toast.LENGTH_LONG).show();
                                            ErrorLogger.log("", "get ticket message list error: " + errorMessage, G.logEnabled);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        ErrorLogger.logException("", "get ticket message list exception: ", e, G.logEnabled);
                                        Toast.makeText(G.context, G.resources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMessage) {
                                waitDialog.dismiss();
                                ErrorLogger.log("", "get ticket message list failure: " + errorMessage, G.logEnabled);
                                Toast.makeText(G.context, G.resources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
            }
            else {
                Toast.makeText(G.context, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the typed reply. Empty input is ignored, but text is not trimmed, so whitespace is
     * sent. On success the reply is shown at once as a local bubble: sender type "user", the
     * stored cellphone as name and avatar key, "a moment ago" as time, a single tick, appended at
     * the bottom.
     */
    private void sendTicketMessage() {
        // The text is captured before the request, so the bubble shows exactly what was sent even
        // if the input changes while waiting.
        final String messageContent = messageInput.getText().toString();
        if(!messageContent.equals("")) {
            if (G.isOnline()) {
                showWaitDialog();

                SharedPreferences sharedPrefs = G.context.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
                // cellPhone defaults to "" when absent. It serves as both the display name and the
                // avatar lookup key for the local bubble.
                final String cellPhone = sharedPrefs.getString("cellphone", "");
                String token = sharedPrefs.getString("token", "");
                String serviceURL = G.getProtocol() + "://support-portal.example/api/sendTicketMessage";

                Map<String, String> params = new HashMap<>();

                params.put("ticketId", ticketId);
                params.put("message", messageContent);

                Map<String, String> header = new HashMap<>();

                header.put("Authorization", "Bearer " + token);
                header.put("Accept", "application/json");

                new HttpRequestBuilder()
                        .setContext(MessengerActivity.this)
                        .setUrl(serviceURL)
                        .setTimeout(20)
                        .setMethod(Request.Method.POST)
                        .setBodyType((byte) 1)
                        .setParams(params)
                        .setHeaders(header)
                        .send(new RequestCallback() {
                            @Override
                            public void onSuccess(JSONObject jsonObject, String response) {
                                waitDialog.dismiss();

                                if (!response.equals("")) {
                                    try {
                                        JSONObject jsonResponse = new JSONObject(response);
                                        String status = jsonResponse.has("status") ? jsonResponse.getString("status") : "";
                                        if (status.equals("Success")) {
                                            SenderAvatar senderAvatar = new SenderAvatar();
                                            senderAvatar.setKey(cellPhone);
                                            // The input is cleared only on success, so after a
                                            // failure the text is still there for another try.
                                            messageInput.setText("");
                                            buildMessageView(messageContent, "user", cellPhone, getResources().getString(R.string.a_moment_ago), false, true, senderAvatar);
                                            Toast.makeText(G.context, getResources().getString(R.string.ticket_message), Toast.LENGTH_LONG).show();
                                            // Scrolling 10 ms later lets the row added by
                                            // buildMessageView be laid out before the scroll to
                                            // the bottom.
                                            scrollView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.fullScroll(View.FOCUS_DOWN);
                                                }
                                            }, 10);
                                        } else {
                                            String errorMessage = jsonResponse.getString("errorMessage");
                                            if (errorMessage.equals(G.resources.getString(R.string.undefined_user))) {
                                                G.logout(MessengerActivity.this);
                                            } else
                                                Toast.makeText(G.context, errorMessage, Toast.LENGTH_LONG).show();
                                            ErrorLogger.log("", "send ticket message error: " + errorMessage, G.logEnabled);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        ErrorLogger.logException("", "send ticket message exception: ", e, G.logEnabled);
                                        Toast.makeText(G.context, G.resources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMessage) {
                                // Failures keep the input text and show only the generic error
                                // toast.
                                waitDialog.dismiss();
                                ErrorLogger.log("", "send ticket message failure: " + errorMessage, G.logEnabled);
                                Toast.makeText(G.context, G.resources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
            }
            else {
                Toast.makeText(G.context, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection) , Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds one message bubble and adds it to messageLayout. All view work runs inside
     * runOnUiThread, so the loader thread can call it too, and a call already on the UI thread
     * runs at once. Each row holds a bubble (header with name and avatar, then the text, then a
     * footer with tick and time) next to an empty spacer. "user" messages put the spacer first,
     * and every other sender type puts the bubble first.
     */
    private void buildMessageView(final String message , final String sender_type , final String sender_name , final String send_time , final boolean seen , final boolean bottom , final SenderAvatar sender_avatar) {
        runOnUiThread(new Runnable() {
            public void run() {

                //create a horizontal layout to hold it all
                LinearLayout messageLayout = new LinearLayout(MessengerActivity.this);
                messageLayout.setOrientation(LinearLayout.HORIZONTAL);
                messageLayout.setGravity(Gravity.CENTER_VERTICAL);
                final LinearLayout.LayoutParams messageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // These margins, and the paddings below, are raw pixels. Only the avatar size and
                // the dialog sizes go through dpToPx.
                messageLayoutParams.setMargins(0, 0, 0, 20);
                messageLayout.setLayoutParams(messageLayoutParams);

                //create a layout to hold the message
                final LinearLayout messageBodyLayout = new LinearLayout(MessengerActivity.this);
                messageBodyLayout.setPadding(20, 20, 20, 20);
                messageBodyLayout.setOrientation(LinearLayout.VERTICAL);
                messageBodyLayout.setGravity(Gravity.CENTER);
                final LinearLayout.LayoutParams messageBodyLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                // With width 0, the weights 3 and 2 share the row. On a 1000 px row the bubble
                // gets 600 px and the spacer 400 px.
                messageBodyLayoutParams.weight = 3;

                // Only the exact text "user" gets the client background. Every other sender type
                // gets the server background.
                if(sender_type.equals("user")) {
                    messageBodyLayout.setBackground(getResources().getDrawable(R.drawable.client_message_background));
                    messageBodyLayoutParams.gravity = Gravity.RIGHT;
                }
                else {
                    messageBodyLayout.setBackground(getResources().getDrawable(R.drawable.server_message_background));
                    messageBodyLayoutParams.gravity = Gravity.LEFT;
                }
                messageBodyLayout.setLayoutParams(messageBodyLayoutParams);

                //create a dimension layout
                final LinearLayout dimensionLayout = new LinearLayout(MessengerActivity.this);
                final LinearLayout.LayoutParams dimensionLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                dimensionLayoutParams.weight = 2;
                dimensionLayout.setLayoutParams(dimensionLayoutParams);

                //add layouts together
                if(sender_type.equals("user")) {
                    messageLayout.addView(dimensionLayout);
                    messageLayout.addView(messageBodyLayout);
                }
                else {
                    messageLayout.addView(messageBodyLayout);
                    messageLayout.addView(dimensionLayout);
                }

                //create a linear layout for header
                final LinearLayout headerLayout = new LinearLayout(MessengerActivity.this);
                headerLayout.setOrientation(LinearLayout.HORIZONTAL);
                headerLayout.setGravity(Gravity.CENTER_VERTICAL);
                headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                //create senderName
                ChrTextView senderName = new ChrTextView(MessengerActivity.this);
                senderName.setTextSize(13);
                senderName.setText(sender_name);
                senderName.setTextColor(getResources().getColor(R.color.grey));
                // With weight 1 the name takes all the header width the 35 dp avatar leaves. The
                // margin is on the side next to the avatar.
                final LinearLayout.LayoutParams senderNameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                if(sender_type.equals("user")) {
                    senderName.setGravity(Gravity.RIGHT);
                    senderNameParams.setMargins(0, 0, 10, 0);
                }
                else {
                    senderName.setGravity(Gravity.LEFT);
                    senderNameParams.setMargins(10, 0, 0, 0);
                }
                senderName.setLayoutParams(senderNameParams);

                //create sender avatar
                ImageView avatar = new ImageView(MessengerActivity.this);
                // The avatar is looked up by the SenderAvatar's own key. A null result falls back
                // to the bundled user_avatar drawable.
                if(sender_avatar.getBitmap(sender_avatar.getKey()) != null)
                    avatar.setImageBitmap(sender_avatar.getBitmap(sender_avatar.getKey()));
                else
                    avatar.setImageResource(R.drawable.user_avatar);
                final LinearLayout.LayoutParams avatarLayoutParams = new LinearLayout.LayoutParams(dpToPx(35) , dpToPx(35));
                avatar.setLayoutParams(avatarLayoutParams);

                if(sender_type.equals("user")) {
                    headerLayout.addView(senderName);
                    headerLayout.addView(avatar);
                }
                else {
                    headerLayout.addView(avatar);
                    headerLayout.addView(senderName);
                }

                //create message content
                final ChrTextView messageContentText = new ChrTextView(MessengerActivity.this);
                // Message text is right-aligned in every bubble, whoever sent it.
                messageContentText.setGravity(Gravity.RIGHT);
                messageContentText.setTextColor(getResources().getColor(R.color.dark_grey));
                messageContentText.setTextSize(15);
                messageContentText.setText(message);
                messageContentText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                //create a footer layout
                final LinearLayout bottomLayout = new LinearLayout(MessengerActivity.this);
                bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
                bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
                bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                //create message status icon
                ImageView tickIcon = new ImageView(MessengerActivity.this);
                tickIcon.setImageResource(R.drawable.double_tick);
                final LinearLayout.LayoutParams tickIconLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT);
                tickIcon.setLayoutParams(tickIconLayoutParams);

                // The tick shows only on the user's own messages and is removed from the layout
                // (GONE) for others.
                if(sender_type.equals("user"))
                    tickIcon.setVisibility(View.VISIBLE);
                else
                    tickIcon.setVisibility(View.GONE);

                // seen picks the double tick. Otherwise a single tick replaces the image set
                // above.
                if(seen)
                    tickIcon.setImageResource(R.drawable.double_tick);
                else
                    tickIcon.setImageResource(R.drawable.tick);

                //create message send time
                ChrTextView sendTime = new ChrTextView(MessengerActivity.this);
                if(sender_type.equals("user"))
                    sendTime.setGravity(Gravity.RIGHT);
                else
                    sendTime.setGravity(Gravity.LEFT);
                sendTime.setTextSize(11);
                sendTime.setText(send_time);
                sendTime.setTextColor(getResources().getColor(R.color.grey));
                final LinearLayout.LayoutParams sendTimeParams = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT , 1);
                sendTime.setLayoutParams(sendTimeParams);

                bottomLayout.addView(tickIcon);
                bottomLayout.addView(sendTime);

                //actual combination
                messageBodyLayout.addView(headerLayout);
                messageBodyLayout.addView(messageContentText);
                messageBodyLayout.addView(bottomLayout);

                // bottom is true only for a just-sent reply, which is appended. Loaded messages go
                // in at index 0, which is why the loader walks each page oldest-last.
                if(bottom)
                    MessengerActivity.this.messageLayout.addView(messageLayout);
                else
                    MessengerActivity.this.messageLayout.addView(messageLayout , 0);
            }
        });
    }

    /**
     * Both exits, back and the logo tap, set G.messengerVisible to false before finishing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        G.messengerVisible = false;
        finish();
    }

    /**
     * The order matters: views and ticket fields are set up first, the first page load is posted
     * to run 50 ms later, and the stored ticket id is removed last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);

        setupActionBar();

        // Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bits: small gives 15, large and
        // xlarge give 19, and normal or undefined gives 17.
        int screenSize        = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int logoTextFontSize;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                logoTextFontSize = 15;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                logoTextFontSize = 19;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                logoTextFontSize = 19;
                break;
            default:
                logoTextFontSize = 17;
        }

        // The size is in dip, so it scales with screen density.
        logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP , logoTextFontSize);
        logoText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // This screen shows the date line, the close text and the back icon, and hides the drawer
        // icon.
        logoTimeText.setVisibility(View.VISIBLE);
        drawerIcon.setVisibility(View.GONE);
        closeText.setVisibility(View.VISIBLE);
        backIcon.setVisibility(View.VISIBLE);

        actionbarLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) G.context.getSystemService(Context.VIBRATOR_SERVICE);
                // A 30 ms vibration gives feedback, and then the screen exits the same way as
                // back.
                vibrator.vibrate(30);
                G.messengerVisible = false;
                finish();
            }
        });

        // Defaults to "", so without extras no toast appears.
        String messageContent = "";

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Values from the extras replace the empty defaults set on the fields.
            ticketId = extras.getString("ticket_id");
            ticketStatus = extras.getString("ticket_status");
            messageContent = extras.getString("message");
        }

        // A non-empty "message" extra shows the same ticket_message toast used after a successful
        // reply.
        if(!messageContent.equals(""))
            Toast.makeText(G.context, getResources().getString(R.string.ticket_message), Toast.LENGTH_LONG).show();

        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is compared with a fixed status text. A match only shows the
                // closed_before toast, and any other status opens the confirmation.
                if(ticketStatus.equals("بسته شده")) {
                    Toast.makeText(G.context, getResources().getString(R.string.closed_before), Toast.LENGTH_LONG).show();
                }
                else
                    showCloseConfirmation();
            }
        });

        scrollView = (ChrScrollView) findViewById(R.id.scrollTicket);

        // View.OnScrollChangeListener exists only from API 23, so older devices use a
        // ViewTreeObserver listener that reads the scroll position itself. Both respond to a
        // scroll at the very top by advancing currentPage and loading again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if(scrollY == 0) {
                        if(savedPageCount > pageCount)
                            pageCount = savedPageCount;
                        currentPage++;
                        loadTicketMessages();
                    }
                }
            });
        else
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int scrollX = scrollView.getScrollX();
                    int scrollY = scrollView.getScrollY();
                    // A scroll position of 0 means the top, where older messages are requested,
                    // and loadTicketMessages drops the call once the last page has passed.
                    if(scrollY == 0) {
                        if(savedPageCount > pageCount)
                            pageCount = savedPageCount;
                        currentPage++;
                        loadTicketMessages();
                    }
                }
            });

        //UI components
        messageInput = (EditText) findViewById(R.id.edtMessage);
        ImageView sendMessage = (ImageView) findViewById(R.id.imgSendMessage);
        // messageLayout is assigned here, before the delayed first load, so buildMessageView has a
        // container to add to.
        messageLayout = (LinearLayout) findViewById(R.id.layoutMessage);

        // The first page load runs 50 ms later through G.handler rather than directly inside
        // onCreate.
        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadTicketMessages();
            }
        },50);

        //OnClickListener
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sendTicketMessage ignores the tap when the input is empty.
                sendTicketMessage();
            }
        });

        // This runs on every creation of the screen. It removes the opened ticket's id from the
        // stored "values" set and lowers ticket_count by one if the id was there.
        removeTicketFromStorage();
    }
}
