/*
 * Exercises BillActivity against the stub server: the choice between bill and car-fine mode, id
 * checks as typed, barcode scanning, the config-driven car-fine inquiry, the mobile bill inquiry
 * and a paid purchase. Each test stores the phone, clears the ids that G keeps, and then opens the
 * screen directly with an intent or through its dashboard tile. The mode is read from the title in
 * the static PurchaseResultActivity.logoText, and config writes the JSON the screen reads from
 * "share_preferences" before the screen is opened.
 */
package com.brineno.app.charge.activity;

import static com.brineno.app.charge.activity.TopUpActivityTest.buy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.StubServerRule;
import com.irancell_charge.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.charge.result.PurchaseResultActivity;
import stubs.OrderEndpoints;

@RunWith(RobolectricTestRunner.class)
public class BillActivityTest {

    /** The mobile bill of 09121111111 in stubs/data/bills.json: 1,250,000 rials. */
    static final String BILL_ID = "912111111153", PAYMENT_ID = "125030162";

    @Rule
    public StubServerRule stub = new StubServerRule();

    BillActivity activity;

    @Before
    public void storePhone() {
        G.preferences.edit().putString("phone", "09121111111").commit();
        // Ids of an earlier bill stay in G for the process, as the dashboard's reset says.
        G.billId = G.paymentId = "";
    }

    BillActivity open(Intent intent) {
        // Keeping the activity in the field lets text and type act on the screen opened last.
        return activity = TopUpActivityTest.open(BillActivity.class, intent);
    }

    /** The bill screen as its dashboard tile opens it. */
    void fromTile() {
        // Clicking layout4 makes the dashboard start the next screen, which is then built from
        // DashboardActivityTest.next().
        DashboardActivityTest.open(new Intent()).findViewById(R.id.layout4).performClick();
        open(DashboardActivityTest.next());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The tests assert right after setText, with no click, so the screen checks the ids as they
     * are typed.
     */
    void type(String billId, String paymentId) {
        ((EditText) activity.findViewById(R.id.editBillID)).setText(billId);
        ((EditText) activity.findViewById(R.id.editPaymentID)).setText(paymentId);
    }

    static void config(String json) {
        G.context.getSharedPreferences("share_preferences", Context.MODE_PRIVATE).edit().putString("data", json).commit();
    }

    String title() {
        // logoText is static, so it shows the title of whichever screen set it last; this lets the
        // WebView test read its page title here too.
        return PurchaseResultActivity.logoText.getText().toString();
    }

    @Test
    public void opensInCarFineModeFromItsExtra() {
        // The extra's value is the localized car_fine string.
        open(new Intent().putExtra("activity_name", G.resources.getString(R.string.car_fine)));
        assertEquals(activity.getString(R.string.pay_car_fine), title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutRaahvar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnInquiry).getVisibility());
        assertEquals(activity.getString(R.string.car_fine_inquiry), text(R.id.txtInquiry));
    }

    @Test
    public void opensInBillModeFromAPushWithoutActivityName() {
        // An intent with other extras and no activity_name opens in bill mode.
        open(new Intent().putExtra("title", "news"));
        assertEquals(activity.getString(R.string.pay_bill), title());
    }

    @Test
    public void disabledAppShowsItsMessage() {
        // With "disable" set in "disable_preferences", the screen shows a dialog as soon as it
        // opens.
        G.context.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("disable", true).putString("error_message", "غیرفعال").commit();
        open(new Intent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void validIdsShowTheBillTypeAndAmount() {
        open(new Intent());
        type(BILL_ID, PAYMENT_ID);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutInformation).getVisibility());
        assertEquals("125,000", text(R.id.billAmount));
        assertEquals(activity.getString(R.string.pay_bill), title());
    }

    @Test
    public void mistypedIdsAreFlagged() {
        open(new Intent());
        // The payment id differs from the valid one only in its last digit, 1 instead of 2, and
        // that hides the bill information; a bill id with a letter gets the not_valid_number
        // toast.
        type(BILL_ID, "125030161");
        assertEquals(View.GONE, activity.findViewById(R.id.layoutInformation).getVisibility());
        type("91a2", PAYMENT_ID);
        assertEquals(activity.getString(R.string.not_valid_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedBarcodeFillsBothIds() {
        open(new Intent());
        activity.findViewById(R.id.ButtonScann).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scan text has 26 characters: a leading 0, the 12-digit bill id, four zeros and the
        // 9-digit payment id; the fields get the two ids without that padding.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "0" + BILL_ID + "0000" + PAYMENT_ID));
        assertEquals(BILL_ID, text(R.id.editBillID));
        assertEquals(PAYMENT_ID, text(R.id.editPaymentID));
        // The alphabet also has 26 characters, the same length as the valid scan, yet it is
        // refused and the bill id stays as before.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ABCDEFGHIJKLMNOPQRSTUVWXYZ"));
        assertEquals(activity.getString(R.string.not_valid_number), ShadowToast.getTextOfLatestToast());
        assertEquals(BILL_ID, text(R.id.editBillID));
    }

    @Test
    public void carFineModeAndBackToBillThenClose() {
        fromTile();
        type(BILL_ID, PAYMENT_ID);
        // btnPayDortaRo switches the open bill screen to car-fine mode.
        activity.findViewById(R.id.btnPayDortaRo).performClick();
        assertEquals(activity.getString(R.string.pay_car_fine), title());
        // The cleared ids of the bill are not ordered.
        TopUpActivityTest.paymentView(activity.findViewById(R.id.layoutMain)).getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.please_fill_all_blanks), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutRaahvar).getVisibility());
        // In car-fine mode, back returns to bill mode, and only the second back finishes the
        // screen.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.pay_bill), title());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disabledRahvarInquiryHidesTheCarFineInquiry() {
        // A "disable" type for rahvarInquiry hides the inquiry button once car-fine mode is
        // chosen.
        config("{\"rahvarInquiry\":{\"type\":\"disable\"}}");
        open(new Intent());
        activity.findViewById(R.id.btnPayDortaRo).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.btnInquiry).getVisibility());
    }

    @Test
    public void mobileBillInquiryFillsTheIds() {
        open(new Intent());
        activity.findViewById(R.id.btnInquiry).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtPhone)).setText("09120000000");
        dialog.findViewById(R.id.btnInquiry).performClick();
        // The latest toast stays null until one is shown, so this waits for the server's answer
        // about a number with no bill.
        StubServerRule.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("قبضی برای این شماره نیست", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.edtPhone)).setText("09121111111");
        dialog.findViewById(R.id.btnInquiry).performClick();
        // A number that has a bill closes the dialog and fills the bill id and amount from the
        // answer.
        StubServerRule.waitFor(() -> !dialog.isShowing());
        assertEquals(BILL_ID, text(R.id.editBillID));
        assertEquals("125,000", text(R.id.billAmount));
    }

    @Test
    public void dynamicRahvarInquiryOpensTheWebPage() {
        // With type "dynamic", the inquiry button opens WebViewActivity on the configured url.
        config("{\"rahvarInquiry\":{\"type\":\"dynamic\",\"url\":\"https://portal.example/fines\"}}");
        open(new Intent().putExtra("activity_name", G.resources.getString(R.string.car_fine)));
        activity.findViewById(R.id.btnInquiry).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());

        WebViewActivity page = TopUpActivityTest.open(WebViewActivity.class, web);
        assertEquals(page.getString(R.string.car_fine_inquiry), title());
        assertEquals("https://portal.example/fines", shadowOf((WebView) page.findViewById(R.id.wbvUrl)).getLastLoadedUrl());
    }

    @Test
    public void simHelpOpensADialog() {
        open(new Intent());
        activity.findViewById(R.id.imgInformation).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "fa")
    public void billIsRefusedUntilPaidWithItsAmount() throws Exception {
        fromTile();
        type(BILL_ID, PAYMENT_ID);
        // Under the "fa" qualifier, the amount uses Persian digits and the Arabic thousands
        // separator, unlike "125,000" in the other tests.
        assertEquals("۱۲۵٬۰۰۰", text(R.id.billAmount));
        // buy returns an intent with a status: the unpaid order gives Error, and after the stub
        // marks the last order paid, a second buy gives Success.
        assertEquals("Error", buy(activity).getStringExtra("status"));
        OrderEndpoints.markLastOrderPaid(stub.server);
        assertEquals("Success", buy(activity).getStringExtra("status"));
        List<JSONObject> orders = stub.server.table("orders");
        // The last row of the stub's orders table is the order just made, and it records the price
        // 125000 and this payment id.
        JSONObject order = orders.get(orders.size() - 1);
        assertEquals("125000", order.getString("price"));
        assertEquals(PAYMENT_ID, order.getString("paymentId"));
    }
}
