package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ProgressBar;

import com.brineno.app.charge.G;
import com.brineno.app.charge.StubServerRule;
import com.irancell_charge.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Issue 3 jobs on the dashboard: push-token registration and the update download. */
@RunWith(RobolectricTestRunner.class)
public class DashboardNetworkTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
    }

    @Test
    public void pushTokenIsStoredForTheBearer() {
        prefs().edit().putString("guest_token", stub.server.issueToken("guest")).putString("fcm_token", "push-1").commit();
        Robolectric.buildActivity(DashboardActivity.class).setup();
        StubServerRule.waitFor(() -> prefs().getBoolean("fcm_sent", false));
        assertTrue(stub.server.table("fcm_tokens").toString().contains("push-1"));
    }

    @Test
    public void rejectedBearerLeavesTokenUnsent() {
        prefs().edit().putString("token", "not-issued").putString("fcm_token", "push-2").commit();
        Robolectric.buildActivity(DashboardActivity.class).setup();
        StubServerRule.waitFor(() -> prefs().contains("fcm_sent"));
        assertFalse(prefs().getBoolean("fcm_sent", true));
        assertFalse(stub.server.table("fcm_tokens").toString().contains("push-2"));
    }

    /** Opens the dashboard with a newer version on offer and taps "download now". */
    private Dialog startUpdate(String url) {
        G.startupChecked = false;
        G.latestVersion = 7;
        G.downloadUrl = url;
        Robolectric.buildActivity(DashboardActivity.class).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void updateIsDownloadedFromTheConfigUrl() {
        Dialog progress = startUpdate(G.downloadUrl);
        StubServerRule.waitFor(() -> !progress.isShowing());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.downlloaderDialog_Progress)).getProgress());
        assertTrue(new File(G.downloadDirectory, "7.apk").length() > 0);
        // The stand-in's package is not signed like the app, so it is not installed.
        assertEquals(G.resources.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingStopsTheDownload() {
        stub.server.addFile("big.apk", new byte[400000]);
        Dialog progress = startUpdate("https://app-api.example/files/big.apk");
        progress.findViewById(R.id.downlloaderDialogCancel).performClick();
        StubServerRule.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(G.resources.getString(R.string.downloadCanceled), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(G.downloadDirectory, "7.apk").exists());
    }
}
