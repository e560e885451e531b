/*
 * Lets the user pick a mobile operator and a prepaid pin amount, and fills a ContentValues that a
 * PaymentView uses for the purchase. onCreate loads each operator's amount list from saved JSON or
 * a bundled asset, wires the operator buttons and the seek bar, and chooses a starting operator
 * from preferences. It then calls selectOperator and adds the PaymentView. selectOperator and the
 * seek-bar listener share the operator field, the three remembered seek positions and
 * purchaseValues, and each rewrites price and productId from the amount shown. The bar's max is
 * the list length minus one, so its progress is an index into the current operator's list.
 */
package com.brineno.app.charge.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrSeekBar;
import com.irancell_charge.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.charge.result.PurchaseResultActivity;

import helper.ActivityHelper;

import payment.PaymentView;

import app.dortaro.ErrorLogger;

public class PinActivity extends PurchaseResultActivity implements View.OnClickListener {

    /**
     * Loaded in onCreate from the operatorsChargeRange.pin JSON. An array keeps its single empty
     * amount if its JSON list is empty or parsing fails. selectOperator and the seek-bar listener
     * index into it without a check.
     */
    private String[] mciAmounts = {""}, mtnAmounts = {""}, rtlAmounts = {""};
    private ChrSeekBar amountSeekBar;
    private TextView amountText, tooltipText;
    private LinearLayout chargeDetailsLayout;
    /**
     * Given to PaymentView.setup in onCreate. Each operator or amount change overwrites its price,
     * operator and productId keys in place.
     */
    private ContentValues purchaseValues = new ContentValues();

    /**
     * Seek position remembered per operator, so switching back to an operator restores the amount
     * last chosen for it.
     */
    private int mciIndex = 0, mtnIndex = 0, rtlIndex = 0;

    /**
     * The seek-bar listener reads this field to choose which amount list to index;
     * selectOperator's parameter shadows it and writes it back.
     */
    private String operator;


    /**
     * With mtnAmounts {"1000","2000","5000"} and mtnIndex 1, "MTN" gives max 2, progress 1, text
     * "2000" and productId "CC-MTN-2000". A code other than MCI, MTN or RTL leaves max, progress
     * and background at 0 and the text "null".
     */
    private void selectOperator(String operator) {

        this.operator = operator;
        int maxValue = 0, value = 0, background = 0;
        String amountTxtValue = "null";
        switch (operator) {
            case "MCI":
                maxValue = mciAmounts.length - 1;
                value = mciIndex;
                amountTxtValue = mciAmounts[value];
                background = R.drawable.button_mci;
                break;
            case "MTN":
                maxValue = mtnAmounts.length - 1;
                value = mtnIndex;
                amountTxtValue = mtnAmounts[value];
                background = R.drawable.button_mtn;
                break;
            case "RTL":
                maxValue = rtlAmounts.length - 1;
                value = rtlIndex;
                amountTxtValue = rtlAmounts[value];
                background = R.drawable.button_rtl;
                break;
        }

        // Max is set before progress so the new index is not clamped to the previous operator's
        // smaller max. this.operator is already updated, so if setProgress fires the listener, the
        // listener indexes the new operator's list.
        amountSeekBar.setMax(maxValue);
        amountSeekBar.setProgress(value);

        amountText.setText(amountTxtValue);
        tooltipText.setText(G.formatPrice(amountTxtValue));
        chargeDetailsLayout.setBackgroundResource(background);

        purchaseValues.put("price", G.stripSeparators(amountTxtValue));
        purchaseValues.put("operator", operator);

        // The productId takes the amount from amountText as shown, not from the stripped price.
        purchaseValues.put("productId", "CC-" + operator + "-" + amountText.getText().toString());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        G.isActivityActive = false;
        finish();
    }

    /**
     * Vibrates for 30 ms on every click, then tests each id separately, so the logo finishes the
     * activity while the operator buttons only switch the selection.
     */
    @Override
    public void onClick(View v) {
        ((Vibrator) G.context.getSystemService(VIBRATOR_SERVICE)).vibrate(30);

        if (v.getId() == R.id.actionbarLogo) {
            G.isActivityActive = false;
            this.finish();

        }

        if (v.getId() == R.id.ButtonMCI)
            selectOperator("MCI");


        if (v.getId() == R.id.ButtonMTN)
            selectOperator("MTN");


        if (v.getId() == R.id.ButtonRTL)
            selectOperator("RTL");


        if (v.getId() == R.id.imgInformation)
            showSimDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        PurchaseResultActivity.setupActionBar();
        finishTopActivity();


        ActivityHelper.handleIntent(G.context, this, getIntent());


        SharedPreferences preferences;
        preferences = G.context.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        // The disable flag only opens the exit dialog with the stored message; the rest of the
        // setup still runs after it.
        if (preferences.getBoolean("disable", false)) {
            showExitDialog((preferences.getString("error_message", "")));
        }
        preferences = G.context.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
        String data = preferences.getString("data", ""),
                initData = G.readAsset("assumptions/applicationInitializeDataNew.json");
        try {

            JSONObject jsonData;
            // Saved data in share_preferences takes priority over the bundled asset; the asset is
            // read either way.
            if (data.equals("")) {
                jsonData = new JSONObject(initData);
            } else {
                jsonData = new JSONObject(data);
            }

            // A missing key at any level throws JSONException. The catch below then leaves all
            // three amount arrays at their single empty amount.
            JSONArray mciPins = jsonData.getJSONObject("operatorsChargeRange").getJSONObject("pin").getJSONArray("MCI");
            JSONArray mtnPins = jsonData.getJSONObject("operatorsChargeRange").getJSONObject("pin").getJSONArray("MTN");
            JSONArray rtlPins = jsonData.getJSONObject("operatorsChargeRange").getJSONObject("pin").getJSONArray("RTL");

            // An empty JSON array keeps the one-element default instead of storing a zero-length
            // list.
            if (mciPins.length() > 0) {
                mciAmounts = ActivityHelper.toStringArray(mciPins);
            }
            if (mtnPins.length() > 0) {
                mtnAmounts = ActivityHelper.toStringArray(mtnPins);
            }
            if (rtlPins.length() > 0) {
                rtlAmounts = ActivityHelper.toStringArray(rtlPins);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
            ErrorLogger.logException("", "operators charge range exception: ", ex, G.logEnabled);
        }

        PurchaseResultActivity.logoText.setText(G.resources.getString(R.string.charge_pin));
        PurchaseResultActivity.drawerIcon.setVisibility(View.GONE);
        PurchaseResultActivity.backIcon.setVisibility(View.VISIBLE);


        ScrollView scrollView;
        LinearLayout buttonMCI, buttonMTN, buttonRTL;
        ViewGroup root;

        ImageView infoImage;


        scrollView = findViewById(R.id.scrollView);

        amountSeekBar = findViewById(R.id.SeekBar);
        amountText = findViewById(R.id.txtAmount);
        tooltipText = findViewById(R.id.SeekBarToolTip);
        buttonMCI = findViewById(R.id.ButtonMCI);
        buttonMTN = findViewById(R.id.ButtonMTN);
        buttonRTL = findViewById(R.id.ButtonRTL);
        root = findViewById(R.id.layoutMain);
        chargeDetailsLayout = findViewById(R.id.layoutChargeDetails);
        infoImage = findViewById(R.id.imgInformation);

        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);


        buttonMCI.setOnClickListener(this);
        buttonMTN.setOnClickListener(this);
        buttonRTL.setOnClickListener(this);

        PurchaseResultActivity.actionbarLogoLayout.setOnClickListener(this);
        infoImage.setOnClickListener(this);


        // the operator is guessed from the number prefix unless one was saved
        String phoneNumber = G.preferences.getString("phone", "");
        operator = "MCI";
        // For example "0935…" gives MTN and "0921…" gives RTL; any other prefix, or an empty saved
        // number, stays MCI.
        if ((phoneNumber.startsWith("093")) || (phoneNumber.startsWith("090")) || (phoneNumber.startsWith("094"))) {
            operator = "MTN";
        }
        if ((phoneNumber.startsWith("092"))) {
            operator = "RTL";
        }


        // A non-empty tarabord_operator overrides the prefix guess; a value other than MCI, MTN or
        // RTL matches no case in selectOperator or the listener.
        String opr = G.preferences.getString("tarabord_operator", "");
        if (!(opr == null || opr.equals(""))) {
            operator = opr;
        }

        // Attached before selectOperator runs, so the setProgress there can already reach this
        // listener.
        amountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String amountTxtValue = "null";
                switch (operator) {
                    case "MCI":
                        mciIndex = progress;
                        amountTxtValue = mciAmounts[mciIndex];
                        break;
                    case "MTN":
                        mtnIndex = progress;
                        amountTxtValue = mtnAmounts[mtnIndex];
                        break;
                    case "RTL":
                        rtlIndex = progress;
                        amountTxtValue = rtlAmounts[rtlIndex];
                        break;
                }

                // The tooltip follows the thumb by using the left edge of the thumb drawable's
                // bounds as its x position.
                int position = amountSeekBar.getSeekBarThumb().getBounds().left;
                tooltipText.setX(position);

                tooltipText.setText(G.formatPrice(amountTxtValue));
                amountText.setText(amountTxtValue);

                purchaseValues.put("price", G.stripSeparators(amountTxtValue));
                purchaseValues.put("productId", "CC-" + operator + "-" + amountText.getText().toString());
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


            }
        });

        // Called only after the views, listener and amount lists are ready, because it reads and
        // writes all of them.
        selectOperator(operator);


        purchaseValues.put("operator", operator);
        // Replaces the price that selectOperator stored with the raw amount text. The next
        // seek-bar change stores G.stripSeparators again.
        purchaseValues.put("price", amountText.getText().toString());
        purchaseValues.put("productId", "CC-" + operator + "-" + amountText.getText().toString());


        // The same saved phone number goes into both operatingCellphone and cellphone; email falls
        // back to an empty string.
        purchaseValues.put("operatingCellphone", phoneNumber);
        purchaseValues.put("cellphone", phoneNumber);
        purchaseValues.put("email", G.preferences.getString("email", ""));


        // setup gets purchaseValues only after every key above is filled. The view from createView
        // goes into the details layout, while the PaymentView itself is added to root.
        PaymentView paymentView = new PaymentView(this);
        paymentView.setup(this, getString(R.string.buy_charge), "pin", purchaseValues);
        root.addView(paymentView);
        chargeDetailsLayout.addView(paymentView.createView("pin"));
    }
}
