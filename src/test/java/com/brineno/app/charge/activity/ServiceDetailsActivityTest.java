/*
 * Robolectric tests of ServiceDetailsActivity on the mtn services from the config shipped with the
 * app, reached as a user would. setUp opens OperatorsServicesActivity, taps its first kind, and
 * builds the details screen from the intent that tap starts. Rows either dial their code at once,
 * open an input dialog whose fields fill placeholders in the code, open a purchase screen, or open
 * a nested dialog of more rows. Dialling goes straight to ACTION_CALL when CALL_PHONE is granted,
 * and otherwise to PermissionsResultActivity with the raw code as its operator extra.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.irancell_charge.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServiceDetailsActivityTest {

    // Titles of the shipped config's mtn services, as the screen matches them.
    private static final String GUIDE = "\u0631\u0627\u0647\u0646\u0645\u0627";
    private static final String BUY_PACKAGE = "\u062e\u0631\u06cc\u062f \u0628\u0633\u062a\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a";
    private static final String BUY_WIMAX = "\u062e\u0631\u06cc\u062f \u0634\u0627\u0631\u0698 \u0648\u0627\u06cc\u0645\u06a9\u0633";

    private ServiceDetailsActivity activity;

    /** Opens the mtn services from the shipped config, then their first kind's details. */
    @Before
    public void setUp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OperatorsServicesActivity.class).putExtra("operatorName", "mtn");
        OperatorsServicesActivity services = Robolectric.buildActivity(OperatorsServicesActivity.class, intent).setup().get();
        ((LinearLayout) services.findViewById(R.id.layProducts)).getChildAt(0).findViewById(R.id.layoutContent).performClick();
        // The started intent carries the title, operatorName and values the first row sent, so
        // this screen sees what a real tap would pass.
        activity = Robolectric.buildActivity(ServiceDetailsActivity.class, shadowOf(services).getNextStartedActivity()).setup().get();
    }

    private static void grantCall() {
        // Granted on the application shadow, so the screen's own permission check passes and it
        // dials without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    private static void tapRow(View root, String title) {
        // The row is taken to be the parent of the first view whose text matches; the lookup
        // throws when no view shows the title.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    private static View dialogRoot() {
        // The decor view is searched so that fields and buttons anywhere in the dialog window are
        // found.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void type(int label, String text) {
        ((EditText) dialogRoot().findViewWithTag(RuntimeEnvironment.getApplication().getString(label))).setText(text);
    }

    private static void confirm() {
        dialogRoot().findViewById(R.id.btnConfirm).performClick();
    }

    private Intent nextStarted() {
        // Intents are read from this activity's own shadow rather than the application's.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rowsComeWithTheGuideHeaderOnTopThatToggles() {
        LinearLayout list = activity.findViewById(R.id.layProducts);
        // Seven rows are expected, with the header and its guide first.
        assertEquals(7, list.getChildCount());
        assertEquals(GUIDE, ((TextView) list.getChildAt(0).findViewById(R.id.txtHeader)).getText().toString());
        View guide = list.getChildAt(0).findViewById(R.id.layoutGuide);

        // Tapping the header title shows its guide, and a second tap hides it again.
        list.getChildAt(0).findViewById(R.id.layoutTitle).performClick();
        assertEquals(View.VISIBLE, guide.getVisibility());
        list.getChildAt(0).findViewById(R.id.layoutTitle).performClick();
        assertEquals(View.GONE, guide.getVisibility());
    }

    @Test
    public void plainCodeIsDialledAtOnce() {
        grantCall();
        tapRow(activity.findViewById(R.id.layProducts), "استعلام اعتبار");

        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The row's code "*141*1#" is dialled with its hash encoded as %23.
        assertEquals("tel:*141*1%23", call.getDataString());
    }

    @Test
    public void withoutCallPermissionTheCodeGoesToThePermissionScreen() {
        tapRow(activity.findViewById(R.id.layProducts), "استعلام اعتبار");
        // Without the permission an explanatory dialog appears first, and its button leads on to
        // the permission screen.
        dialogRoot().findViewById(R.id.btnUnderstand).performClick();

        Intent next = nextStarted();
        assertEquals(PermissionsResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("operatorsServices", next.getStringExtra("service"));
        // Unlike the tel URI, the operator extra keeps the code with its plain hash.
        assertEquals("*141*1#", next.getStringExtra("operator"));
    }

    @Test
    public void numberInputIsCheckedThenDialled() {
        grantCall();
        tapRow(activity.findViewById(R.id.layProducts), "شارژ هدیه");
        // An empty confirm is refused as unfilled, and "0912123", only seven digits, is refused as
        // an invalid phone. The eleven-digit number is then put into the code.
        confirm();
        assertEquals(activity.getString(R.string.please_fill_all_blanks), ShadowToast.getTextOfLatestToast());
        type(R.string.intended_number, "0912123");
        confirm();
        assertEquals(activity.getString(R.string.not_valid_phone), ShadowToast.getTextOfLatestToast());

        type(R.string.intended_number, "09351234567");
        confirm();
        assertEquals("tel:*141*09351234567%23", nextStarted().getDataString());
    }

    @Test
    public void transferSendsThePlainAmountAndANewDialogStartsEmpty() {
        tapRow(activity.findViewById(R.id.layProducts), "انتقال شارژ");
        type(R.string.charge_pin_regex, "1234");
        type(R.string.amount_rial, "50000");
        // The amount field shows grouping as typed, but the code receives the plain 50000.
        assertEquals("50,000", ((EditText) dialogRoot().findViewWithTag(activity.getString(R.string.amount_rial))).getText().toString());
        type(R.string.intended_number, "09351234567");
        confirm();
        dialogRoot().findViewById(R.id.btnUnderstand).performClick();

        Intent next = nextStarted();
        assertEquals(PermissionsResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("operatorsServices", next.getStringExtra("service"));
        // The fields fill the code in the order PIN, number, amount.
        assertEquals("*141*1234*09351234567*50000#", next.getStringExtra("operator"));

        // Reopening the same row and confirming at once shows that the new dialog starts with
        // empty fields.
        tapRow(activity.findViewById(R.id.layProducts), "انتقال شارژ");
        confirm();
        assertEquals(activity.getString(R.string.please_fill_all_blanks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCodeWithAnUnknownPlaceholderKeepsItsDialogOpen() {
        // The custom code holds a placeholder the screen does not fill, so confirming must neither
        // close the dialog nor start anything.
        activity = Robolectric.buildActivity(ServiceDetailsActivity.class, new Intent().putExtra("title", "mtn")
                .putExtra("values", "{\"کد\":\"*1*code#\"}").putExtra("operatorName", "mtn")).setup().get();
        tapRow(activity.findViewById(R.id.layProducts), "کد");
        confirm();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStarted());
    }

    @Test
    public void purchaseRowsOpenTheirScreens() {
        tapRow(activity.findViewById(R.id.layProducts), BUY_PACKAGE);
        assertEquals(InternetPackageActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The WiMax row opens TopUpActivity in the mode named by the activityName extra.
        tapRow(activity.findViewById(R.id.layProducts), BUY_WIMAX);
        Intent topUp = nextStarted();
        assertEquals(TopUpActivity.class.getName(), topUp.getComponent().getClassName());
        assertEquals("WiMax", topUp.getStringExtra("activityName"));
    }

    @Test
    public void nestedServicesOpenADialogWhoseRowsDial() {
        grantCall();
        tapRow(activity.findViewById(R.id.layProducts), "خدمات بیشتر");
        // The second tap searches inside the nested dialog, whose row dials "*555#".
        tapRow(dialogRoot(), "منوی خدمات");

        assertEquals("tel:*555%23", nextStarted().getDataString());
    }
}
