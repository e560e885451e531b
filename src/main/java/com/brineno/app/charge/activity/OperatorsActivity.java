/*
 * Shows one square button per operator (Mci, Mtn, Rtl) and opens OperatorsServicesActivity for the
 * tapped one, passing its lowercase name. The activity is its own click listener for these buttons
 * and for the action-bar logo. onClick finishes the screen for the logo and sends every other view
 * to openOperatorServices.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import app.charge.result.PurchaseResultActivity;
import helper.ActivityHelper;

public class OperatorsActivity
  extends PurchaseResultActivity
  implements View.OnClickListener {
  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_operators);

    setupActionBar();
    finishTopActivity();

    ActivityHelper.handleIntent(G.context, this, getIntent());
    SharedPreferences sharedPreferences = G.context.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
    // When the disable preference is set, the exit dialog shows its stored message; the setup
    // below still runs.
    if (sharedPreferences.getBoolean("disable", false)) {
      showExitDialog(sharedPreferences.getString("error_message", ""));
    }

    logoText.setText(G.resources.getString(R.string.operator_services));
    drawerIcon.setVisibility(View.GONE);
    backIcon.setVisibility(View.VISIBLE);

    // Each operator button is a square of half the screen width minus the root padding.
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    // Example: a 1080-pixel screen with 40 pixels of left padding gives 540 - 60 = 480 pixels per
    // side.
    int halfWidth = (int)(0.5D * displayMetrics.widthPixels);
    LinearLayout contentRoot = (LinearLayout)findViewById(R.id.contentRoot);
    int paddingOffset = (int)(contentRoot.getPaddingLeft() * 1.5D);
    int buttonSize = halfWidth - paddingOffset;
    String[] operators = { "Mci", "Mtn", "Rtl" };

    for (int i = 0; i < operators.length; i++) {
      String buttonName = "btn" + operators[i];
      // Button ids are looked up by name (btnMci, btnMtn and btnRtl); a name with no matching id
      // yields 0 and is skipped.
      int buttonId = getResources().getIdentifier(buttonName, "id", getPackageName());
      if (buttonId != 0) {
        Button button = (Button)findViewById(buttonId);
        button.setOnClickListener(this);

        button.getLayoutParams().width = buttonSize;
        // The new params replace the existing ones and make the button a square of buttonSize on
        // each side.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        button.setLayoutParams(layoutParams);
      }
    }

    actionbarLogoLayout.setOnClickListener(this);
  }

  private void openOperatorServices(View view) {
    // Derives the operator from the view's id name: btnMtn becomes Mtn and then mtn, which
    // OperatorsServicesActivity uses to find its config and resources.
    String entryName = getResources().getResourceEntryName(view.getId()).replace("btn", "");
    String operatorName = entryName.toLowerCase();

    Intent intent = new Intent(getBaseContext(), OperatorsServicesActivity.class);
    intent.putExtra("operatorName", operatorName.toLowerCase());
    startActivity(intent);
    G.appInForeground = false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    G.appInForeground = false;
    finish();
  }

  @Override
  public void onClick(View view) {
    ((Vibrator)G.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30L);
    if (view.getId() == R.id.actionbarLogo) {
      G.appInForeground = false;
      finish();
    } else {
      // Any view other than the logo is treated as an operator button, since only those buttons
      // and the logo are registered with this listener.
      openOperatorServices(view);
    }
  }
}
