/*
 * Seeds the "report_list" entry of the "sms" preferences with saved purchase results, then sets up
 * DashboardActivity, which acts on that list during setup. Each list entry holds a result's JSON
 * text as a string under "jsonObject", next to its "purchaseKind" and "tableName". The first test
 * walks the dialog the dashboard shows to the pin row, then follows its click through the
 * permission explanation to PermissionsResultActivity. The second test reads back the rows written
 * to the SQLite "topup" table through G.database.
 */
package app.charge.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.StubServerRule;
import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.irancell_charge.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PurchaseResultActivityTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void thePinRowDialsItsChargeCodeOnlyAfterTheCallPermission() throws Exception {
        // The single product's "details" array holds one pin and serial; the pin "1234" is what
        // the pin row shows inside the dial code asserted below.
        JSONObject result = new JSONObject().put("status", "Success").put("date", "1403/01/01").put("refId", "R-1")
                .put("products", new JSONObject().put("price", "10000").put("type", "CC-MCI").put("count", "1")
                        .put("name", "شارژ همراه اول")
                        .put("details", new JSONArray().put(new JSONObject().put("pin", "1234").put("serial", "S1"))));
        // commit writes synchronously, unlike apply, so the dashboard built next already sees the
        // list.
        G.context.getSharedPreferences("sms", Context.MODE_PRIVATE).edit().putString("report_list", new JSONArray()
                .put(new JSONObject().put("jsonObject", result.toString()).put("purchaseKind", "Pin-Offline").put("tableName", "pin"))
                .toString()).commit();
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // The latest dialog is the one the dashboard opened for the stored result, and its
        // layDialogItems holds the key/value rows.
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.layDialogItems);
        ViewGroup pinRow = null;
        // Rows are matched by their key text against the localized pin string; with no break the
        // last match wins, and with no match pinRow stays null.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.txtRowKey)).getText().toString().equals(G.resources.getString(R.string.pin))) {
                pinRow = (ViewGroup) rows.getChildAt(i);
            }
        }
        assertEquals("*140*#1234#", ((TextView) pinRow.findViewById(R.id.txtRowValue)).getText().toString());
        // The row's first child takes the click, and it opens an explanation dialog first rather
        // than starting anything.
        pinRow.getChildAt(0).performClick();
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertEquals(G.resources.getString(R.string.call_permission_description),
                ((TextView) explanation.findViewById(R.id.txtDialogMessage)).getText().toString());
        // The next activity starts only after btnUnderstand, carrying the same code in the
        // "operator" extra.
        explanation.findViewById(R.id.btnUnderstand).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionsResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("*140*#1234#", next.getStringExtra("operator"));
    }

    @Test
    public void legacyRowsKeepOnlyTheirOwnPurchaseAndStatus() throws Exception {
        JSONObject paid = new JSONObject().put("status", "Success").put("date", "1403/01/01").put("refId", "R-1")
                .put("products", new JSONObject().put("price", "10000").put("type", "CC-MCI")
                        .put("details", new JSONObject().put("cellphone", "09121234567")));
        JSONObject failed = new JSONObject().put("status", "Error").put("errorMessage", "خطا");
        G.context.getSharedPreferences("sms", Context.MODE_PRIVATE).edit().putString("report_list", new JSONArray()
                .put(new JSONObject().put("jsonObject", paid.toString()).put("purchaseKind", "TopUp-Offline").put("tableName", "topup"))
                .put(new JSONObject().put("jsonObject", failed.toString()).put("purchaseKind", "TopUp-Offline").put("tableName", "topup"))
                .toString()).commit();
        // Below SDK 29 the rows also go to the legacy table.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // The finally block sets SDK_INT to 35 even if setup throws, so the lowered value does not
        // outlive this build.
        try {
            Robolectric.buildActivity(DashboardActivity.class).setup();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Ordering by id expects the rows in report-list order, paid entry first; the failed entry
        // has no refId, so its tran_id reads back as SQL NULL.
        Cursor rows = G.database.rawQuery("SELECT status, tran_id FROM topup ORDER BY id", null);
        rows.moveToFirst();
        assertEquals("Success", rows.getString(0));
        assertEquals("R-1", rows.getString(1));
        rows.moveToNext();
        assertEquals("Error", rows.getString(0));
        assertNull(rows.getString(1));
        rows.close();
    }
}
