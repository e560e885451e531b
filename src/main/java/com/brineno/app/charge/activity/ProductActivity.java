/*
 * Shows one product group's items as a grid of two square tiles per row, built from a JSON array
 * passed in the starting intent under "product", and opens ProductDetailsActivity for a tapped
 * tile. onCreate parses the extras and wires the action bar. It then either shows an offline panel
 * whose retry button calls loadProducts once G.isOnline is true, or calls loadProducts directly.
 * loadProducts fills productsLayout from the products field and falls back to showRetry when that
 * field is null. showRetry calls G.reloadData, waits two seconds on G.handler, replaces products
 * through reloadedProducts and calls loadProducts again; firstLoad makes the first retry automatic
 * and later ones wait for a tap.
 */
package com.brineno.app.charge.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bumptech.glide.Glide;
import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import java.util.ArrayList;

import app.dortaro.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.charge.result.PurchaseResultActivity;

/**
 * Uses logoText, drawerIcon, backIcon, actionbarLogoLayout, setupActionBar and showExitDialog from
 * PurchaseResultActivity; onCreate touches them only after setContentView.
 */
public class ProductActivity extends PurchaseResultActivity {

    private LinearLayout productsLayout, noInternetLayout, pleaseWaitLayout, connectionErrorLayout;
    private String productJson, productName, productKey;
    private ScrollView productsScroll;
    private Button tryAgainButton;

    /**
     * True until showRetry has run once; it decides whether a failed load retries by itself or
     * waits for the try-again button.
     */
    private boolean firstLoad = true;
    /**
     * Set by loadProducts when at least one product has a non-empty values array; still false
     * after the loop means the no-product panel is shown.
     */
    private boolean hasProducts = false;

    /**
     * Stays null when the intent has no extras or the JSON fails to parse, which sends
     * loadProducts into showRetry.
     */
    private JSONArray products;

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

        setContentView(R.layout.partner_content);

        PurchaseResultActivity.setupActionBar();

        // When the shared "disable" flag is set, the stored error_message is passed to
        // showExitDialog, but onCreate still goes on to build the screen.
        SharedPreferences disablePrefs = G.context.getSharedPreferences("disable_preferences", MODE_PRIVATE);
        boolean disable = disablePrefs.getBoolean("disable", false);
        if (disable) {
            String error = disablePrefs.getString("error_message", "");
            showExitDialog(error);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            productJson = extras.getString("product");
            productName = extras.getString("name");
            productKey = extras.getString("productKey");

            try {

                products = new JSONArray(productJson);

            } catch (JSONException e) {

                // A parse failure is only logged, leaving products null.
                e.printStackTrace();

                ErrorLogger.logException("", "product object exception: ", e, G.logEnabled);
            }
        }

        logoText.setText(productName);

        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        actionbarLogoLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A 30 ms vibration as tap feedback, as in the other click handlers of this
                // screen.
                Vibrator vibrator = (Vibrator) G.context.getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(30);

                G.externalActionPending = false;
                finish();
            }
        });

        productsLayout = (LinearLayout) findViewById(R.id.layProducts);
        noInternetLayout = (LinearLayout) findViewById(R.id.layoutNoInternetAccess);
        productsScroll = (ScrollView) findViewById(R.id.scrollProducts);
        Button noInternetRetryButton = (Button) findViewById(R.id.btnTryAgain);

        // Offline at start: the list is hidden and each tap on the retry button checks
        // connectivity again; while still offline a tap does nothing.
        if (!G.isOnline()) {

            productsScroll.setVisibility(View.GONE);

            noInternetLayout.setVisibility(View.VISIBLE);

            noInternetRetryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (G.isOnline()) {

                        // loadProducts makes the scroll view visible itself, and switches to
                        // showRetry when products is null.
                        loadProducts();

                        // With null products loadProducts has already hidden the list and shown
                        // the connection-error panel, so the list is revealed only when an array
                        // exists.
                        if (products != null)
                            productsScroll.setVisibility(View.VISIBLE);

                        noInternetLayout.setVisibility(View.GONE);
                    }
                }
            });

        } else
            loadProducts();
    }

    /**
     * Rebuilds the tile rows from products. Items with an empty values array get no tile and do
     * not advance the tile counter i, so tiles stay packed: with values lengths [2, 0, 3], item 0
     * takes the first tile of row one and item 2 takes the second. A JSON error or missing key
     * ends the loop through the catch, and tiles already added stay.
     */
    public void loadProducts() {

        pleaseWaitLayout = (LinearLayout) findViewById(R.id.layoutPleaseWait);
        connectionErrorLayout = (LinearLayout) findViewById(R.id.layoutConnectionError);
        LinearLayout noProductLayout = (LinearLayout) findViewById(R.id.layoutNoProduct);
        productsScroll = (ScrollView) findViewById(R.id.scrollProducts);
        tryAgainButton = (Button) findViewById(R.id.tryAgain);

        noProductLayout.setVisibility(View.GONE);
        connectionErrorLayout.setVisibility(View.GONE);
        productsScroll.setVisibility(View.VISIBLE);

        // Reset so the empty state is decided only by the current products.
        hasProducts = false;

        try {

            if (products != null) {

                // Holds each shown product's values array in tile order, so the tag i set on a
                // tile is its index here.
                final ArrayList<JSONArray> valuesList = new ArrayList<>();

                // Counts only products that got a tile; its parity picks the left or right tile,
                // and an even value starts a new row.
                int i = 0;

                LinearLayout layout = null, layFirst = null, laySecond = null;
                ImageView img1 = null, img2 = null;

                for (int j = 0; j < products.length(); j++) {

                    // A fresh row is inflated before its first tile is filled; an odd i reuses the
                    // row, tile and image views from the previous pass.
                    if (i % 2 == 0) {

                        // Inflated without a parent, so its layout params are set explicitly on
                        // the next line.
                        layout = (LinearLayout) G.inflater.inflate(R.layout.view_product, null);

                        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        layFirst = (LinearLayout) layout.findViewById(R.id.layFirst);
                        laySecond = (LinearLayout) layout.findViewById(R.id.laySecond);

                        img1 = (ImageView) layout.findViewById(R.id.img1);
                        img2 = (ImageView) layout.findViewById(R.id.img2);
                    }

                    final LinearLayout finalLayout = layout;
                    final LinearLayout finalLayFirst = layFirst;
                    final LinearLayout finalLaySecond = laySecond;
                    // Each loop pass registers a listener on the current row, so a row reached
                    // twice gets two; each one removes itself after its first call.
                    layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            // Make both tiles square, sized by the first tile's width
                            finalLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // Read after layout, when the width is measured; a first tile 300 px
                            // wide makes both tiles 300 by 300.
                            int width = finalLayFirst.getWidth();
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                            finalLayFirst.setLayoutParams(params);
                            finalLaySecond.setLayoutParams(params);
                        }
                    });

                    JSONObject product = products.getJSONObject(j);

                    // getJSONArray throws when "values" is missing, which ends the whole loop
                    // through the catch below.
                    JSONArray productValues = product.getJSONArray("values");
                    if (productValues.length() > 0) {

                        // new product
                        hasProducts = true;

                        // key and imageId are read without being kept, so a product lacking either
                        // throws and stops the load.
                        product.getString("key");
                        final String name = product.getString("name");
                        product.getString("imageId");
                        String imageUrl = product.getString("imageUrl");

                        View.OnClickListener clickListener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // The tag, set below to i, selects this tile's entry in
                                // valuesList.
                                int pos = (int) v.getTag();

                                Vibrator vibrator = (Vibrator) G.context.getSystemService(VIBRATOR_SERVICE);
                                vibrator.vibrate(30);

                                // Start product values activity
                                Intent intent = new Intent(getBaseContext(), ProductDetailsActivity.class);
                                intent.putExtra("productKind", name);
                                intent.putExtra("name", productName);
                                intent.putExtra("productKey", productKey);
                                // The values travel as a JSON string and are parsed again by
                                // ProductDetailsActivity.
                                intent.putExtra("value", valuesList.get(pos).toString());
                                startActivity(intent);

                                G.externalActionPending = false;
                            }
                        };

                        if (i % 2 == 0) {

                            // The row is attached when its first tile is filled, so a row is added
                            // even if no second product follows.
                            productsLayout.addView(layout);
                            Glide.with(this).load(imageUrl).placeholder(R.drawable.ic_other_products).into(img1);
                            layFirst.setTag(i);
                            layFirst.setOnClickListener(clickListener);

                        } else {

                            Glide.with(this).load(imageUrl).placeholder(R.drawable.ic_other_products).into(img2);
                            laySecond.setTag(i);
                            laySecond.setOnClickListener(clickListener);
                        }

                        // Added after the tag is set and before i grows, keeping valuesList.get(i)
                        // aligned with the tile tagged i.
                        valuesList.add(productValues);

                        i++;
                    }
                }

                // Reached when the array is empty or every item has an empty values array.
                if (!hasProducts) {
                    // no product
                    productsScroll.setVisibility(View.GONE);
                    noProductLayout.setVisibility(View.VISIBLE);
                }

            } else
                showRetry();

        } catch (Exception e) {

            e.printStackTrace();

            ErrorLogger.logException("", "initialize product exception: ", e, G.logEnabled);
        }
    }

    // Show connection error and get products again
    private void showRetry() {

        // Runs only from loadProducts, after it has looked up the panels and button used here.
        productsScroll.setVisibility(View.GONE);
        connectionErrorLayout.setVisibility(View.VISIBLE);

        // On the first failure the reload starts at once; later failures install a click handler
        // on the try-again button and wait for a tap.
        if (!firstLoad) {

            tryAgainButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The tap hides the error panel and shows the wait panel; two seconds later
                    // the list is rebuilt from whatever reloadedProducts finds, and a null result
                    // comes back here.
                    G.reloadData();

                    connectionErrorLayout.setVisibility(View.GONE);
                    pleaseWaitLayout.setVisibility(View.VISIBLE);

                    G.handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            productsScroll.setVisibility(View.VISIBLE);
                            pleaseWaitLayout.setVisibility(View.GONE);
                            products = reloadedProducts();
                            loadProducts();

                        }
                    }, 2000);
                }
            });

        } else {

            G.reloadData();

            // G.productList is read 2000 ms after G.reloadData is called; no completion signal is
            // awaited.
            G.handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    productsScroll.setVisibility(View.VISIBLE);
                    pleaseWaitLayout.setVisibility(View.GONE);
                    products = reloadedProducts();
                    loadProducts();

                }
            }, 2000);

            // Cleared before the delayed run fires, so if that reload also fails the tap branch is
            // taken.
            firstLoad = false;
        }
    }

    // This product's values in G.productList as G.reloadData left it; null when not found
    private JSONArray reloadedProducts() {

        try {
            // Linear scan that stops at the first entry whose "key" equals productKey; a null
            // G.productList skips the loop.
            for (int j = 0; G.productList != null && j < G.productList.length(); j++)
                if (G.productList.getJSONObject(j).getString("key").equals(productKey))
                    return G.productList.getJSONObject(j).getJSONArray("values");
        } catch (JSONException e) {
            // A malformed entry ends the scan and the method returns null.
            ErrorLogger.logException("", "product object exception: ", e, G.logEnabled);
        }
        return null;
    }
}
