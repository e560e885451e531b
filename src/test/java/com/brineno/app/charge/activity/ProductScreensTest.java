/*
 * Robolectric tests of the product screens against the stub server of StubServerRule. They cover
 * the other-products list, the ProductActivity tiles for one product, and ProductDetailsActivity
 * with its paid, free and offline paths. Data moves between these screens only as intent extras,
 * with the package list carried as JSON text in "value". Paid orders are refused until
 * OrderEndpoints marks the last one paid, and offline orders go through PermissionsResultActivity
 * before a call is started. Background work is awaited either with StubServerRule.waitFor or by
 * idling the main looper for two seconds.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.StubServerRule;
import com.irancell_charge.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import payment.PaymentView;
import stubs.OrderEndpoints;

@RunWith(RobolectricTestRunner.class)
public class ProductScreensTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Each call removes and returns the oldest started intent not yet read, or null when none is
     * waiting, so repeated calls step through the intents in order.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Builds the extras of ProductDetailsActivity for the antivirus product. The values argument
     * is JSON array text of packages, each with an id, a name and a price.
     */
    static Intent details(String values) {
        return new Intent().putExtra("name", "آنتی ویروس").putExtra("productKey", "antivirus")
                .putExtra("productKind", "آزمایشی").putExtra("value", values);
    }

    @Test
    public void otherProductsOpenTheProductTilesAndTheFilmScreen() {
        OtherProductsActivity other = Robolectric.buildActivity(OtherProductsActivity.class).setup().get();
        LinearLayout rows = other.findViewById(R.id.layRoot);
        // Two rows are expected: the antivirus product first, and the entry that opens
        // MovieActivity second.
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.rlProduct).performClick();
        Intent product = nextStarted();
        assertEquals("antivirus", product.getStringExtra("productKey"));
        rows.getChildAt(1).findViewById(R.id.rlProduct).performClick();
        assertEquals(MovieActivity.class.getName(), nextStarted().getComponent().getClassName());

        ProductActivity tiles = Robolectric.buildActivity(ProductActivity.class, product).setup().get();
        LinearLayout tileRows = tiles.findViewById(R.id.layProducts);
        assertEquals(1, tileRows.getChildCount());
        // The single tile row is tapped on its second half, which is expected to open the kind
        // whose packages include AN-Avast-1U-Free.
        tileRows.getChildAt(0).findViewById(R.id.laySecond).performClick();
        Intent details = nextStarted();
        // The product name and the kind are joined with a space into productKind.
        assertEquals("آنتی ویروس آزمایشی", details.getStringExtra("productKind"));
        assertTrue(details.getStringExtra("value").contains("AN-Avast-1U-Free"));
    }

    @Test
    public void leavingDuringTheRetryWaitLoadsNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) G.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no network during setup the screen shows its retry state. The network is put back
        // before the tap so the retry could succeed if it ran.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<OtherProductsActivity> controller = Robolectric.buildActivity(OtherProductsActivity.class).setup();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        controller.get().findViewById(R.id.btnTryAgain).performClick();
        // The activity is destroyed before the two-second idle lets the delayed load run, so an
        // empty list shows the load was dropped when the screen went away.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0, ((LinearLayout) controller.get().findViewById(R.id.layRoot)).getChildCount());
    }

    @Test
    public void aBrokenProductExtraIsRetriedFromTheReloadedCatalogue() {
        // An empty product extra cannot be parsed, so the screen is expected to show its
        // connection error and then reload the catalogue itself.
        Intent intent = new Intent().putExtra("name", "آنتی ویروس").putExtra("productKey", "antivirus").putExtra("product", "");
        ProductActivity tiles = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, tiles.findViewById(R.id.layoutConnectionError).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, ((LinearLayout) tiles.findViewById(R.id.layProducts)).getChildCount());
        assertEquals(View.GONE, tiles.findViewById(R.id.layoutConnectionError).getVisibility());
    }

    @Test
    public void aPaidPackageShowsItsPriceAndTheBuyBlock() throws Exception {
        // Index 1 of the product list, then the first entry beneath it, holds the antivirus
        // packages; the first package's price is 150000.
        JSONArray values = G.productList.getJSONObject(1).getJSONArray("values").getJSONObject(0).getJSONArray("values");
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class, details(values.toString())).setup().get();
        // formatPrice builds the expected text, so the test follows its grouping rather than a
        // fixed string.
        assertEquals(G.formatPrice("150000"), ((TextView) activity.findViewById(R.id.txtAmount)).getText().toString());
        LinearLayout main = activity.findViewById(R.id.layoutMain);
        assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof PaymentView);
    }

    @Test
    public void theChosenPackageIsOrderedAndRefusedUntilPaid() throws Exception {
        JSONArray values = G.productList.getJSONObject(1).getJSONArray("values").getJSONObject(0).getJSONArray("values");
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class, details(values.toString())).setup().get();
        ((ViewGroup) activity.findViewById(R.id.chrSpinner)).getChildAt(0).performClick();
        // The spinner's choices appear in a popup window; index 1 of its first child is the second
        // package, shown as 350,000.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(1).performClick();
        assertEquals("350,000", ((TextView) activity.findViewById(R.id.txtAmount)).getText().toString());

        LinearLayout main = activity.findViewById(R.id.layoutMain);
        // The buy button is the first child of the PaymentView added last to the layout.
        View buy = ((PaymentView) main.getChildAt(main.getChildCount() - 1)).getChildAt(0);
        buy.performClick();
        // A one-element array holds the result because the lambda passed to waitFor cannot assign
        // a local variable.
        Intent[] result = new Intent[1];
        StubServerRule.waitFor(() -> (result[0] = nextStarted()) != null);
        assertEquals("Error", result[0].getStringExtra("status"));
        List<JSONObject> orders = stub.server.table("orders");
        // The stored order carries the chosen package id and the plain price, without the grouping
        // shown on screen.
        assertEquals("AN-Avast-3U-1Y", orders.get(orders.size() - 1).getString("productId"));
        assertEquals("350000", orders.get(orders.size() - 1).getString("price"));

        // Only after the stub marks the order paid does a second tap on the same button return
        // Success.
        OrderEndpoints.markLastOrderPaid(stub.server);
        buy.performClick();
        StubServerRule.waitFor(() -> (result[0] = nextStarted()) != null);
        assertEquals("Success", result[0].getStringExtra("status"));
        // The antivirus is stored in its own table, which the antivirus report lists.
        assertEquals("antivirus", result[0].getStringExtra("table_name"));
        Robolectric.buildActivity(DialogActivity.class, result[0]).setup();
        // Menu 1 of the reports lists the antivirus table, which now holds one row.
        ListActivity report = Robolectric.buildActivity(ListActivity.class, ListActivityTest.fromMenu(1)).setup().get();
        assertEquals(1, ((LinearLayout) report.findViewById(R.id.layoutMain)).getChildCount());
    }

    @Test
    public void anOfflineProductIsDialledWithItsIdAfterThePermissions() throws Exception {
        shadowOf((ConnectivityManager) G.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        JSONArray values = G.productList.getJSONObject(1).getJSONArray("values").getJSONObject(0).getJSONArray("values");
        Intent permissions = TopUpActivityTest.buy(Robolectric.buildActivity(ProductDetailsActivity.class, details(values.toString())).setup().get());
        String[] asked = {Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // new int[2] is all zeros, which equals PERMISSION_GRANTED for both permissions.
        Robolectric.buildActivity(PermissionsResultActivity.class, permissions).setup().get().onRequestPermissionsResult(103, asked, new int[2]);
        // The order reads the id, an empty field, then the price 150000. The empty field sits
        // where PinActivityTest's order carries the phone.
        assertEquals("tel:*000*3*AN-Avast-1U-1Y**150000%23", nextStarted().getDataString());
    }

    @Test
    public void theFreeGetOpensTheDownloadLinkOfTheChosenProduct() {
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class,
                details("[{\"id\":\"AN-Avast-1U-Free\",\"name\":\"یک ماهه\",\"price\":\"0\"}]")).setup().get();
        LinearLayout main = activity.findViewById(R.id.layoutMain);
        // For a free package the last child is tapped itself, and the server is then expected to
        // answer with a download link.
        main.getChildAt(main.getChildCount() - 1).performClick();
        Intent[] view = new Intent[1];
        StubServerRule.waitFor(() -> (view[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // Only the end of the link is checked: the files path, "product-", the package id and
        // ".apk".
        assertTrue(view[0].getDataString().endsWith("/files/product-AN-Avast-1U-Free.apk"));
    }

    @Test
    public void aPaidProductOfferedAsFreeIsRefusedWithTheServersMessage() {
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class,
                details("[{\"id\":\"AN-Avast-1U-1Y\",\"name\":\"یک کاربر\",\"price\":\"0\"}]")).setup().get();
        LinearLayout main = activity.findViewById(R.id.layoutMain);
        main.getChildAt(main.getChildCount() - 1).performClick();
        // The refusal arrives from the server asynchronously, so the test waits for a toast before
        // reading it; nothing may be started afterwards.
        StubServerRule.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("این محصول رایگان نیست", ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextStarted());
    }
}
