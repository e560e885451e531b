/*
 * Shows a web page inside the app with JavaScript enabled, under an action bar titled for the car
 * fine inquiry, and hides a waiting layout once loading finishes. The address comes from the url
 * extra and falls back to a fixed default only when the intent carries no extras.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import helper.ActivityHelper;
import app.charge.result.PurchaseResultActivity;

public class WebViewActivity extends PurchaseResultActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        PurchaseResultActivity.setupActionBar();
        finishTopActivity();
        ActivityHelper.handleIntent(G.context, this, getIntent());
        PurchaseResultActivity.logoText.setText(G.context.getString(R.string.car_fine_inquiry));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        // The logo acts as back: it finishes the screen and clears G.isActive.
        PurchaseResultActivity.actionbarLogoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Vibrator) G.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                WebViewActivity.this.finish();
                G.isActive = false;
            }
        });
        String url = "https://portal.example";
        Bundle bundle = getIntent().getExtras();
        // When extras are present, the url extra is used as given in place of the default.
        if (bundle != null) {
            url = bundle.getString("url");
        }
        final LinearLayout layWaiting = (LinearLayout) findViewById(R.id.lay_waiting);
        WebView webView = (WebView) findViewById(R.id.wbvUrl);
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The waiting layout is hidden after a page finishes and nothing shows it again,
                // so later navigations load without the indicator.
                layWaiting.setVisibility(View.GONE);
            }
        });
    }
}
