package com.brineno.app.charge.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brineno.app.charge.G;

/**
 * The launcher: a first start opens the setup form (UserInfoActivity), any later start the
 * dashboard with previous_activity = splash. It shows nothing and finishes.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (G.hasCompletedSetup()) {
            startActivity(new Intent(this, DashboardActivity.class).putExtra("previous_activity", "splash"));
        } else {
            startActivity(new Intent(this, UserInfoActivity.class));
        }
        finish();
    }
}
