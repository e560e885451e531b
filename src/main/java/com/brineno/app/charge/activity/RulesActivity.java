package com.brineno.app.charge.activity;

import android.os.Bundle;
import android.view.View;

import app.charge.result.PurchaseResultActivity;

import com.irancell_charge.app.R;

/**
 * Shows the rules text. Opened from the dashboard drawer and from UserInfoActivity; the
 * action-bar logo closes it like back.
 */
public class RulesActivity extends PurchaseResultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);
        setupActionBar();

        logoText.setText(getString(R.string.rules));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        actionbarLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
