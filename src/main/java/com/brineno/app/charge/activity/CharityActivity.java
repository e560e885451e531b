/*
 * Builds a list of charities from a JSON "charities" array and lets the user open a details dialog
 * or a payment-choice dialog for each one. The array comes from cached API data in shared
 * preferences, or from a bundled asset when no data is cached. onCreate stores each charity's
 * fields in eight parallel lists, so index i in every list refers to the same charity. Each
 * inflated row carries i as the tag of its pay area and its details text. The click handlers read
 * that tag back and pass it to showDetails or showPaymentOptions, which only read the lists.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dortaro.CustomDialogBuilder;
import app.dortaro.ErrorLogger;
import app.charge.result.PurchaseResultActivity;

import helper.ActivityHelper;

import com.bumptech.glide.Glide;
import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharityActivity extends PurchaseResultActivity {

    /**
     * Parallel per-charity lists, appended in the same loop iteration in onCreate; a row tagged i
     * reads element i of each list.
     */
    private ArrayList<String> websites = new ArrayList<>();
    private ArrayList<String> addresses = new ArrayList<>();
    private ArrayList<String> onlinePaymentUrls = new ArrayList<>();
    private ArrayList<String> offlinePaymentUssds = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<String> descriptions = new ArrayList<>();
    /**
     * One inner list per charity, holding its emails (or, below, phone numbers); an inner list is
     * empty when its JSON array is empty.
     */
    private ArrayList<ArrayList<String>> emails = new ArrayList<>();
    private ArrayList<ArrayList<String>> cellphones = new ArrayList<>();


    /**
     * Show details view.
     *
     * @param pos detail position to show in dialog
     */
    private void showDetails(int pos) {
        //emails
        StringBuilder emailString = new StringBuilder();
        // Joins the emails with " - ", so ["A","B","C"] gives "A - B - C". One entry gives no
        // separator, and an empty list gives an empty string.
        ArrayList<String> emailArray = emails.get(pos);
        for (int i = 0; i < emailArray.size(); i++) {
            emailString.append(emailArray.get(i));
            if (i != emailArray.size() - 1) emailString.append(" - ");
        }
        //cellphones
        StringBuilder cellphoneString = new StringBuilder();
        ArrayList<String> cellphoneArray = cellphones.get(pos);
        // Same join for phone numbers but with ", ", so ["A","B"] gives "A, B".
        for (int i = 0; i < cellphoneArray.size(); i++) {
            cellphoneString.append(cellphoneArray.get(i));
            if (i != cellphoneArray.size() - 1) cellphoneString.append(", ");
        }
        //create dialog
        CustomDialogBuilder builder = new CustomDialogBuilder(CharityActivity.this, getApplicationContext());
        builder.setType("simpleDialog");
        builder.setHeaderColor(R.color.green);
        builder.setTitle(names.get(pos));
        builder.setTextColor(R.color.white);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(true);
        // The message is built from HTML fragments: each line ends with <br>, and the website
        // becomes an anchor.
        String address = getResources().getString(R.string.address) + "    " + addresses.get(pos) + "<br>";
        String website = getResources().getString(R.string.website) + "    <a href='http://" + websites.get(pos) + "'>" + websites.get(pos) + "</a><br>";
        String email = getResources().getString(R.string.email) + "    " + emailString + "<br>";
        String cellphone = getResources().getString(R.string.phone) + "    " + cellphoneString;
        // Starts with <br> so the description sits on its own line after the phone line, which has
        // no trailing break.
        String description = "<br>" + getResources().getString(R.string.explain) + "    " + descriptions.get(pos);
        String detail = address + website + email + cellphone;
        // The explanation line is added only when the description is non-empty; otherwise the
        // message ends with the phone numbers.
        if (!descriptions.get(pos).equals("")) detail += description;
        builder.setMessage("", detail);
        builder.show();
    }

    /**
     * Show payment options view.
     *
     * @param pos payment item position
     */
    private void showPaymentOptions(final int pos) {
        CustomDialogBuilder builder = new CustomDialogBuilder(CharityActivity.this, getApplicationContext());
        builder.setType("simpleDialog");
        builder.setTitle(String.format("%s %s", getResources().getString(R.string.help_to_charity), names.get(pos)));
        builder.setTextColor(R.color.white);
        builder.setHeaderColor(R.color.green);
        builder.setCancelable(false);
        builder.setMessage("", getResources().getString(R.string.choose_one_way));
        // Inflated with a null parent, so explicit full-width params are set. Each payment option
        // is hidden when its stored value is the empty string, so a charity with both empty shows
        // only the prompt text.
        LinearLayout condition = (LinearLayout) G.inflater.inflate(R.layout.view_charity_purchase, null);
        condition.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout layOnlinePurchase = (LinearLayout) condition.findViewById(R.id.layOnlinePurchase);
        LinearLayout layOfflinePurchase = (LinearLayout) condition.findViewById(R.id.layOfflinePurchase);
        if (onlinePaymentUrls.get(pos).equals("")) layOnlinePurchase.setVisibility(View.GONE);
        if (offlinePaymentUssds.get(pos).equals(""))
            layOfflinePurchase.setVisibility(View.GONE);
        layOnlinePurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from parsing or launching the URL, such as no app handling
                // ACTION_VIEW, is logged and nothing is shown to the user.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(onlinePaymentUrls.get(pos)));
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ErrorLogger.logException("", "pay charity url exception: ", ex, G.logEnabled);
                }
            }
        });
        layOfflinePurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // '#' is percent-encoded because in a tel: URI it would otherwise start a fragment
                // and cut the USSD code short; "*123#" becomes "tel:*123%23". ACTION_DIAL only
                // pre-fills the dialer, and the user still places the call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + offlinePaymentUssds.get(pos).replace("#", Uri.encode("#")))));
            }
        });
        builder.setCustomView(condition);
        builder.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the shared session flag after the default back handling, then finishes
        // explicitly.
        G.sessionActive = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charity);
        setupActionBar();
        finishTopActivity();
        ActivityHelper.handleIntent(G.context, this, getIntent());
        SharedPreferences preferences = G.context.getSharedPreferences("disable_preferences", MODE_PRIVATE);
        // When the disable preference is set, the exit dialog is shown with the stored message,
        // but the rest of onCreate still builds the list.
        if (preferences.getBoolean("disable", false)) {
            showExitDialog(preferences.getString("error_message", ""));
        }
        logoText.setText(G.context.getString(R.string.charity));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        actionbarLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Vibrator) G.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                // The logo area acts as a back button: it gives a short 30 ms vibration, clears
                // the session flag and closes the screen.
                G.sessionActive = false;
                finish();
            }
        });
        LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.layoutRoot);
        try {
            SharedPreferences preferences_share = G.context.getSharedPreferences("share_preferences", MODE_PRIVATE);
            String apiData = preferences_share.getString("data", "");
            String content = G.readAsset("assumptions/applicationInitializeDataNew.json");
            JSONObject initObject = null;
            // An empty cached string means no API data has been saved, so the bundled asset is
            // parsed instead.
            if (apiData.equals("")) initObject = new JSONObject(content);
            else initObject = new JSONObject(apiData);
            JSONArray array;
            array = initObject.getJSONArray("charities");
            for (int i = 0; i < array.length(); i++) {
                // Each element is re-parsed from its string form. A missing key makes getString
                // throw JSONException, which ends the whole loop in the catch below; rows already
                // added stay on screen.
                JSONObject obj = new JSONObject(array.get(i).toString());
                String logoId = obj.getString("logoId");
                String logoUrl = obj.getString("logoUrl");
                String paymentUrl = obj.getString("paymentUrl");
                String website = obj.getString("website");
                String address = obj.getString("address");
                String paymentUssd = obj.getString("paymentUssd");
                String name = obj.getString("name");
                String description = obj.getString("description");
                String shortDescription = obj.getString("shortDescription");
                onlinePaymentUrls.add(paymentUrl);
                offlinePaymentUssds.add(paymentUssd);
                websites.add(website);
                addresses.add(address);
                names.add(name);
                descriptions.add(description);
                // "email" and "cellphone" are read as strings and parsed again as JSON arrays. A
                // value that is not array text throws and ends the loop like a missing key.
                JSONArray emailsArray = new JSONArray(obj.getString("email"));
                JSONArray cellphonesArray = new JSONArray(obj.getString("cellphone"));
                ArrayList<String> emailList = new ArrayList<>();
                for (int j = 0; j < emailsArray.length(); j++)
                    emailList.add(emailsArray.getString(j));
                emails.add(emailList);
                ArrayList<String> cellphoneList = new ArrayList<>();
                for (int j = 0; j < cellphonesArray.length(); j++)
                    cellphoneList.add(cellphonesArray.getString(j));
                cellphones.add(cellphoneList);

                LinearLayout layout = (LinearLayout) G.inflater.inflate(R.layout.view_charity, null);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                LinearLayout layPay = (LinearLayout) layout.findViewById(R.id.layPay);
                TextView txtCharity = (TextView) layout.findViewById(R.id.txtCharity);
                TextView txtDetails = (TextView) layout.findViewById(R.id.txtDetails);
                TextView txtDescription = (TextView) layout.findViewById(R.id.txtDescription);
                ImageView imgCharity = (ImageView) layout.findViewById(R.id.imgCharity);
                // Glide loads the logo asynchronously and shows the default charity drawable until
                // it arrives.
                Glide.with(CharityActivity.this).load(logoUrl).placeholder(R.drawable.ic_charity_default).into(imgCharity);
                // The tag carries the row index to the listeners, because the changing loop
                // variable i cannot be captured by the anonymous classes.
                layPay.setTag(i);
                txtDetails.setTag(i);
                txtCharity.setText(name);
                txtDescription.setText(shortDescription);
                layPay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int) v.getTag();
                        showPaymentOptions(pos);
                    }
                });
                txtDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int) v.getTag();
                        showDetails(pos);
                    }
                });
                // Rows are appended in array order, so on-screen order matches the list indexes.
                layoutRoot.addView(layout);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            ErrorLogger.logException("", "charity content exception: ", ex, G.logEnabled);
        }
    }


}
