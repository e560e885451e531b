/*
 * Robolectric tests for TopUpActivity drive its purchase flow against the server of
 * StubServerRule. They also check the parts of the form: operator detection by number prefix,
 * ported numbers, the amazing-charge option, per-operator amounts and amount formatting. Number
 * validation, WiMax mode, the disabled-app dialog, the SIM help dialog and contact picking are
 * covered too. buy clicks the PaymentView's first child and waits for the next activity started
 * anywhere in the application, whose extras carry the server's answer, and lastOrder reads what
 * the server recorded. storePhone runs before every test, so each screen opens with a stored 0935
 * number unless a test changes it first.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.room.Room;

import com.brineno.app.charge.G;
import com.brineno.app.charge.StubServerRule;
import com.brineno.app.charge.roomHelper.ChrDatabase;
import com.irancell_charge.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.purchase.TopupPurchase;
import payment.PaymentView;
import stubs.OrderEndpoints;

@RunWith(RobolectricTestRunner.class)
public class TopUpActivityTest {

    /**
     * stub.server keeps the "orders" table that lastOrder and the order count checks read.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void storePhone() {
        // Tests that need another number or none rewrite this key before opening the screen.
        G.preferences.edit().putString("phone", "09351234567").commit();
    }

    /**
     * setup() brings the activity to resumed, so text watchers and the initial fields are in place
     * before a test touches views.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the buy button and returns the screen the answer opens (DialogActivity). */
    static Intent buy(Activity activity) {
        // The PaymentView is expected to be the last child of layoutMain, with the buy button as
        // its child 0.
        LinearLayout main = activity.findViewById(R.id.layoutMain);
        PaymentView paymentView = (PaymentView) main.getChildAt(main.getChildCount() - 1);
        paymentView.getChildAt(0).performClick();
        // A one-element array lets the lambda hand back the intent it found, since a lambda can
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        // The application's shadow collects activities started from any context, and each poll
        // removes the intent it reads.
        StubServerRule.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Depth-first search for the first PaymentView, used on the receipt dialog's views, which have
     * no known id.
     */
    static PaymentView paymentView(View view) {
        if (view instanceof PaymentView) {
            return (PaymentView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PaymentView found = paymentView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The newest order is the last row; an empty table makes get throw.
     */
    JSONObject lastOrder() {
        List<JSONObject> orders = stub.server.table("orders");
        return orders.get(orders.size() - 1);
    }

    @Test
    public void buyingIsRefusedUntilPaidThenShownAndStored() throws Exception {
        TopUpActivity activity = open(TopUpActivity.class, new Intent());
        // The server keeps the first order unpaid, so the answer comes back with status "Error".
        Intent unpaid = buy(activity);
        assertEquals("Error", unpaid.getStringExtra("status"));
        assertTrue(unpaid.getStringExtra("error_message").contains("پرداخت نشده"));

        // After the order is marked paid, the same screen buys again and gets "Success".
        OrderEndpoints.markLastOrderPaid(stub.server);
        Intent paid = buy(activity);
        assertEquals("Success", paid.getStringExtra("status"));
        assertEquals("TopUp-Online", paid.getStringExtra("purchase_kind"));
        JSONObject products = new JSONObject(paid.getStringExtra("json")).getJSONObject("products");
        assertEquals("TopUp-MTN", products.getString("type"));
        assertEquals("09351234567", products.getJSONObject("details").getString("cellphone"));

        // Opening DialogActivity with the success intent shows the receipt dialog; its
        // PaymentView's first child goes back to TopUpActivity.
        Robolectric.buildActivity(DialogActivity.class, paid).setup();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        paymentView(dialog).getChildAt(0).performClick();
        assertEquals(TopUpActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Room refuses queries on the main thread unless allowMainThreadQueries is set, and the
        // test reads on that thread.
        List<TopupPurchase> rows = Room.databaseBuilder(G.context, ChrDatabase.class, "databases")
                .allowMainThreadQueries().build().topupDao().getAll();
        // Only one purchase is stored in this test, so row 0 must carry the server's refId.
        assertEquals(lastOrder().getString("refId"), rows.get(0).refId);
    }

    @Test
    public void operatorFollowsThePrefixWhileTyping() {
        TopUpActivity activity = open(TopUpActivity.class, new Intent());
        EditText phone = activity.findViewById(R.id.editPhone);
        SeekBar seekBar = activity.findViewById(R.id.SeekBar);
        View amazing = activity.findViewById(R.id.layoutAmazingCharge);

        // A number starting 092 gives a seek bar of three steps (0 to 2) and shows the
        // amazing-charge row, and switching to 0912 hides it again.
        phone.setText("0921234567");
        assertEquals(2, seekBar.getMax());
        assertEquals(View.VISIBLE, amazing.getVisibility());
        phone.setText("0912345678");
        assertEquals(View.GONE, amazing.getVisibility());
    }

    @Test
    public void portedNumberIsBoughtForTheChosenOperator() throws Exception {
        // The ported operator is stored before opening, so the spinner shows and the order goes to
        // "RTL" although the number starts with 0935.
        G.preferences.edit().putString("tarabord_operator", "RTL").commit();
        TopUpActivity activity = open(TopUpActivity.class, new Intent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chrOperatorSpinner).getVisibility());

        buy(activity);
        assertEquals("RTL", lastOrder().getString("operator"));
        assertEquals("09351234567", lastOrder().getString("cellphone"));
    }

    @Test
    public void amazingChargeIsDroppedWhenUntickedOnAScreenOpenedByAPush() throws Exception {
        // The "title" extra is what makes this screen count as opened by a push.
        TopUpActivity activity = open(TopUpActivity.class, new Intent().putExtra("title", "news"));
        View amazing = activity.findViewById(R.id.AmazingCharge);

        // With the option ticked the order's operator is "MTN!", and unticking it sends plain
        // "MTN".
        amazing.performClick();
        buy(activity);
        assertEquals("MTN!", lastOrder().getString("operator"));
        amazing.performClick();
        buy(activity);
        assertEquals("MTN", lastOrder().getString("operator"));
    }

    @Test
    public void eachOperatorKeepsItsOwnAmount() {
        TopUpActivity activity = open(TopUpActivity.class, new Intent());
        EditText phone = activity.findViewById(R.id.editPhone);
        SeekBar seekBar = activity.findViewById(R.id.SeekBar);

        // Progress 3 is set for the 0935 operator; going to a 092 number and back must restore 3,
        // shown as "100,000".
        seekBar.setProgress(3);
        phone.setText("0921234567");
        phone.setText("0935123456");
        assertEquals(3, seekBar.getProgress());
        assertEquals("100,000", ((EditText) activity.findViewById(R.id.editAmount)).getText().toString());
    }

    @Test
    public void amountFieldBearsAnEmptyAmountListAndADeletedLastDigit() throws Exception {
        // The bundled config is copied with RTL's amountList emptied and stored under "data" in
        // "share_preferences" before the screen opens, so the screen reads the edited version.
        JSONObject config = new JSONObject(G.readAsset("assumptions/applicationInitializeDataNew.json"));
        config.getJSONObject("operatorsChargeRange").getJSONObject("topUp").getJSONObject("RTL").put("amountList", new JSONArray());
        G.context.getSharedPreferences("share_preferences", Context.MODE_PRIVATE).edit().putString("data", config.toString()).commit();
        TopUpActivity activity = open(TopUpActivity.class, new Intent());
        EditText amount = activity.findViewById(R.id.editAmount);
        // Typing "1000000", putting the cursor at the end and deleting the last digit leaves
        // 100000, which is shown grouped as "100,000".
        amount.setText("1000000");
        amount.setSelection(amount.length());
        amount.getText().delete(amount.length() - 1, amount.length());
        assertEquals("100,000", amount.getText().toString());

        ((EditText) activity.findViewById(R.id.editPhone)).setText("0921234567");
        // With the edited config in place, switching to a 092 number must leave the field blank
        // rather than throw.
        assertEquals("", amount.getText().toString());
    }

    @Test
    public void shortNumberIsRefused() {
        TopUpActivity activity = open(TopUpActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.editPhone)).setText("0935");
        // The order count is taken before the click, so a refusal shows as no new row.
        int orders = stub.server.table("orders").size();

        LinearLayout main = activity.findViewById(R.id.layoutMain);
        ((PaymentView) main.getChildAt(main.getChildCount() - 1)).getChildAt(0).performClick();
        // "0935" is too short, so the toast comes at once and no order reaches the server.
        assertEquals(activity.getString(R.string.not_valid_phone), ShadowToast.getTextOfLatestToast());
        assertEquals(orders, stub.server.table("orders").size());
    }

    @Test
    public void wiMaxFixesTheOperatorAndTheNumberPrefix() {
        // The stored 0912 number is not used: WiMax mode fills "094" and hides both the operator
        // spinner and the amazing-charge row.
        G.preferences.edit().putString("phone", "09121234567").commit();
        TopUpActivity activity = open(TopUpActivity.class, new Intent().putExtra("activityName", "WiMax"));

        assertEquals("094", ((EditText) activity.findViewById(R.id.editPhone)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.chrOperatorSpinner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAmazingCharge).getVisibility());
    }

    @Test
    public void disabledAppShowsItsMessageEvenWithoutAStoredPhone() {
        // The phone is removed to show that the disabled dialog, driven by "disable" and
        // "error_message" in "disable_preferences", still appears without it.
        G.preferences.edit().remove("phone").commit();
        G.context.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("disable", true).putString("error_message", "غیرفعال").commit();
        open(TopUpActivity.class, new Intent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void simHelpOpensADialog() {
        TopUpActivity activity = open(TopUpActivity.class, new Intent());
        activity.findViewById(R.id.imgInformation).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The phone rows of the contacts app: one number. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true marks the provider as ready for queries.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns the same single row whatever the uri, selection or order. Because the row holds
         * one value, the projection must name exactly one column, or addRow throws.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"+98 912 000 1111"});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes do nothing: insert returns no uri and delete and update report 0 rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedContactFillsTheNumberAndLogoCloses() {
        // Registers Contacts under the contacts authority, so the activity's query on the returned
        // uri reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        TopUpActivity activity = open(TopUpActivity.class, new Intent());
        // Calls onActivityResult with request code 1 as if the picker had returned. "+98 912 000
        // 1111" must end as "09120001111", with the spaces dropped and +98 replaced by 0.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
        assertEquals("09120001111", ((EditText) activity.findViewById(R.id.editPhone)).getText().toString());

        activity.findViewById(R.id.actionbarLogo).performClick();
        assertTrue(activity.isFinishing());
    }
}
