/*
 * Drives the car-fine inquiry dialog of BillActivity against the stub server. openInquiry opens
 * the screen in car-fine mode, clicks its inquiry button and blocks until the dialog's captcha
 * image has loaded, so each test starts from a dialog ready for input; inquire then types a
 * barcode and captcha and submits them. The tests follow a chosen fine into a new BillActivity and
 * cover the input checks with captcha renewal, overlapping renew requests and the scanner result.
 */
package app.dortaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.StubServerRule;
import com.brineno.app.charge.activity.BillActivity;
import com.irancell_charge.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import app.charge.result.PurchaseResultActivity;
import stubs.BillEndpoints;

@RunWith(RobolectricTestRunner.class)
public class DortaRoDialogTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    BillActivity bill;

    /** Opens the bill screen in car-fine mode and its inquiry dialog, once its captcha is shown. */
    Dialog openInquiry() {
        // Clearing both ids first keeps values that an earlier test left in G out of the new
        // screen.
        G.billId = G.paymentId = "";
        bill = Robolectric.buildActivity(BillActivity.class, new Intent().putExtra("activity_name", G.resources.getString(R.string.car_fine))).setup().get();
        bill.findViewById(R.id.btnInquiry).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling 500 ms of simulated time runs main-thread work scheduled within it; the captcha
        // comes from the stub server on another thread, so waitFor polls for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ImageView captcha = dialog.findViewById(R.id.imgCaptcha);
        StubServerRule.waitFor(() -> captcha.getDrawable() != null);
        return dialog;
    }

    void inquire(Dialog dialog, String barcode, String captcha) {
        ((EditText) dialog.findViewById(R.id.edtBarcode)).setText(barcode);
        ((EditText) dialog.findViewById(R.id.edtCaptcha)).setText(captcha);
        dialog.findViewById(R.id.btnInquiry).performClick();
    }

    @Test
    public void chosenFineFillsTheBill() {
        Dialog dialog = openInquiry();
        assertEquals("۱۴۰۳/۰۵/۲۰ ۰۸:۳۰", ((TextView) dialog.findViewById(R.id.txtLastUpdate)).getText().toString());

        // lastCaptcha() gives the captcha text the stub issued last, so this inquiry passes the
        // captcha check.
        inquire(dialog, "12345678", BillEndpoints.lastCaptcha());
        // The fine list is a new dialog, told apart from the inquiry dialog by its layMain; it
        // holds one child per fine, two for this barcode.
        StubServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().findViewById(R.id.layMain) != null);
        ViewGroup fines = ShadowDialog.getLatestDialog().findViewById(R.id.layMain);
        assertEquals(2, fines.getChildCount());
        assertEquals("۵۰,۰۰۰", ((TextView) fines.getChildAt(0).findViewById(R.id.txtAmount)).getText().toString());

        fines.getChildAt(0).performClick();
        Intent next = shadowOf(bill).getNextStartedActivity();
        // The click starts BillActivity again, and building it from that intent shows the ids,
        // title and amount it carries; the amount has Latin digits here, while the list showed
        // Persian ones.
        bill = Robolectric.buildActivity(BillActivity.class, next).setup().get();
        assertEquals("123456780096", ((EditText) bill.findViewById(R.id.editBillID)).getText().toString());
        assertEquals(bill.getString(R.string.pay_car_fine), PurchaseResultActivity.logoText.getText().toString());
        assertEquals("50,000", ((TextView) bill.findViewById(R.id.billAmount)).getText().toString());
    }

    @Test
    public void mistakesAreToldAndAWrongCaptchaIsRenewed() {
        Dialog dialog = openInquiry();
        // An empty barcode and a four-digit one are refused with toasts; a wrong captcha "0" then
        // gets the server's error text, and the dialog fetches a new captcha, which shows up as a
        // change in lastCaptcha.
        inquire(dialog, "", "");
        assertEquals(G.resources.getString(R.string.fill_barcode), ShadowToast.getTextOfLatestToast());
        inquire(dialog, "1234", "");
        assertEquals(G.resources.getString(R.string.less_than_eight_number), ShadowToast.getTextOfLatestToast());

        String first = BillEndpoints.lastCaptcha();
        inquire(dialog, "12345678", "0");
        StubServerRule.waitFor(() -> "کد امنیتی اشتباه است".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        StubServerRule.waitFor(() -> !first.equals(BillEndpoints.lastCaptcha()));
    }

    @Test
    public void twoQuickRenewsLeaveNoWaitShown() {
        Dialog dialog = openInquiry();
        dialog.findViewById(R.id.imgRenew).performClick();
        dialog.findViewById(R.id.imgRenew).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The last two shown dialogs are the wait dialogs of the two clicks; once the second is
        // hidden, the first must already be hidden.
        Dialog firstWait = shown.get(shown.size() - 2), secondWait = shown.get(shown.size() - 1);
        StubServerRule.waitFor(() -> !secondWait.isShowing());
        assertFalse(firstWait.isShowing());
    }

    @Test
    public void scannedBarcodeFillsTheField() {
        Dialog dialog = openInquiry();
        dialog.findViewById(R.id.layoutScan).performClick();
        Intent scan = shadowOf(bill).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK with a SCAN_RESULT extra for the started scan request puts the
        // scanned text in the dialog's barcode field.
        shadowOf(bill).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "87654321"));
        assertEquals("87654321", ((EditText) dialog.findViewById(R.id.edtBarcode)).getText().toString());
    }
}
