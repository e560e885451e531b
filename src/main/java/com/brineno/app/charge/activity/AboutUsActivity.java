/*
 * Shows the about screen: a title in the inherited action bar, a back icon, a tappable row that
 * opens G.siteUrl with a view intent, the app's version name and HTML-formatted about text from G.
 * Both ways out, the back key and a tap on the action bar logo, close the activity and clear
 * G.activityOpened.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.charge.result.PurchaseResultActivity;
import helper.ActivityHelper;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrTextView;
import com.irancell_charge.app.R;

public class AboutUsActivity extends PurchaseResultActivity {

	@Override
	public void onBackPressed() {
		// G.activityOpened is reset here and in the logo handler, so leaving by either route
		// clears it.
		super.onBackPressed();
		finish();
		G.activityOpened = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			 // The layout must be set before the findViewById calls below, which look up views in
			 // it.
			 setContentView(R.layout.activty_about);
			 setupActionBar();
			finishTopActivity();
			 ActivityHelper.handleIntent(G.context, this, getIntent());

			logoText.setText(G.context.getString(R.string.aboutUs));

			drawerIcon.setVisibility(View.GONE);
			backIcon.setVisibility(View.VISIBLE);
			actionbarLogoLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Vibrator vibrator = (Vibrator) G.context.getSystemService(Context.VIBRATOR_SERVICE);
					// A 30 ms vibration gives tap feedback before the screen closes.
					vibrator.vibrate(30);
					finish();
					G.activityOpened = false;
				}
			});

			TextView link = (ChrTextView) findViewById(R.id.txtAboutUsLink);
			TextView version = (ChrTextView) findViewById(R.id.txtAboutVersion);
			TextView txtAboutUs = (ChrTextView) findViewById(R.id.txtAboutUsText);
			findViewById(R.id.lnrGoToSite).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(G.siteUrl));
                    startActivity(i);
				}
			});
			//get version name
            String versionName = "";
            // If the package lookup throws, versionName stays empty and the version line shows
            // only the label and two spaces.
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }

			link.setText(G.siteLinkText);
			version.setText(getString(R.string.version)+"  "+versionName);
			// Html.fromHtml turns the markup in G.aboutUsHtml into styled text, so tags are
			// rendered rather than shown.
			txtAboutUs.setText(Html.fromHtml(G.aboutUsHtml));

	}
}
