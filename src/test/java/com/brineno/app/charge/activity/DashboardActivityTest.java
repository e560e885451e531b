/*
 * Robolectric tests for DashboardActivity, run against the HTTP server of StubServerRule. They
 * cover the service tiles and drawer rows, the dial dialog, the news and ticket badges, the update
 * prompt and APK download, and the disabled-app message. They also cover ticket and splash
 * intents, stored SMS reports, permission answers and push-token registration. Helpers seed config
 * through shared preferences and G.reloadData, read started intents from the application shadow,
 * and advance the paused main looper in virtual time. Because G's fields are static and outlive
 * one test's activity, each test begins by clearing G.startupChecked.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.purchase.NewsRecord;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * A fresh stub server per test; the download and push-token tests add files and tokens to it
     * and read its tables.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void freshStart() {
        // Static state survives between tests in one JVM, so a flag left set by an earlier test
        // would change how the next dashboard starts.
        G.startupChecked = false;
    }

    static DashboardActivity open(Intent intent) {
        // setup drives create, start, resume and visibility, so the returned activity already has
        // its views and any dialogs shown on start.
        return Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
    }

    static SharedPreferences prefs(String name) {
        return G.context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Stores a config like the asset's with the given keys replaced, and reloads it. */
    static void config(String key, Object value, String key2, Object value2) throws Exception {
        // Starting from the bundled asset keeps every other key at its shipped value;
        // JSONObject.put overwrites an existing key rather than adding a duplicate.
        JSONObject config = new JSONObject(G.readAsset("assumptions/applicationInitializeDataNew.json"));
        config.put(key, value).put(key2, value2);
        // commit writes synchronously, so the reload on the next line already sees the new data
        // string.
        prefs("share_preferences").edit().putString("data", config.toString()).commit();
        G.reloadData();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Intent next() {
        // Reading from the application's shadow catches starts made through any context. Each call
        // removes and returns the oldest unread start, or null when none remain.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void idle(long ms) {
        // Robolectric's main looper is paused, so posted and delayed tasks run only when the test
        // advances its virtual clock like this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the update check run and returns the prompt. */
    static AlertDialog updatePrompt() {
        // 2100 ms of virtual time is what the tests allow for the delayed update check to fire.
        // The latest dialog is cast to AlertDialog, so this throws if the check showed something
        // else.
        idle(2100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void tilesFollowTheConfigInTheDefaultOrder() throws Exception {
        // The config lists Bill, Pin and an unknown Foo, yet the first tile reads Pin and the
        // second Bill. So the dashboard places tiles in its own order, drops names it does not
        // know, and hides the unused third slot. sharing:false hides the share row.
        config("mainServices", new JSONArray("[\"Bill\",\"Pin\",\"Foo\"]"), "features", new JSONObject("{\"sharing\":false}"));
        DashboardActivity activity = open(new Intent());
        assertEquals(G.resources.getString(R.string.charge_pin), text(activity.getWindow().getDecorView(), R.id.txt1));
        assertEquals(G.resources.getString(R.string.pay_bill), text(activity.getWindow().getDecorView(), R.id.txt2));
        assertEquals(View.GONE, activity.findViewById(R.id.layout3).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layShareApp).getVisibility());
    }

    @Test
    public void aTileOpensItsScreen() {
        // A leftover bill id is planted to show that opening the bill tile resets it to an empty
        // string.
        G.billId = "123";
        DashboardActivity activity = open(new Intent());
        // layout4 is the bill tile, layout7 reports and layout8 operators. Each click is checked
        // through the intent it leaves.
        activity.findViewById(R.id.layout4).performClick();
        Intent bill = next();
        assertEquals(BillActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals(G.resources.getString(R.string.pay_bill), bill.getStringExtra("activity_name"));
        assertEquals("", G.billId);
        activity.findViewById(R.id.layout7).performClick();
        assertEquals(ReportsActivity.class.getName(), next().getComponent().getClassName());
        activity.findViewById(R.id.layout8).performClick();
        assertEquals(OperatorsActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void theLogoOpensAndClosesTheDrawer() {
        DashboardActivity activity = open(new Intent());
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // The drawer sits on the right edge, so the same logo toggles it open and then closed.
        activity.findViewById(R.id.actionbarLogo).performClick();
        animate(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        activity.findViewById(R.id.actionbarLogo).performClick();
        animate(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
    }

    /** Runs the drawer's slide: frames plus the drawing that moves it. */
    static void animate(View view) {
        // DrawerLayout advances its slide during drawing, so idling alone never finishes it. Sixty
        // frames of 20 ms (1.2 s of virtual time) each idle the looper and then draw the whole
        // window into a 480x800 bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            idle(20);
            view.getRootView().draw(canvas);
        }
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        DashboardActivity activity = open(new Intent());
        // The two arrays pair by index: the row at position i must start the screen class at
        // position i.
        int[] rows = {R.id.layFaq, R.id.layNews, R.id.laySupport, R.id.layUserInfo, R.id.layAboutUs, R.id.layRules};
        Class<?>[] screens = {FaqActivity.class, NewsActivity.class, CreateTicketActivity.class, UserInfoActivity.class,
                AboutUsActivity.class, RulesActivity.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        // The share row starts a chooser whose EXTRA_INTENT is the inner send intent carrying the
        // app file as EXTRA_STREAM.
        activity.findViewById(R.id.layShareApp).performClick();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Android 7 and later refuse a file URI that leaves the app.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void remainingChargeRowDialsTheOperatorCode() {
        DashboardActivity activity = open(new Intent());
        // The operator dialog lists dial codes. Tapping the first child of the first row must
        // start a dial of that code and dismiss the dialog.
        activity.findViewById(R.id.layRemainCharge).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LinearLayout content = dialog.findViewById(R.id.layDialogContent);
        // content's first child is the container of rows, and each row's first child is the
        // tappable code.
        ViewGroup rows = (ViewGroup) content.getChildAt(0);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // '#' appears as %23 because the code is carried as a tel: URI.
        assertEquals("tel:*141*1%23", dial.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void newsBadgeCountsUnreadNews() {
        // The test writes through its own Room handle to the database file named databases before
        // the activity starts. allowMainThreadQueries lets it insert synchronously on the test
        // thread.
        ChrDatabase database = Room.databaseBuilder(G.context, ChrDatabase.class, "databases").allowMainThreadQueries().build();
        NewsRecord news = new NewsRecord();
        news.title = "خبر";
        news.content = "متن";
        news.date = "1403/01/01";
        // isRead is a string field; "0" is the unread state the badge is expected to count, giving
        // "1".
        news.isRead = "0";
        database.newsDao().insertAll(news);
        DashboardActivity activity = open(new Intent());
        // Idling 600 ms runs any work the activity posted or delayed after setup before the badge
        // is read.
        idle(600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNewsCount).getVisibility());
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.txtNewsCount));
    }

    @Test
    public void ticketBadgeFollowsTheStoredCountOnResume() {
        // The controller is kept so that the same activity instance can be paused and resumed
        // after the stored count changes.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.layTicketCount).getVisibility());
        // The count is written only after the first resume. The badge shows 3 only if resuming
        // reads the stored value again.
        prefs("user_identifier_variable").edit().putInt("ticket_count", 3).commit();
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layTicketCount).getVisibility());
        assertEquals("3", text(activity.getWindow().getDecorView(), R.id.txtTicketCount));
    }

    @Test
    public void newerVersionIsOfferedWithNotNow() throws Exception {
        // With latestVersion 5 and minimumVersion 0, the update is offered but not forced, so the
        // prompt keeps its negative button. The test relies on the installed version being below
        // 5.
        config("latestVersion", 5, "minimumVersion", 0);
        open(new Intent());
        AlertDialog prompt = updatePrompt();
        assertTrue(prompt.isShowing());
        assertEquals(View.VISIBLE, prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    /** Offers an update whose package is a generated 1 MB file, which the stand-in sends in pieces. */
    void largeUpdate() throws Exception {
        // 1 << 20 is 1,048,576 zero bytes.
        stub.server.addFile("large.apk", new byte[1 << 20]);
        // The download URL points at that file on the server; the cancel test expects the partial
        // file to be named after latestVersion, as 5.apk.
        config("latestVersion", 5, "downloadUrl", "https://app-api.example/files/large.apk");
    }

    @Test
    public void downloadShowsRisingProgressAndRefusesAnApkNotSignedAsTheApp() throws Exception {
        largeUpdate();
        open(new Intent());
        updatePrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs only the tasks already due, which shows the progress dialog that the next
        // line reads.
        idle(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        View root = progress.getWindow().getDecorView();
        // What the dialog shows at each turn of the main loop while the bytes arrive: "% P MB از 1.0".
        List<String> shown = new ArrayList<>();
        // waitFor polls until the lambda returns true. Each poll samples both texts and records
        // the reading only if it starts with % and differs from the last recorded one, so repeats
        // collapse. Polling ends when the unknown_error toast appears, which is how this test sees
        // the downloaded APK being refused.
        StubServerRule.waitFor(() -> {
            String now = text(root, R.id.txtPercent) + " " + text(root, R.id.downloaderDialog_Downloaded);
            if (now.startsWith("%") && (shown.isEmpty() || !now.equals(shown.get(shown.size() - 1)))) {
                shown.add(now);
            }
            return G.resources.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast());
        });
        assertTrue(shown.toString(), shown.size() > 2);
        int last = 0;
        for (String now : shown) {
            // Splitting "% 50 0.5 از 1.0" on spaces gives [%, 50, 0.5, از, 1.0]. Index 1 is the
            // percent and index 2 the megabytes received so far.
            String[] parts = now.split(" ");
            int percent = Integer.parseInt(parts[1]);
            // The percent may never fall, and the megabytes must be within 0.06 of percent/100 of
            // the 1 MB file. For example, 50 % accepts readings from 0.44 to 0.56 exclusive.
            assertTrue(shown.toString(), percent >= last && Math.abs(Double.parseDouble(parts[2]) - percent * 0.01) < 0.06);
            last = percent;
        }
        assertEquals("% 100 1.0 از 1.0", shown.get(shown.size() - 1));
        // The dialog is closed after the download, and since the APK is refused no installer
        // activity is started, so next() returns null.
        assertFalse(progress.isShowing());
        assertNull(next());
    }

    @Test
    public void cancellingTheDownloadStopsItAndLeavesNoFile() throws Exception {
        largeUpdate();
        open(new Intent());
        updatePrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the tap runs, so the finished download cannot be delivered before the cancel.
        while (ShadowDialog.getLatestDialog().findViewById(R.id.downlloaderDialogCancel) == null) {
            // runOneTask executes a single queued main-thread task, and the loop stops at the
            // first moment the progress dialog with its cancel button exists.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.findViewById(R.id.downlloaderDialogCancel).performClick();
        // Cancelling is confirmed by the downloadCanceled toast. After that the dialog must be
        // closed and no 5.apk left in G.downloadDirectory.
        StubServerRule.waitFor(() -> G.resources.getString(R.string.downloadCanceled).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        assertFalse(new File(G.downloadDirectory, "5.apk").exists());
    }

    @Test
    public void belowTheMinimumVersionTheUpdateIsForcedAndCancelClosesTheApp() throws Exception {
        // minimumVersion equals latestVersion, so the installed version falls below the minimum
        // and the prompt loses its negative button.
        config("latestVersion", 5, "minimumVersion", 5);
        DashboardActivity activity = open(new Intent());
        AlertDialog prompt = updatePrompt();
        assertEquals(View.GONE, prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // In a forced update, cancelling the download does not just stop it: it opens the confirm
        // dialog carrying the AppWillBeClosed message.
        ShadowDialog.getLatestDialog().findViewById(R.id.downlloaderDialogCancel).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(G.resources.getString(R.string.AppWillBeClosed), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, idle(0) runs the closing work. The activity must then have stored
        // dashboard as the active section, cleared G.appRunning and be finishing.
        idle(0);
        assertEquals("dashboard", prefs("user_identifier_variable").getString("activeSection", ""));
        assertFalse(G.appRunning);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDisabledAppShowsOnlyTheServerMessage() {
        // The disable flag and message are stored before setup, and the dialog shows that message.
        // isCancelable false means back and outside touches do not dismiss it.
        prefs("disable_preferences").edit().putBoolean("disable", true).putString("error_message", "سرویس موقتا غیرفعال است").commit();
        open(new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("سرویس موقتا غیرفعال است", text(dialog.getWindow().getDecorView(), R.id.txtDialogMessage));
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void aTicketIntentOpensTheConversation() {
        // A ticket_id extra makes the dashboard start the conversation screen at once, passing the
        // same id.
        open(new Intent().putExtra("ticket_id", "42"));
        Intent messenger = next();
        assertEquals(MessengerActivity.class.getName(), messenger.getComponent().getClassName());
        assertEquals("42", messenger.getStringExtra("ticket_id"));
    }

    @Test
    public void aStartFromTheSplashClearsStoredNotifications() {
        NotificationManager manager = (NotificationManager) G.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification needs an existing channel, so the Default channel is
        // created before posting id 7.
        manager.createNotificationChannel(new NotificationChannel("Default", "Default", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(7, new Notification.Builder(G.context, "Default").setSmallIcon(R.drawable.ic_launcher).build());
        // The id is stored as the string "7" in the values set. setInfoSaved(true) is needed for
        // the splash to move on to the dashboard.
        prefs("user_identifier_variable").edit().putStringSet("values", Collections.singleton("7")).commit();
        G.setInfoSaved(true);
        Intent start = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), start.getComponent().getClassName());
        // The dashboard is opened with the exact intent the splash built. After setup,
        // notification 7 must have been cancelled.
        open(start);
        assertNull(shadowOf(manager).getNotification(7));
    }

    @Test
    public void storedSmsReportsAreShownSavedAndCleared() throws Exception {
        // report_list is an array of pending reports, and each entry's jsonObject field is itself
        // a JSON string. That is why the result is serialized with toString before nesting.
        JSONObject result = new JSONObject().put("status", "Success").put("date", "1403/01/01").put("refId", "R-9")
                .put("products", new JSONObject().put("price", "20000").put("type", "TopUp-MCI")
                        .put("details", new JSONObject().put("cellphone", "09121234567")));
        JSONArray reports = new JSONArray().put(new JSONObject().put("jsonObject", result.toString())
                .put("purchaseKind", "TopUp-Offline").put("tableName", "topup"));
        prefs("sms").edit().putString("report_list", reports.toString()).commit();
        open(new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // findValue returns null when no row shows R-9, which fails the equality.
        assertEquals("R-9", findValue(dialog, "R-9"));
        ChrDatabase database = Room.databaseBuilder(G.context, ChrDatabase.class, "databases").allowMainThreadQueries().build();
        // Showing the report also stores it in the table named by tableName, here topup, with its
        // refId.
        assertEquals("R-9", database.topupDao().getAll().get(0).refId);
        // Once handled, the stored list is rewritten as an empty array, not removed.
        assertEquals("[]", prefs("sms").getString("report_list", ""));
    }

    /** The value text equal to the given one among the result rows, or null. */
    static String findValue(Dialog dialog, String value) {
        ViewGroup items = dialog.findViewById(R.id.layDialogItems);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Each child of layDialogItems is one result row; the search stops at the first row
            // whose value text matches.
            if (text(items.getChildAt(i), R.id.txtRowValue).equals(value)) {
                return value;
            }
        }
        return null;
    }

    @Test
    public void backLeavesAndBlocksAPendingUpdatePrompt() throws Exception {
        config("latestVersion", 5, "minimumVersion", 0);
        DashboardActivity activity = open(new Intent());
        Dialog before = ShadowDialog.getLatestDialog();
        // Back is pressed while the update check is still pending. The activity must finish and
        // record dashboard as the active section.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("dashboard", prefs("user_identifier_variable").getString("activeSection", ""));
        // After the check's delay has passed, the latest dialog is still the one from before back,
        // so no update prompt appeared.
        idle(2100);
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void recreationBringsBackTheOperatorDialog() {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        controller.get().findViewById(R.id.layRemainCharge).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        // recreate destroys and rebuilds the activity. The operator dialog must come back as a
        // new, showing instance with its content.
        controller.recreate();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        assertNotNull(again.findViewById(R.id.layDialogContent));
    }

    @Test
    public void recreationBringsBackTheDisabledMessage() {
        // Same as the operator case, but the disabled message, stored before setup, must reappear
        // in the rebuilt dialog.
        prefs("disable_preferences").edit().putBoolean("disable", true).putString("error_message", "غیرفعال").commit();
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        Dialog first = ShadowDialog.getLatestDialog();
        controller.recreate();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(first, again);
        assertEquals("غیرفعال", text(again.getWindow().getDecorView(), R.id.txtDialogMessage));
    }

    @Test
    public void thePermissionAnswerStartsTheDownloadOrSaysDenied() {
        DashboardActivity activity = open(new Intent());
        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 100 with result -1 (PERMISSION_DENIED) gives the access_denied toast.
        activity.onRequestPermissionsResult(100, permission, new int[]{-1});
        assertEquals(G.resources.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).grantPermissions(permission);
        // Result 0 (PERMISSION_GRANTED), after granting in the shadow, gives the access_allowed
        // toast and opens the download progress dialog.
        activity.onRequestPermissionsResult(100, permission, new int[]{0});
        assertEquals(G.resources.getString(R.string.access_allowed), ShadowToast.getTextOfLatestToast());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.downlloaderDialog_Progress));
        // Waiting for the dialog to close lets the started download end before the test returns.
        StubServerRule.waitFor(() -> !progress.isShowing());
    }

    @Test
    public void thePushTokenIsRegisteredOnceForTheSignedInUser() throws Exception {
        // issueToken gives a bearer token the server accepts for that number. fcm_token is the
        // push token the dashboard is expected to register.
        String token = stub.server.issueToken("09121234567");
        prefs("user_identifier_variable").edit().putString("token", token).putString("fcm_token", "push-1").commit();
        open(new Intent());
        // fcm_sent turns true once registration succeeds, and the last row of the server's
        // fcm_tokens table must then hold push-1.
        StubServerRule.waitFor(() -> prefs("user_identifier_variable").getBoolean("fcm_sent", false));
        JSONObject stored = stub.server.table("fcm_tokens").get(stub.server.table("fcm_tokens").size() - 1);
        assertEquals("push-1", stored.getString("fcmToken"));
    }
}
