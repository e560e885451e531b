/*
 * Runs the first login step: a tap on the login button posts the typed cellphone and the
 * webservice id to the verification-code endpoint, and only a response with status Success
 * replaces this screen with VerificationActivity. onCreate must run first, because it binds
 * phoneInput and may prefill it and parentActivityName from the launching intent. An offline
 * state, a network failure, a non-Success status or unparseable JSON each end in a Toast and leave
 * this screen open.
 */
package com.brineno.app.charge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import java.util.HashMap;

import org.json.JSONObject;

import app.charge.result.PurchaseResultActivity;
import network.HttpRequestBuilder;
import network.RequestCallback;

/**
 * First login step. It sends a code to the typed cellphone and opens VerificationActivity with the
 * phone_number and parent_activity extras.
 */
public class LoginActivity extends PurchaseResultActivity {
    private EditText phoneInput;
    /**
     * This name is passed on unchanged to VerificationActivity. It stays empty when the launching
     * intent has no extras or no parent_activity key.
     */
    private String parentActivityName = "";

    private void sendVerificationCode() {
        // The offline check comes first, so no request is built and the user sees the no-access
        // and check-connection strings on two lines.
        if (!G.isOnline()) {
            Toast.makeText(G.context, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            return;
        }
        // The number is held in a final local, so the callback forwards the number that was sent
        // even if the field is edited while the request is running.
        final String phoneNumber = phoneInput.getText().toString();
        HashMap<String, String> params = new HashMap<>();
        params.put("cellphone", phoneNumber);
        params.put("webserviceId", G.resources.getString(R.string.WebserviceID));
        HashMap<String, String> header = new HashMap<>();
        header.put("X-REQUESTED-WITH", "XMLHttpRequest");
        new HttpRequestBuilder().setContext(this).setUrl(G.getProtocol() + "://service-api.example/api/sendVerificationCode").setTimeout(20).setMethod(Request.Method.POST).setBodyType((byte) 1).setParams(params).setHeaders(header).send(new RequestCallback() {
            @Override
            public void onSuccess(JSONObject result, String resultString) {
                try {
                    // The body is parsed again from resultString, and only an exact,
                    // case-sensitive Success counts. A missing status gives an empty string from
                    // optString and falls through to the error message.
                    JSONObject responseJson = new JSONObject(resultString);
                    if (responseJson.optString("status").equals("Success")) {
                        Intent intent = new Intent(LoginActivity.this, VerificationActivity.class);
                        intent.putExtra("phone_number", phoneNumber);
                        intent.putExtra("parent_activity", parentActivityName);
                        startActivity(intent);
                        // finish takes this screen off the back stack, so VerificationActivity
                        // alone carries the number and parent name back here.
                        finish();
                        return;
                    }
                    // getString throws when errorMessage is absent, which reaches the catch below
                    // and shows the generic app_error instead.
                    Toast.makeText(G.context, responseJson.getString("errorMessage"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(G.context, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                Toast.makeText(G.context, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupActionBar();
        logoText.setText(getString(R.string.login));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        actionbarLogoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        phoneInput = (EditText) findViewById(R.id.edtPhoneNumber);
        // Back from VerificationActivity brings the phone number again.
        Bundle bundle = getIntent().getExtras();
        // A fresh start without extras leaves both fields empty, and each key defaults to an empty
        // string when it is missing.
        if (bundle != null) {
            phoneInput.setText(bundle.getString("phone_number", ""));
            parentActivityName = bundle.getString("parent_activity", "");
        }
        ((Button) findViewById(R.id.btnLogin)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationCode();
            }
        });
    }
}
