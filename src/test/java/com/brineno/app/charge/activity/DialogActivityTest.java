/*
 * Robolectric tests of DialogActivity fed with real server answers. Each case first posts an order
 * form to the stub server over HTTP, marks it paid with OrderEndpoints, and posts again. It then
 * starts DialogActivity with that JSON, a purchase kind and a table name as extras. Assertions
 * find dialog rows by their label text and read the stored row back through the Room DAOs. The
 * last case covers the error dialog and its closing.
 */
package com.brineno.app.charge.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.room.Room;

import com.brineno.app.charge.StubServerRule;
import com.brineno.app.charge.roomHelper.ChrDatabase;
import com.irancell_charge.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import stubs.OrderEndpoints;
import stubs.StubServer;

/** The purchase-result dialog of each kind, shown by DialogActivity as the purchase screens start it. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    static String post(StubServer s, String token, String form) throws Exception {
        // setDoOutput turns the request into a POST, and reading the input stream sends it. A
        // non-success status makes getInputStream throw, failing the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(s.url() + "/services/v3/EasyCharge/order").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.getOutputStream().write(form.getBytes(UTF_8));
        return new String(connection.getInputStream().readAllBytes(), UTF_8);
    }

    /** The stand-in's answer to an order placed, marked paid by this test, and placed again. */
    static String paidResult(StubServer s, String form) throws Exception {
        String token = s.issueToken("09121112233");
        post(s, token, form);
        OrderEndpoints.markLastOrderPaid(s);
        // Only the second answer, given once the order is paid, is returned; the first post's
        // answer is discarded.
        return post(s, token, form);
    }

    static ActivityController<DialogActivity> open(String tableName, String mode, String json) {
        // table_name decides which Room table the result is written to, as the DAO checks in each
        // test show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class)
                .putExtra("status", "Success").putExtra("json", json)
                .putExtra("purchase_kind", mode).putExtra("table_name", tableName);
        return Robolectric.buildActivity(DialogActivity.class, intent).setup();
    }

    /** The rows of the latest purchase dialog: label to row. */
    static Map<String, LinearLayout> rows() {
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.layDialogItems);
        Map<String, LinearLayout> rows = new HashMap<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) items.getChildAt(i);
            // Rows are keyed by label text, so if a label appeared twice only its last row would
            // be kept.
            rows.put(((TextView) row.findViewById(R.id.txtRowKey)).getText().toString(), row);
        }
        return rows;
    }

    static String value(LinearLayout row) {
        return ((TextView) row.findViewById(R.id.txtRowValue)).getText().toString();
    }

    static ChrDatabase db() {
        // A new handle on the app's database file named databases each call, with main-thread
        // queries allowed so the tests can read rows directly.
        return Room.databaseBuilder(RuntimeEnvironment.getApplication(), ChrDatabase.class, "databases").allowMainThreadQueries().build();
    }

    @Test
    public void topupIsShownAndStored() throws Exception {
        open("topup", "TopUp-Online", paidResult(stub.server, "kind=topup&price=10000&operator=RTL!&cellphone=09121234567"));
        // A price of 10000 is shown with a thousands separator, as 10,000.
        assertEquals("10,000", value(rows().get("مبلغ")));
        assertEquals("09121234567", db().topupDao().getAll().get(0).cellphone);
        // The form's operator code RTL! is stored as the operator name this assertion expects.
        assertEquals("رایتل شورانگیز", db().topupDao().getAll().get(0).operator);
    }

    @Test
    public void pinIsCopiedAndDialledAfterThePermission() throws Exception {
        open("pin", "Pin-Online", paidResult(stub.server, "kind=pin&price=20000&operator=MCI&productId=CC-MCI-20000"));
        String pin = value(rows().get("رمز"));
        assertTrue(pin, pin.startsWith("*140*#"));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(pin, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The displayed and copied pin is *140*# + stored pin + #, so the table holds only the
        // bare code.
        assertEquals("*140*#" + db().pinDao().getAll().get(0).pin + "#", pin);
        Application app = RuntimeEnvironment.getApplication();
        // The first tap, without CALL_PHONE, shows an explanation dialog; btnUnderstand then
        // starts an activity carrying the pin in its operator extra. Once the permission is
        // granted, the same tap places ACTION_CALL with the pin as the URI's scheme-specific part.
        View dial = rows().get("رمز").getChildAt(0);
        dial.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUnderstand).performClick();
        assertEquals(pin, shadowOf(app).getNextStartedActivity().getStringExtra("operator"));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        dial.performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(pin, call.getData().getSchemeSpecificPart());
    }

    @Test
    public void billShowsItsTypeImage() throws Exception {
        open("bill", "Bill-Online", paidResult(stub.server, "kind=bill&price=50000&billId=1234567890&paymentId=50000123"));
        LinearLayout typeRow = rows().get("نوع قبض");
        assertTrue(((ViewGroup) typeRow.findViewById(R.id.layRowValue)).getChildAt(0) instanceof ImageView);
        assertEquals("1234567890", db().billDao().getAll().get(0).billId);
    }

    @Test
    public void otherKindsAreStoredInTheirTables() throws Exception {
        open("internet_package", "IN-Online", paidResult(stub.server, "kind=internet_package&price=30000&operator=MTN&cellphone=09351234567&packageId=P1"));
        assertEquals("09351234567", db().internetPackageDao().getAll().get(0).cellphone);
        // Antivirus and gift-card results come from pin orders. Only table_name routes them to
        // their own tables, where the productId is stored as type.
        open("antivirus", "Pin-Online", paidResult(stub.server, "kind=pin&price=40000&productId=AN-Avast-1U-Free"));
        assertEquals("AN-Avast-1U-Free", db().antivirusDao().getAll().get(0).type);
        open("giftcard", "Pin-Online", paidResult(stub.server, "kind=pin&price=60000&productId=GC-Shop-60"));
        assertEquals("GC-Shop-60", db().giftcardDao().getAll().get(0).type);
        // rows() reads the latest dialog, the gift-card one, which also shows a pin row.
        assertTrue(rows().containsKey("رمز"));
    }

    @Test
    public void errorIsShownAsTheErrorDialogAndClosingItEndsTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class)
                .putExtra("status", "Error").putExtra("error_message", "سفارش پرداخت نشده است");
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("سفارش پرداخت نشده است", ((TextView) dialog.findViewById(R.id.txtDialogMessage)).getText().toString());
        dialog.dismiss();
        // Dismissing alone does not finish the activity at once; running the looper delivers the
        // dismiss handling that does.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
