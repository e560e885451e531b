/*
 * Runs one Robolectric test in which the dashboard sends its push token with a bearer the stub
 * server never issued. The refused request must store fcm_sent as false and leave push-2 out of
 * the server's fcm_tokens table.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.brineno.app.charge.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dashboard: a push token that the server refuses stays unsent. */
@RunWith(RobolectricTestRunner.class)
public class DashboardNetworkTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
    }

    @Test
    public void rejectedBearerLeavesTokenUnsent() {
        prefs().edit().putString("token", "not-issued").putString("fcm_token", "push-2").commit();
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // The wait is for the key to exist, not for it to be true. The default of true in the next
        // read makes the check pass only if false was actually written.
        StubServerRule.waitFor(() -> prefs().contains("fcm_sent"));
        assertFalse(prefs().getBoolean("fcm_sent", true));
        assertFalse(stub.server.table("fcm_tokens").toString().contains("push-2"));
    }
}
