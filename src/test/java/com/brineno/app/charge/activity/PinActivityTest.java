/*
 * Robolectric tests of PinActivity's PIN purchase against the local stub server held by
 * StubServerRule. Online, the buy goes through TopUpActivityTest's helpers. The first attempt is
 * refused until OrderEndpoints marks the order paid, and the paid result is then passed through
 * DialogActivity and checked in the ListActivity report. Offline, the buy leads to
 * PermissionsResultActivity, which dials the order once call and SMS are granted. The phone stored
 * in preferences before each test is the one that appears in the dialled order.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.StubServerRule;
import com.irancell_charge.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.OrderEndpoints;

@RunWith(RobolectricTestRunner.class)
public class PinActivityTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void storePhone() {
        // commit writes the value synchronously, unlike apply, so it is in place before the
        // activity reads it.
        G.preferences.edit().putString("phone", "09121234567").commit();
    }

    @Test
    public void chosenPinIsBoughtOncePaid() throws Exception {
        PinActivity activity = TopUpActivityTest.open(PinActivity.class, new Intent());
        activity.findViewById(R.id.ButtonMTN).performClick();
        ((SeekBar) activity.findViewById(R.id.SeekBar)).setProgress(2);
        assertEquals("Error", TopUpActivityTest.buy(activity).getStringExtra("status"));
        // The first attempt makes an order that stays unpaid, so it returns status "Error".
        // Marking that last order paid lets the same buy succeed.
        OrderEndpoints.markLastOrderPaid(stub.server);

        Intent paid = TopUpActivityTest.buy(activity);
        assertEquals("Pin-Online", paid.getStringExtra("purchase_kind"));
        JSONObject products = new JSONObject(paid.getStringExtra("json")).getJSONObject("products");
        // With MTN chosen, progress 2 gives the 50000 amount in the product type, the same amount
        // the next test reads back for MCI.
        assertEquals("CC-MTN-50000", products.getString("type"));
        String pin = products.getJSONArray("details").getJSONObject(0).getString("pin");
        // The PIN returned by the server is expected to be 16 characters long.
        assertEquals(16, pin.length());

        // Below SDK 29 the PIN is kept in the legacy table, and its report shows each value in its place.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // DialogActivity receives the paid result and is expected to store it, so the report
            // built next finds the row.
            Robolectric.buildActivity(DialogActivity.class, paid).setup();
            ListActivity report = Robolectric.buildActivity(ListActivity.class, ListActivityTest.fromMenu(0)).setup().get();
            View row = ((LinearLayout) report.findViewById(R.id.layoutMain)).getChildAt(0);
            assertEquals(pin, ((TextView) row.findViewById(R.id.txtName)).getText().toString());
            assertEquals(new JSONObject(paid.getStringExtra("json")).getString("date"), ((TextView) row.findViewById(R.id.txtDate)).getText().toString());
            assertEquals(G.formatPrice("50000"), ((TextView) row.findViewById(R.id.txtPrice)).getText().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void eachOperatorKeepsItsOwnAmount() {
        PinActivity activity = TopUpActivityTest.open(PinActivity.class, new Intent());
        SeekBar seekBar = activity.findViewById(R.id.SeekBar);
        // Progress 2 is set on the operator selected at start. Switching to RTL and back must
        // restore that operator's own position and amount.
        seekBar.setProgress(2);
        activity.findViewById(R.id.ButtonRTL).performClick();
        activity.findViewById(R.id.ButtonMCI).performClick();
        assertEquals(2, seekBar.getProgress());
        assertEquals("50000", ((TextView) activity.findViewById(R.id.txtAmount)).getText().toString());
    }

    @Test
    public void offlinePurchaseDialsTheOrderAfterThePermissions() {
        ConnectivityManager connectivity = (ConnectivityManager) G.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen take its offline path.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PinActivity activity = TopUpActivityTest.open(PinActivity.class, new Intent());
        Intent permissions = TopUpActivityTest.buy(activity);
        // Offline, the buy does not reach the server; it returns the intent for
        // PermissionsResultActivity with service "pin".
        assertEquals("pin", permissions.getStringExtra("service"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS);
        PermissionsResultActivity request = Robolectric.buildActivity(PermissionsResultActivity.class, permissions).setup().get();
        request.onRequestPermissionsResult(103, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled order carries MCI (the operator selected at start), the phone stored in
        // setup, and 10000 for the untouched seek bar, with the hash encoded as %23.
        assertEquals("tel:*000*3*MCI*09121234567*10000%23", call.getDataString());
    }

    @Test
    public void logoCloses() {
        PinActivity activity = TopUpActivityTest.open(PinActivity.class, new Intent());
        activity.findViewById(R.id.actionbarLogo).performClick();
        assertTrue(activity.isFinishing());
    }
}
