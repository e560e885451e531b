/*
 * Robolectric tests of PermissionsResultActivity, which reads a "service" and an "operator" extra
 * and requests the permissions that service needs. On the answer it either performs the deferred
 * action or only reports the result in a toast. Each test starts the screen and lets answer()
 * check the request and feed back a result, then checks the intent started afterwards. The request
 * codes used are 100 for a call, 101 for storage, 103 for a top-up needing call and SMS, and 104
 * for SMS alone.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionsResultActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The extras are merged into an explicit intent, so the screen receives the service fields as
     * another activity would send them.
     */
    private PermissionsResultActivity start(Intent extras) {
        Intent intent = new Intent(app, PermissionsResultActivity.class).putExtras(extras);
        return Robolectric.buildActivity(PermissionsResultActivity.class, intent).setup().get();
    }

    /**
     * The operator extra is not always an operator: for operatorsServices it holds the code to
     * dial, and for simple_permission it names the screen that asked.
     */
    private static Intent service(String service, String operator) {
        return new Intent().putExtra("service", service).putExtra("operator", operator);
    }

    /** Checks what was asked for, then answers it as the user would. */
    private void answer(PermissionsResultActivity activity, int code, boolean grant, String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so the grant branch needs
        // no fill. The shadow grant or denial is set as well, so a later permission check agrees
        // with the results passed in.
        int[] results = new int[permissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(code, permissions, results);
        // Every answer, granted or denied, is expected to finish the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void operatorServiceDialsTheCodeWhenCallIsGranted() {
        PermissionsResultActivity activity = start(service("operatorsServices", "*140*11#"));
        answer(activity, 100, true, Manifest.permission.CALL_PHONE);

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The hash of the code is percent-encoded in the tel URI, so "*140*11#" becomes
        // "*140*11%23".
        assertEquals("tel:*140*11%23", call.getDataString());
        assertEquals(app.getString(R.string.access_allowed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedCallOnlyTellsTheUser() {
        PermissionsResultActivity activity = start(service("operatorsServices", "*140*11#"));
        answer(activity, 100, false, Manifest.permission.CALL_PHONE);

        Intent next = shadowOf(activity).getNextStartedActivity();
        // A denial may start nothing, or some other screen, but never a call.
        assertTrue(next == null || !Intent.ACTION_CALL.equals(next.getAction()));
        assertEquals(app.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageGrantReopensTheDatabase() {
        // Closing the shared database before the storage grant lets the test show that the grant
        // reopens it.
        G.database.close();
        PermissionsResultActivity activity = start(service("simple_permission", "news"));
        answer(activity, 101, true, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        assertTrue(G.database.isOpen());
    }

    @Test
    public void reportAsksForSmsFromAndroid10On() {
        PermissionsResultActivity activity = start(service("report", null));
        answer(activity, 104, true, Manifest.permission.RECEIVE_SMS);

        assertEquals(app.getString(R.string.access_allowed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialAsksForCallAndSmsThenCallsTheNumber() {
        // The operator value "dial" makes the grant call phoneNumber directly instead of placing
        // an order.
        PermissionsResultActivity activity = start(service("topup", "dial").putExtra("phoneNumber", "09121234567"));
        answer(activity, 103, true, Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS);

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:09121234567", call.getDataString());
    }

    @Test
    public void offlinePurchaseIsHandedToThePurchaseService() {
        PermissionsResultActivity activity = start(service("topup", "MCI").putExtra("phoneNumber", "09121234567").putExtra("price", "10000"));
        answer(activity, 103, true, Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS);

        Intent order = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, order.getAction());
        // Only the tail is checked: a 1, the operator, the phone and the price joined by stars,
        // ending in the encoded hash.
        assertTrue(order.getDataString().endsWith("1*MCI*09121234567*10000%23"));
    }
}
