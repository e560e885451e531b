/*
 * Tests reach ListActivity the way a user would: the dashboard's Reports tile opens
 * ReportsActivity, and one of its buttons starts the list, so each test gets the extras the menu
 * builds. Stored top-ups go into the local database through DialogActivityTest.db(), and film
 * orders go straight into the server's orders table. The assertions read list rows, detail rows
 * through DialogActivityTest helpers, and PurchaseResultActivity's static action-bar views. Film
 * users get a System.nanoTime suffix, so orders added by other tests never match them.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.brineno.app.charge.G;
import com.brineno.app.charge.StubServerRule;
import com.irancell_charge.app.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import app.charge.result.PurchaseResultActivity;
import app.purchase.TopupPurchase;
import stubs.StubServer;

/** The reports menu and ListActivity: stored purchases, selection and deletion, and the film report. */
@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    /**
     * The rule supplies the server that issues tokens and holds the film orders.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /** The intent the button at index starts in the reports menu that the dashboard's Reports tile opens. */
    static Intent fromMenu(int index) {
        // layout7 is the dashboard tile that opens the reports menu; DashboardActivityTest.next()
        // then yields the intent that tile started.
        DashboardActivityTest.open(new Intent()).findViewById(R.id.layout7).performClick();
        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class, DashboardActivityTest.next()).setup().get();
        ((LinearLayout) reports.findViewById(R.id.layoutReports)).getChildAt(index).performClick();
        return shadowOf(reports).getNextStartedActivity();
    }

    /**
     * With a null operator only status is set, which gives the bare failed row that the list
     * leaves out.
     */
    static TopupPurchase topup(String status, String operator) {
        TopupPurchase item = new TopupPurchase();
        item.status = status;
        if (operator != null) {
            item.refId = "5521";
            item.cellphone = "09221234567";
            item.amount = "10,000 تومان";
            item.operator = operator;
            item.date = "1403/02/01";
            item.purchaseType = "با اینترنت";
        }
        return item;
    }

    @Test
    public void storedTopupsAreListedSelectedAndDeleted() {
        // Inserts three purchases: one failed row without details and two successful ones with
        // different operator names.
        DialogActivityTest.db().topupDao().insertAll(topup("Error", null), topup("Success", "همراه اول"), topup("Success", "رایتل شورانگیز"));
        // Button 4 of the reports menu opens the stored top-up list.
        Intent intent = fromMenu(4);
        assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
        ListActivity activity = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        LinearLayout list = activity.findViewById(R.id.layoutMain);
        // The failed purchase's row holds only its status and is left out.
        assertEquals(2, list.getChildCount());
        list.getChildAt(0).performClick();
        // Row 0 shows the purchase stored with the second operator name, and its details display
        // that name as the rtl_amazing string.
        assertEquals(G.resources.getString(R.string.rtl_amazing), DialogActivityTest.value(DialogActivityTest.rows().get(G.resources.getString(R.string.operator))));
        // The trash icon enters delete mode, mark-all checks every row, and delete removes both
        // rows from the view and the database.
        PurchaseResultActivity.trashIcon.performClick();
        PurchaseResultActivity.markAllText.performClick();
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.chkDelete)).isChecked());
        PurchaseResultActivity.deleteText.performClick();
        assertEquals(0, list.getChildCount());
        // Only the failed row, which was never listed, stays in the database.
        assertEquals(1, DialogActivityTest.db().topupDao().getAll().size());
        // As an empty report: title and back control, and the no-purchase text.
        assertEquals(View.VISIBLE, PurchaseResultActivity.actionbarLogoLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoBuyYet).getVisibility());
    }

    /** Film orders of the user, paid (this test's own call). */
    static void paidFilms(StubServer s, String user, int count) throws Exception {
        // Holding the server's own monitor keeps these adds from interleaving with any other code
        // synchronized on the same server.
        synchronized (s) {
            // For i = 7 the order gets refId user-7, filmId "7" and filmFileId "907"; the date
            // format holds only up to i = 9.
            for (int i = 1; i <= count; i++) {
                s.table("orders").add(new JSONObject().put("kind", "film").put("user", user).put("paid", true)
                        .put("name", "فیلم " + i).put("date", "1403/03/0" + i).put("refId", user + "-" + i)
                        .put("amount", "45000").put("filmId", "" + i).put("filmFileId", "90" + i));
            }
        }
    }

    /**
     * Writes a token and a phone but not is_login; the film report is expected to work with the
     * token alone.
     */
    private void signIn(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE)
                .edit().putString("token", token).putString("cellphone", "09120000001").commit();
    }

    @Test
    public void filmPurchasesArePagedAndTheLinkOpensTheFile() throws Exception {
        // A nanoTime suffix gives a user name that no other test uses.
        String user = "0912" + System.nanoTime();
        signIn(stub.server.issueToken(user));
        paidFilms(stub.server, user, 7);
        ListActivity activity = Robolectric.buildActivity(ListActivity.class, fromMenu(6)).setup().get();
        LinearLayout list = activity.findViewById(R.id.layoutMain);
        // The first page shows five of the seven orders.
        StubServerRule.waitFor(() -> list.getChildCount() == 5);
        View scroll = activity.findViewById(R.id.scroll);
        scroll.scrollTo(0, 100000);
        // A fling gives several scroll events at the end; the next page is asked for once.
        for (int i = 0; i < 3; i++) {
            ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        }
        // Runs delayed main-looper tasks so the page request goes out.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        StubServerRule.waitFor(() -> list.getChildCount() >= 7);
        // The sleep and idle let a duplicate page reply land; a duplicate would add the two rows
        // again, giving 9 instead of 7.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(7, list.getChildCount());
        list.getChildAt(0).performClick();
        // Row 0 is the seventh order, so its download link asks for file 907.
        DialogActivityTest.rows().get(G.resources.getString(R.string.download_url)).getChildAt(0).performClick();
        Intent[] view = new Intent[1];
        StubServerRule.waitFor(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals(stub.server.url() + "/files/film-907.mp4", view[0].getDataString());
    }

    @Test
    public void offlineAndRefusedRequestsOfferARetry() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored after the offline part.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // This token was never issued by the server, so the first request after retrying must
        // fail.
        signIn("not-issued");
        ListActivity activity = Robolectric.buildActivity(ListActivity.class, fromMenu(6)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layNoInternetAccess).getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.btnTryAgain).performClick();
        // The stand-in refuses the unknown bearer with HTTP 401, which reaches onFailure.
        StubServerRule.waitFor(() -> activity.findViewById(R.id.layConnectionError).getVisibility() == View.VISIBLE);
        String user = "0935" + System.nanoTime();
        signIn(stub.server.issueToken(user));
        paidFilms(stub.server, user, 1);
        // With a valid token and one paid film, retrying from the error layout lists exactly one
        // row.
        activity.findViewById(R.id.tryAgain).performClick();
        LinearLayout list = activity.findViewById(R.id.layoutMain);
        StubServerRule.waitFor(() -> list.getChildCount() == 1);
    }
}
