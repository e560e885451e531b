/*
 * Lists the products in G.productList that are flagged isOtherProduct, each with an image loaded
 * by Glide, and opens MovieActivity for the film product or ProductActivity for the rest. The
 * screen switches between the list, an empty-state panel, a loading panel, a connection-error
 * panel and a no-internet panel by toggling their visibility. When the list cannot be shown, a
 * retry button calls G.reloadData, shows the loading panel and runs loadProducts again through
 * G.handler after 2000 ms. As a result, loadProducts may run several times on the same activity.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import app.dortaro.ErrorLogger;
import app.charge.result.PurchaseResultActivity;
import helper.ActivityHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherProductsActivity extends PurchaseResultActivity {
  private LinearLayout productsContainer;
  /**
   * Wraps productsContainer; it is hidden whenever a status panel is shown and made visible again
   * before each delayed reload.
   */
  private ScrollView productsScroll;
  private LinearLayout noProductLayout;
  private LinearLayout loadingLayout;
  private LinearLayout errorLayout;
  private LinearLayout noInternetLayout;
  private TextView needInternetText;
  private Button tryAgainButton;
  private Button retryInternetButton;
  /**
   * Starts true and turns false once any product row is added; nothing in this class sets it back
   * to true.
   */
  private boolean noProducts = true;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    G.appInForeground = false;
    finish();
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_other_products);

    setupActionBar();
    finishTopActivity();

    ActivityHelper.handleIntent(G.context, this, getIntent());
    SharedPreferences sharedPreferences = G.context.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
    // When the disable preference is set, the exit dialog shows its stored message, and the rest
    // of setup still runs.
    if (sharedPreferences.getBoolean("disable", false)) {
      showExitDialog(sharedPreferences.getString("error_message", ""));
    }

    logoText.setText(G.context.getString(R.string.other_products));
    drawerIcon.setVisibility(View.GONE);
    backIcon.setVisibility(View.VISIBLE);
    actionbarLogoLayout.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view) {
            ((Vibrator)G.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30L);
            G.appInForeground = false;
            OtherProductsActivity.this.finish();
          }
        });

    this.productsContainer = (LinearLayout)findViewById(R.id.layRoot);
    this.noProductLayout = (LinearLayout)findViewById(R.id.layoutNoProduct);
    this.loadingLayout = (LinearLayout)findViewById(R.id.layoutPleaseWait);
    this.errorLayout = (LinearLayout)findViewById(R.id.layoutConnectionError);
    this.noInternetLayout = (LinearLayout)findViewById(R.id.layoutNoInternetAccess);
    this.tryAgainButton = (Button)findViewById(R.id.tryAgain);
    this.retryInternetButton = (Button)findViewById(R.id.btnTryAgain);
    this.needInternetText = (TextView)findViewById(R.id.txtNeedInternetAccess);
    this.productsScroll = (ScrollView)findViewById(R.id.scrollProducts);

    // Offline at start: instead of loading, show the no-internet panel and wire its retry button.
    if (!G.isOnline()) {
      productsScroll.setVisibility(View.GONE);
      errorLayout.setVisibility(View.GONE);
      noInternetLayout.setVisibility(View.VISIBLE);

      this.needInternetText.setText(getResources().getString(R.string.need_internet_access_other_products));

      this.retryInternetButton.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view) {
              // A tap while still offline does nothing and leaves the panel as it is.
              if (G.isOnline()) {
                G.reloadData();
                loadingLayout.setVisibility(View.VISIBLE);
                noInternetLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                // loadProducts runs 2000 ms after reloadData is called, unless the screen has been
                // left, and reads whatever G.productList holds by then. If it is still null, a
                // retry screen appears again.
                G.handler.postDelayed(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        loadingLayout.setVisibility(View.GONE);
                        productsScroll.setVisibility(View.VISIBLE);
                        OtherProductsActivity.this.loadProducts();
                      }
                    }, 2000L);
              }
            }
          });
    } else {
      loadProducts();
    }
  }

  /**
   * Builds the rows from G.productList when it is present. Otherwise it shows the no-internet
   * panel when offline or the connection-error panel when online, each with a retry that calls
   * this method again after a reload.
   */
  private void loadProducts() {
    // A screen left during a retry's wait loads nothing.
    if (isDestroyed()) return;
    try {
      if (G.productList != null) {
        // Rows are added in array order; a product gets a row only if isOtherProduct is true and
        // values has at least one entry.
        for (int i = 0; i < G.productList.length(); i++) {
          JSONObject product = G.productList.getJSONObject(i);
          // A missing or non-boolean flag makes getBoolean throw JSONException, which ends the
          // whole loop in the catch below.
          if (product.getBoolean("isOtherProduct")) {
            JSONArray values = product.getJSONArray("values");
            if (values.length() <= 0) {
              continue;
            }
            final String key = product.getString("key");

            // The market build only offers the film product.
            if (!getResources().getString(R.string.IsMarketVersion).equals("True") ||
              key.equals("film")) {
              this.noProducts = false;

              final String name = product.getString("name");
              product.getString("imageId");
              String imageUrl = product.getString("imageUrl");

              LinearLayout linearLayout = (LinearLayout)G.inflater.inflate(R.layout.view_other_product, null);
              linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

              TextView textView = (TextView)linearLayout.findViewById(R.id.txtProduct);
              ImageView imageView = (ImageView)linearLayout.findViewById(R.id.imgProduct);
              RelativeLayout relativeLayout = (RelativeLayout)linearLayout.findViewById(R.id.rlProduct);

              // Glide shows ic_other_products until the image at imageUrl has loaded.
              Glide.with(this).load(imageUrl).placeholder(R.drawable.ic_other_products).into(imageView);

              textView.setText(name);

              // The film product opens MovieActivity with no extras; every other product sends its
              // name, key and values to ProductActivity.
              if (key.equals("film")) {
                relativeLayout.setOnClickListener(new View.OnClickListener()
                    {
                      @Override
                      public void onClick(View view)
                      {
                        Intent intent = new Intent(OtherProductsActivity.this, MovieActivity.class);

                        OtherProductsActivity.this.startActivity(intent);
                      }
                    });
              } else {
                // The tag stores the values array as JSON text, which the click handler reads back
                // as the product extra.
                relativeLayout.setTag(values.toString());

                relativeLayout.setOnClickListener(new View.OnClickListener()
                    {
                      @Override
                      public void onClick(View view)
                      {
                        ((Vibrator)G.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30L);

                        String productJson = view.getTag().toString();
                        Intent intent = new Intent(OtherProductsActivity.this, ProductActivity.class);

                        intent.putExtra("name", name);
                        intent.putExtra("productKey", key);
                        intent.putExtra("product", productJson);

                        OtherProductsActivity.this.startActivity(intent);
                        G.appInForeground = false;
                      }
                    });
              }

              this.productsContainer.addView(linearLayout);
            }
          }
        }
        // Shows the empty-state panel when no row was added. For example, this happens when every
        // isOtherProduct entry has an empty values array or, in the market build, when there is no
        // film entry.
        if (this.noProducts) {
          productsScroll.setVisibility(View.GONE);
          noProductLayout.setVisibility(View.VISIBLE);
          errorLayout.setVisibility(View.GONE);
          noInternetLayout.setVisibility(View.GONE);
        }
      } else if (!G.isOnline()) {
        productsScroll.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.VISIBLE);
        this.needInternetText.setText(getResources().getString(R.string.need_internet_access_other_products));

        this.retryInternetButton.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View view) {
                if (G.isOnline()) {
                  G.reloadData();
                  loadingLayout.setVisibility(View.VISIBLE);
                  noInternetLayout.setVisibility(View.GONE);
                  errorLayout.setVisibility(View.GONE);
                  G.handler.postDelayed(new Runnable()
                      {
                        @Override
                        public void run()
                        {
                          loadingLayout.setVisibility(View.GONE);
                          productsScroll.setVisibility(View.VISIBLE);
                          OtherProductsActivity.this.loadProducts();
                        }
                      }, 2000L);
                }
              }
            });
      } else {
        // Online but the product list is missing: show the connection error.
        productsScroll.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);

        // The error panel uses its own tryAgain button; as with the other retries, a tap while
        // offline does nothing.
        this.tryAgainButton.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View view) {
                if (G.isOnline()) {
                  G.reloadData();
                  loadingLayout.setVisibility(View.VISIBLE);
                  noInternetLayout.setVisibility(View.GONE);
                  errorLayout.setVisibility(View.GONE);
                  G.handler.postDelayed(new Runnable()
                      {
                        @Override
                        public void run()
                        {
                          loadingLayout.setVisibility(View.GONE);
                          productsScroll.setVisibility(View.VISIBLE);
                          OtherProductsActivity.this.loadProducts();
                        }
                      }, 2000L);
                }
              }
            });
      }
    } catch (JSONException e) {
      e.printStackTrace();
      ErrorLogger.logException("", "other products exception: ", e, G.logEnabled);
    }
  }
}
