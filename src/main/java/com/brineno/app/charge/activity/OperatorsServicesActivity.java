/*
 * Lists the services of one operator as tappable rows and opens ServiceDetailsActivity for the
 * chosen one. The operator name comes from the operatorName extra and also picks the title string
 * and each row's background drawable by resource name. The rows come from the operatorsServices
 * object in the config returned by ActivityHelper.readConfig. There is one row per key, and each
 * key's JSON object is kept as the row's tag and passed on as text when the row is tapped.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import app.dortaro.ErrorLogger;
import app.charge.result.PurchaseResultActivity;
import helper.ActivityHelper;

import java.util.Iterator;

import org.json.JSONObject;

public class OperatorsServicesActivity
  extends PurchaseResultActivity
{
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    G.appInForeground = false;
    finish();
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.partner_content);

    setupActionBar();
    finishTopActivity();

    // Without extras both values stay empty: the title is blank and the fallback below picks mtn.
    String operatorName = "";
    String title = "";
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      operatorName = extras.getString("operatorName");
      // The operator name doubles as a string resource name, so for mtn the screen title is a
      // fixed prefix followed by the mtn string.
      int titleId = getResources().getIdentifier(operatorName, "string", getPackageName());
      title = "خدمات " + getResources().getString(titleId);
    }

    ActivityHelper.handleIntent(G.context, this, getIntent());

    logoText.setText(title);
    drawerIcon.setVisibility(View.GONE);
    backIcon.setVisibility(View.VISIBLE);
    actionbarLogoLayout.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view) {
            ((Vibrator)G.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30L);
            G.appInForeground = false;
            OperatorsServicesActivity.this.finish();
          }
        });

    // Unknown operators fall back to MTN.
    if (!operatorName.equals("Mtn".toLowerCase()) && !operatorName.equals("Mci".toLowerCase())
        && !operatorName.equals("Rtl".toLowerCase())) {
      operatorName = "mtn";
    }

    LinearLayout productsLayout = (LinearLayout)findViewById(R.id.layProducts);

    try {
      String configJson = ActivityHelper.readConfig(G.context);
      JSONObject config = new JSONObject(configJson);
      JSONObject operatorsServices = config.getJSONObject("operatorsServices");
      JSONObject operatorServices = operatorsServices.getJSONObject(operatorName.toLowerCase());
      // Rows follow the iteration order of the JSON keys. Each key is the label shown and its
      // value must be a JSON object; otherwise getJSONObject throws and no further rows are added.
      for (Iterator<String> iterator = operatorServices.keys(); iterator.hasNext(); ) {
        LinearLayout itemView = (LinearLayout)G.inflater.inflate(R.layout.view_operator_services, null);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        String serviceKind = iterator.next();
        JSONObject serviceValues = operatorServices.getJSONObject(serviceKind);

        LinearLayout contentLayout = (LinearLayout)itemView.findViewById(R.id.layoutContent);
        TextView textView = (TextView)itemView.findViewById(R.id.txtServiceKind);
        textView.setText(serviceKind);
        contentLayout.setTag(serviceValues);

        // For mtn this looks up the drawable button_mtn_collapse_border.
        int drawableId = G.resources.getIdentifier("button_" + operatorName.toLowerCase() + "_collapse_border", "drawable", getPackageName());
        Drawable drawable = G.resources.getDrawable(drawableId);
        contentLayout.setBackground(drawable);

        // operatorName is reassigned above, so the click handler needs this final copy.
        final String operator = operatorName;

        contentLayout.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View view)
              {
                ((Vibrator)G.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30L);

                LinearLayout layout = (LinearLayout)view;
                // Takes the label from the first child of the content layout, which the handler
                // expects to be a TextView.
                TextView textView = (TextView)layout.getChildAt(0);
                Object tag = layout.getTag();
                Intent intent = new Intent(OperatorsServicesActivity.this, ServiceDetailsActivity.class);
                // The JSONObject tag is passed on as its JSON text.
                intent.putExtra("values", tag.toString());
                intent.putExtra("title", textView.getText().toString());
                intent.putExtra("operatorName", operator);

                OperatorsServicesActivity.this.startActivity(intent);
                G.appInForeground = false;
              }
            });

        productsLayout.addView(itemView);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
      ErrorLogger.logException("", "operator services list exception: ", exception, G.logEnabled);
    }
  }
}
