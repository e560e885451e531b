/*
 * Lets the user pick one value of a product from a spinner and then either pay for it or fetch a
 * download link, using the values JSON string passed in by ProductActivity. onCreate reads the
 * extras, then loadProductValues parses that string into three parallel lists of ids, names and
 * prices. It selects the first entry and adds a payment view when that entry's price is non-zero,
 * or a get button otherwise. The spinner is filled from the name list afterwards, and each pick
 * updates the shown amount, selectedProductId and the params passed to the payment view. The get
 * button posts the selected id to a web service and opens the returned download URL.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrButton;
import com.brineno.app.charge.customview.ChrSpinner;
import com.irancell_charge.app.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import app.dortaro.ErrorLogger;

import network.HttpRequestBuilder;
import network.RequestCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payment.PaymentView;

import app.charge.result.PurchaseResultActivity;

public class ProductDetailsActivity extends PurchaseResultActivity {

    private LinearLayout packageDetailsLayout, mainLayout;
    /**
     * Parallel lists: index k in each belongs to the same value, and a spinner position indexes
     * all three.
     */
    private ArrayList<String> productIds, productNames, productPrices;
    private TextView amountText;
    private ScrollView scrollView;

    /**
     * The empty defaults remain only when the intent has no extras; an empty productValues makes
     * loadProductValues do nothing.
     */
    private String productKey = "", productName = "", productKind = "", productValues = "", selectedProductId = "";

    // parameters for sending to server
    private ContentValues params = new ContentValues();

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Cleared on every exit from this screen, here and in the action-bar click handler.
        G.externalActionPending = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_details);

        PurchaseResultActivity.setupActionBar();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            productName = extras.getString("name");
            productValues = extras.getString("value");
            productKey = extras.getString("productKey");
            productKind = extras.getString("productKind");
        }

        logoText.setText(productKind);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        actionbarLogoLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Vibrator vibrator = (Vibrator) G.context.getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                G.externalActionPending = false;
                finish();
            }
        });

        // Initialize variables
        productIds = new ArrayList<>();
        productNames = new ArrayList<>();
        productPrices = new ArrayList<>();
        mainLayout = (LinearLayout) findViewById(R.id.layoutMain);
        packageDetailsLayout = (LinearLayout) findViewById(R.id.layoutPackageDetails);
        amountText = (TextView) findViewById(R.id.txtAmount);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // Must run before the spinner receives productNames, since it fills that list; it also
        // adds the buy or get control to mainLayout.
        loadProductValues();

        ChrSpinner chrSpinner = (ChrSpinner) findViewById(R.id.chrSpinner);

        chrSpinner.setChrData(productNames);
        chrSpinner.buildView();
        chrSpinner.setOnChrItemClickListener(new ChrSpinner.OnChrItemClickListener() {

            @Override
            public void onChrItemClick(String id, String text, int pos, int arrow) {

                // Picks reformat the price with grouping, so "1500000" shows as "1,500,000";
                // parseInt needs the price to be a plain integer string.
                DecimalFormat format = new DecimalFormat("#,###,###");
                amountText.setText(format.format(Integer.parseInt(productPrices.get(pos))));

                selectedProductId = productIds.get(pos);
                // Writes into the same params object that showBuyButton passed to the payment
                // view.
                params.put("productId", selectedProductId);
                params.put("price", productPrices.get(pos));
            }
        });
    }

    // Show first package price
    private void loadProductValues() {

        // An empty string skips parsing, leaving the lists empty and adding neither control.
        if (!productValues.equals("")) {

            try {

                // Value object
                JSONArray valuesArray = new JSONArray(productValues);

                // An entry missing id, name or price throws and is caught below, so no buy or get
                // control is added; entries read before it stay in the lists.
                for (int i = 0; i < valuesArray.length(); i++) {

                    JSONObject value = valuesArray.getJSONObject(i);

                    String id = value.getString("id");
                    String name = value.getString("name");
                    String price = value.getString("price");

                    productIds.add(id);
                    productNames.add(name);
                    productPrices.add(price);
                }

                // Expects at least one value: the first entry is the initial selection, and its
                // price decides which control is built.
                selectedProductId = productIds.get(0);
                String price = valuesArray.getJSONObject(0).getString("price");

                if (!price.equals("0") && !price.equals("\u06f0")) {

                    amountText.setText(G.formatPrice(price));

                    showBuyButton();

                } else
                    showGetButton();

            } catch (JSONException e) {

                e.printStackTrace();

                ErrorLogger.logException("", "product values exception: ", e, G.logEnabled);
            }
        }
    }

    // Show buy button
    private void showBuyButton() {

        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        // Seeds params with the first value, which the spinner handler later replaces, plus
        // contact fields from G.preferences that default to empty strings; the stored phone goes
        // under both cellphone keys.
        params.put("productId", selectedProductId);
        // PaymentView reads the price of the order from params at the tap.
        params.put("price", productPrices.get(0));
        params.put("email", G.preferences.getString("email", ""));
        params.put("cellphone", G.preferences.getString("phone", ""));
        params.put("operatingCellphone", G.preferences.getString("phone", ""));

        PaymentView paymentView = new PaymentView(this);
        // The payment type is "pin", and the title joins the buy label with the product group
        // name.
        paymentView.setup(this, getString(R.string.buy) + " " + productName, "pin", params);

        mainLayout.addView(paymentView);

        // The info view is built from the lower-cased productKey and goes into the details
        // section, apart from the payment view in mainLayout.
        View paymentViewInfo = paymentView.createView(productKey.toLowerCase());

        packageDetailsLayout.addView(paymentViewInfo);
    }

    // Show get button
    private void showGetButton() {

        ChrButton getButton = new ChrButton(this);

        getButton.setText(getString(R.string.get) + " " + productName);
        getButton.setTextColor(G.resources.getColor(R.color.white));
        getButton.setBackground(G.resources.getDrawable(R.drawable.button_green));
        getButton.setTextSize(19);
        // Full width and 50 dp tall, converted to pixels by dpToPx.
        getButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50)));

        mainLayout.addView(getButton);

        getButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Vibrator vibrator = (Vibrator) G.context.getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(30);

                // A non-cancelable wait dialog stays up until one of the request callbacks
                // dismisses it.
                final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(R.layout.dialog_wait);
                dialog.show();

                // A separate map from the params field: only the web service id and the selected
                // id are posted.
                HashMap<String, String> params = new HashMap<>();
                params.put("webserviceId", G.resources.getString(R.string.WebserviceID));
                params.put("productId", selectedProductId);

                new HttpRequestBuilder()
                        .setContext(G.context)
                        .setUrl(G.getProtocol() + "://shop-service.example/services/v3/EasyCharge/getProductUrl")
                        .setMethod(Request.Method.POST)
                        .setBodyType((byte) 1)
                        .setParams(params)
                        .setTimeout(30)
                        .send(new RequestCallback() {

                            @Override
                            public void onFailure(int statusCode, String content) {

                                dialog.dismiss();

                                // Error
                                ErrorLogger.log("", "download product apk failure: " + content, G.logEnabled);

                                // Every failure shows the same generic app_error toast; the server
                                // content goes only to the log.
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(JSONObject jsonObject, String content) {

                                dialog.dismiss();

                                // An empty body only dismisses the dialog, with no message shown.
                                if (!content.equals("")) {

                                    ErrorLogger.log("", "download product apk response: " + content, G.logEnabled);

                                    try {

                                        JSONObject response = new JSONObject(content);

                                        String status = response.getString("status");
                                        // Only the exact status "Success" opens the link; any
                                        // other status shows the server's errorMessage as a toast.
                                        if (status.equals("Success")) {

                                            final Uri url = Uri.parse(response.getString("downloadUrl"));

                                            // Opened through ACTION_VIEW, so whichever app handles
                                            // the URL takes over.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                                            startActivity(intent);

                                            // Stores 1200000 under wait_time and raises
                                            // G.externalActionPending, which the back and
                                            // action-bar exits of this screen set back to false.
                                            SharedPreferences.Editor ed = G.context.getSharedPreferences("user_identifier_variable", MODE_PRIVATE).edit();
                                            ed.putInt("wait_time", 1200000);
                                            ed.apply();

                                            G.externalActionPending = true;

                                        } else {

                                            String errorMessage = response.getString("errorMessage");

                                            ErrorLogger.log("", "download product apk error: " + errorMessage, G.logEnabled);

                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                        }

                                    } catch (JSONException e) {

                                        e.printStackTrace();

                                        // Unparseable JSON or a missing key falls back to the
                                        // generic error toast.
                                        ErrorLogger.logException("", "download product apk exception: ", e, G.logEnabled);

                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
            }
        });
    }
}
