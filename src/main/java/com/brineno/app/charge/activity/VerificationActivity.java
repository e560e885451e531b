/*
 * Takes the verification code for a phone number passed in the launching intent, counts down
 * before a resend is allowed, and exchanges the code with the server for a login token. onCreate
 * starts a 61-second timer whose finish reveals the resend link. Tapping that link calls
 * resendVerificationCode, which on success starts a fresh 60-second timer kept in the same
 * countdown field. verifyCode runs from the confirm button or automatically when the sixth
 * character is typed; a Success reply stores token, uid, avatar and cellphone in the
 * user_identifier_variable preferences before the screen finishes. Back and the action bar logo
 * both return to LoginActivity with the number passed along.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrProgress;
import com.irancell_charge.app.R;

import java.util.HashMap;

import org.json.JSONObject;

import app.dortaro.ErrorLogger;
import network.HttpRequestBuilder;
import network.RequestCallback;
import app.charge.result.PurchaseResultActivity;

public class VerificationActivity extends PurchaseResultActivity {
    private TextView timeText;
    private TextView resendText;
    private EditText codeInput;
    private ChrProgress progressBar;
    private Dialog waitDialog;
    /**
     * Read from the parent_activity extra; the values support and movie change what happens after
     * a successful login.
     */
    private String parentActivityName;
    private String phoneNumber;
    /**
     * Holds the most recently started timer, the one onDestroy cancels.
     */
    private CountDownTimer countdown;

    /**
     * Only the length is checked here; the server decides whether the code is right. Six or more
     * characters pass; for example 12345 shows the fewer-digits toast and 123456 passes.
     */
    private boolean validateCode() {
        String verificationCode = this.codeInput.getText().toString();
        if (verificationCode.equals("")) {
            Toast.makeText(G.context, R.string.insert_verification_code, Toast.LENGTH_LONG).show();
            return false;
        } else if (verificationCode.length() >= 6) {
            return true;
        } else {
            Toast.makeText(G.context, R.string.fewer_code_number, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private void startCountdown() {
        // 61000 ms with 1000 ms ticks. The first tick fires a few milliseconds after start, so for
        // example 60995 / 1000 truncates to 60 and the display begins at 60; onFinish then sets 0
        // and reveals the resend link.
        countdown = new CountDownTimer(61000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) (millisUntilFinished / 1000);
                progressBar.setProgress(seconds);
                timeText.setText(String.valueOf(seconds));
            }

            @Override
            public void onFinish() {
                progressBar.setProgress(0);
                timeText.setText("0");
                resendText.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Checks connectivity first, then the code's length, so an offline tap shows only the
     * no-internet toast and an invalid code sends nothing. A valid code is posted with the phone
     * number, the stored FCM token (G.defaultFcmToken when none is stored), the ANDROID_ID and
     * build details. The wait dialog stays up until a callback dismisses it.
     */
    private void verifyCode() {
        if (G.isOnline()) {
            if (validateCode()) {
                final SharedPreferences userPreferences = G.context.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
                showWaitDialog();
                String url = G.getProtocol() + "://" + "service-api.example" + "/api/checkVerificationCode";
                HashMap<String, String> params = new HashMap();
                params.put("cellphone", this.phoneNumber);
                params.put("fcmToken", userPreferences.getString("fcm_token", G.defaultFcmToken));
                params.put("webserviceId", G.resources.getString(R.string.WebserviceID));
                params.put("verificationCode", this.codeInput.getText().toString());
                params.put("refererCode", "");
                params.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("osType", "Android");
                params.put("deviceManufacturer", Build.MANUFACTURER);
                params.put("deviceModel", Build.MODEL);
                params.put("osVersion", Build.VERSION.RELEASE);
                params.put("appVersion", String.valueOf(G.getAppVersion()));
                HashMap<String, String> header = new HashMap();
                header.put("X-REQUESTED-WITH", "XMLHttpRequest");
                new HttpRequestBuilder().setContext(this).setUrl(url).setTimeout(20).setMethod(Request.Method.POST).setBodyType((byte) 1).setParams(params).setHeaders(header).send(new RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject result, String resultString) {
                        waitDialog.dismiss();
                        try {
                            // The reply is parsed again from resultString. A missing status is
                            // read as an empty string and so takes the error path below.
                            JSONObject responseJson = new JSONObject(resultString);
                            String status = responseJson.has("status") ? responseJson.getString("status") : "";
                            if (status.equals("Success")) {
                                // optString gives an empty string for a missing field, so a
                                // Success reply stores all five values even when some are absent.
                                String token = responseJson.optString("token");
                                String uid = responseJson.optString("uid");
                                String avatar = responseJson.optString("avatar");
                                SharedPreferences.Editor userEditor = userPreferences.edit();
                                userEditor.putString("token", token);
                                userEditor.putString("uid", uid);
                                userEditor.putBoolean("is_login", true);
                                userEditor.putString("cellphone", phoneNumber);
                                userEditor.putString("avatar_url", avatar);
                                userEditor.apply();
                                // When login came from support, the chat screen opens with
                                // FLAG_ACTIVITY_CLEAR_TOP. An instance already in the
                                // task is brought forward and screens above it close; otherwise
                                // this screen just finishes.
                                if (parentActivityName.equals("support")) {
                                    Intent intent = new Intent(VerificationActivity.this, CreateTicketActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("avatar", avatar);
                                    intent.putExtra("cellphone", phoneNumber);
                                    VerificationActivity.this.startActivity(intent);
                                }
                                G.isActive = false;
                                // Only a sign-in from the film screen opens its cart on return.
                                G.resumeAfterLogin = parentActivityName.equals("movie");
                                VerificationActivity.this.finish();
                                return;
                            }
                            // getString throws when errorMessage is absent; the catch then shows
                            // the generic app_error toast instead.
                            String error = responseJson.getString("errorMessage");
                            ErrorLogger.log("", "verification confirm code error: " + error, G.logEnabled);
                            Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            ErrorLogger.logException("", "verification confirm code exception: ", e, G.logEnabled);
                            Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        // Network or server failures dismiss the wait dialog and show the generic
                        // error. The code field keeps its text, so the confirm button can send it
                        // again.
                        waitDialog.dismiss();
                        ErrorLogger.log("", "verification confirm code failure: " + errorMessage, G.logEnabled);
                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onStart() {
                    }
                });
                return;
            }
            return;
        }
        Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
    }

    private void showWaitDialog() {
        // Each call builds a new non-cancellable dialog, and waitDialog keeps only the latest.
        // FEATURE_NO_TITLE removes the title bar.
        this.waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        this.waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.waitDialog.setCancelable(false);
        this.waitDialog.setCanceledOnTouchOutside(false);
        this.waitDialog.setContentView(R.layout.dialog_wait);
        this.waitDialog.show();
    }

    /**
     * Offline, it only shows the resend link again, with no toast, so it can be tapped once
     * connected. Online, it posts the phone number and webservice id, with the wait dialog up
     * until a callback dismisses it.
     */
    private void resendVerificationCode() {
        if (G.isOnline()) {
            showWaitDialog();
            String url = G.getProtocol() + "://" + "service-api.example" + "/api/sendVerificationCode";
            HashMap<String, String> params = new HashMap();
            params.put("cellphone", this.phoneNumber);
            params.put("webserviceId", G.resources.getString(R.string.WebserviceID));
            HashMap<String, String> header = new HashMap();
            header.put("X-REQUESTED-WITH", "XMLHttpRequest");
            new HttpRequestBuilder().setContext(this).setUrl(url).setTimeout(20).setMethod(Request.Method.POST).setBodyType((byte) 1).setParams(params).setHeaders(header).send(new RequestCallback() {
                @Override
                public void onSuccess(JSONObject result, String resultString) {
                    waitDialog.dismiss();
                    try {
                        JSONObject responseJson = new JSONObject(resultString);
                        String status = responseJson.has("status") ? responseJson.getString("status") : "";
                        if (status.equals("Success")) {
                            resendText.setVisibility(View.GONE);
                            // A successful resend starts a 60-second timer that replaces the
                            // countdown reference, so onDestroy cancels this one. Its onFinish
                            // reveals the resend link again.
                            countdown = new CountDownTimer(60000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    int seconds = (int) (millisUntilFinished / 1000);
                                    progressBar.setProgress(seconds);
                                    timeText.setText(String.valueOf(seconds));
                                }

                                @Override
                                public void onFinish() {
                                    progressBar.setProgress(0);
                                    timeText.setText("0");
                                    resendText.setVisibility(View.VISIBLE);
                                }
                            }.start();
                            // Returning here skips the line below, which would otherwise show the
                            // link while the new timer runs.
                            return;
                        }
                        String error = responseJson.getString("errorMessage");
                        ErrorLogger.log("", "verification resend error: " + error, G.logEnabled);
                        Toast.makeText(G.currentActivity, error, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ErrorLogger.logException("", "verification resend exception: ", e, G.logEnabled);
                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                    }
                    // Reached after an error status or an exception, making the link tappable
                    // again.
                    resendText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    waitDialog.dismiss();
                    ErrorLogger.log("", "verification resend failure: " + errorMessage, G.logEnabled);
                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                    resendText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStart() {
                }
            });
        } else {
            this.resendText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Returns to LoginActivity with the same number in phone_number, and finishes this screen
        // instead of leaving it in the stack.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("phone_number", this.phoneNumber);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        startActivity(intent);
        G.isActive = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        // The running countdown would go on updating this screen's views after it is gone.
        countdown.cancel();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        PurchaseResultActivity.setupActionBar();
        PurchaseResultActivity.logoText.setText(G.context.getString(R.string.login));
        PurchaseResultActivity.drawerIcon.setVisibility(View.GONE);
        PurchaseResultActivity.backIcon.setVisibility(View.VISIBLE);
        PurchaseResultActivity.actionbarLogoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Vibrator) G.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                // The logo repeats the back path: LoginActivity with the number, then this screen
                // finishes.
                Intent intent = new Intent(VerificationActivity.this, LoginActivity.class);
                intent.putExtra("phone_number", phoneNumber);
                VerificationActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                VerificationActivity.this.startActivity(intent);
                G.isActive = false;
                VerificationActivity.this.finish();
            }
        });
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // phone_number is sent in every request, and parent_activity picks what follows a
            // successful login.
            this.phoneNumber = bundle.getString("phone_number");
            this.parentActivityName = bundle.getString("parent_activity");
        }
        this.timeText = (TextView) findViewById(R.id.txtTime);
        this.resendText = (TextView) findViewById(R.id.txtResend);
        Button confirmButton = (Button) findViewById(R.id.btnConfirm);
        this.codeInput = (EditText) findViewById(R.id.edtVerificationCode);
        this.progressBar = (ChrProgress) findViewById(R.id.prgSeconds);
        startCountdown();
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCode();
            }
        });
        this.resendText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the link at once stops repeat taps while the request runs. Every outcome
                // of resendVerificationCode either shows it again or starts a timer whose onFinish
                // does.
                resendText.setVisibility(View.GONE);
                resendVerificationCode();
            }
        });
        this.codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires when the text reaches exactly six characters, so typing the sixth digit
                // submits without the confirm button. Deleting and retyping the sixth digit
                // submits again; longer text is sent only by the button.
                if (s.length() == 6) {
                    verifyCode();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
