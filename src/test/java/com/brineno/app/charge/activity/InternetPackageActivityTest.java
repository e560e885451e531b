/*
 * Robolectric tests of InternetPackageActivity check which operator colour, categories and price
 * it shows for a number, how the spinners, category tabs and package dialog change the shown
 * package, and how buying goes through the server's paid-order check. Before each test,
 * 09121234567 is stored as the phone; the first test shows that this number opens on
 * charge_mci_default. open() starts the screen with TopUpActivityTest's helper and keeps it in the
 * activity field, which text and detailsColor read, so it must run first. Buying reuses
 * TopUpActivityTest.buy, and OrderEndpoints.markLastOrderPaid marks the server's last order paid
 * between two attempts.
 */
package com.brineno.app.charge.activity;

import static com.brineno.app.charge.activity.TopUpActivityTest.buy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.charge.result.PurchaseResultActivity;
import stubs.OrderEndpoints;

@RunWith(RobolectricTestRunner.class)
public class InternetPackageActivityTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Null until open() runs; every helper that reads views goes through it.
     */
    InternetPackageActivity activity;

    @Before
    public void storePhone() {
        G.preferences.edit().putString("phone", "09121234567").commit();
    }

    InternetPackageActivity open() {
        return activity = TopUpActivityTest.open(InternetPackageActivity.class, new Intent());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The operator colour of the package details. */
    int detailsColor() {
        // Works only while the details background is a ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) activity.findViewById(R.id.layoutPackageDetails).getBackground()).getColor();
    }

    int color(int id) {
        // Resolves a colour resource to the int that detailsColor is compared with.
        return activity.getResources().getColor(id);
    }

    /** Opens the spinner's list and taps item index. */
    static void pick(View spinner, int index) {
        ((ViewGroup) spinner).getChildAt(0).performClick();
        // Clicking the spinner's first child opens a popup window; the first child of its content
        // is taken as the item list, so index must be below that list's child count.
        ViewGroup list = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        list.getChildAt(index).performClick();
    }

    @Test
    public void opensWithTheFirstCategoryAndPackageOfTheNumbersOperator() {
        open();
        // logoText is a static view of PurchaseResultActivity that holds the action-bar title.
        assertEquals(activity.getString(R.string.internet_package), PurchaseResultActivity.logoText.getText().toString());
        assertEquals(color(R.color.charge_mci_default), detailsColor());
        assertEquals("ماهانه", text(R.id.txtCategory1));
        assertEquals("هفتگی", text(R.id.txtCategory2));
        // The first package's price is shown with thousands separators: 50000 appears as "50,000".
        assertEquals("50,000", text(R.id.txtPrice));
    }

    @Test
    public void opensWithoutAStoredPhoneOnTheSpinnersOperator() {
        // With no stored phone, the screen falls back to the spinner's operator, which still gives
        // the charge_mci_default colour.
        G.preferences.edit().remove("phone").commit();
        open();
        assertEquals(color(R.color.charge_mci_default), detailsColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtCategory1).getVisibility());
    }

    @Test
    public void typingANumberOfAnotherOperatorSwitchesToIt() {
        open();
        ((EditText) activity.findViewById(R.id.edtPhoneNumber)).setText("0935");
        // The four-digit prefix 0935 is already enough to switch to charge_mtn_default, whose
        // first category is still the monthly one.
        assertEquals(color(R.color.charge_mtn_default), detailsColor());
        assertEquals("ماهانه", text(R.id.txtCategory1));
    }

    @Test
    public void pickedContactFillsTheNumberAndItsOperator() {
        // A number of the other operator is stored first, so the contact pick must visibly switch
        // the operator back.
        G.preferences.edit().putString("phone", "09351234567").commit();
        // Registers the test's contacts provider, so the picked URI resolves to a row holding
        // 09120001111.
        Robolectric.setupContentProvider(TopUpActivityTest.Contacts.class, ContactsContract.AUTHORITY);
        open();
        // Request code 1 with a Phone content URI stands in for the contact picker's reply.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
        assertEquals("09120001111", text(R.id.edtPhoneNumber));
        assertEquals(color(R.color.charge_mci_default), detailsColor());
    }

    @Test
    public void portedNumberTakesTheOperatorChosenAfterTheNumberWasShortened() {
        open();
        // Tapping the txtTarabord label checks the ported-number box and shows the operator
        // spinner.
        activity.findViewById(R.id.txtTarabord).performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.chkTarabord)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chrOperatorSpinner).getVisibility());

        ((EditText) activity.findViewById(R.id.edtPhoneNumber)).setText("0912");
        // With porting on, the spinner's choice (index 2, charge_rtl_default) wins over the 0912
        // prefix, and the typed number is left as it is.
        pick(activity.findViewById(R.id.chrOperatorSpinner), 2);
        assertEquals(color(R.color.charge_rtl_default), detailsColor());
        assertEquals("0912", text(R.id.edtPhoneNumber));
    }

    @Test
    public void anotherKindShowsItsOwnCategories() {
        open();
        pick(activity.findViewById(R.id.chrSpinner), 1);
        assertEquals("ماهانه", text(R.id.txtCategory1));
        // The second kind has a single category, so the second tab is hidden and its package costs
        // 60,000.
        assertEquals(View.GONE, activity.findViewById(R.id.txtCategory2).getVisibility());
        assertEquals("60,000", text(R.id.txtPrice));
    }

    @Test
    public void tappedCategoryShowsItsFirstPackage() {
        open();
        activity.findViewById(R.id.txtCategory2).performClick();
        assertEquals("25,000", text(R.id.txtPrice));
        // The selected tab's background becomes gray_brown.
        assertEquals(color(R.color.gray_brown), ((ColorDrawable) activity.findViewById(R.id.txtCategory2).getBackground()).getColor());
    }

    @Test
    public void packageChosenInTheDialogIsShown() {
        open();
        activity.findViewById(R.id.layoutChoosePackage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lstContent);
        // The dialog lists the two packages of the current category.
        assertEquals(2, list.getAdapter().getCount());
        // getView builds row 1 the way the list would; clicking it picks the 90,000 package and
        // closes the dialog.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("90,000", text(R.id.txtPrice));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buyingIsRefusedUntilPaid() throws Exception {
        open();
        Intent unpaid = buy(activity);
        // The first attempt comes back as "Error" because its order is not yet paid on the server.
        assertEquals("Error", unpaid.getStringExtra("status"));

        OrderEndpoints.markLastOrderPaid(stub.server);
        Intent paid = buy(activity);
        assertEquals("Success", paid.getStringExtra("status"));
        assertEquals("internet_package", paid.getStringExtra("table_name"));
        List<JSONObject> orders = stub.server.table("orders");
        JSONObject order = orders.get(orders.size() - 1);
        assertEquals("m1", order.getString("packageId"));
        // The order stores the raw price "50000" without separators and has no
        // should_check_validation key.
        assertEquals("50000", order.getString("price"));
        assertFalse(order.has("should_check_validation"));
    }

    @Test
    public void shortNumberIsRefused() {
        open();
        ((EditText) activity.findViewById(R.id.edtPhoneNumber)).setText("0912");
        // The buy button is taken as the first child of layoutMain's last child.
        ViewGroup main = activity.findViewById(R.id.layoutMain);
        ((ViewGroup) main.getChildAt(main.getChildCount() - 1)).getChildAt(0).performClick();
        // "0912" is too short, so the purchase is refused with not_valid_phone.
        assertEquals(activity.getString(R.string.not_valid_phone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoCloses() {
        open();
        activity.findViewById(R.id.actionbarLogo).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contactsGrantOpensTheContactsListAndDenialSaysSo() {
        open();
        String[] permission = {Manifest.permission.READ_CONTACTS};
        // Request code 1 is the contacts permission request; a grant shows access_allowed and
        // starts the contacts list.
        activity.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.access_allowed), ShadowToast.getTextOfLatestToast());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, shadowOf(activity).getNextStartedActivity().getData());

        activity.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
    }
}
