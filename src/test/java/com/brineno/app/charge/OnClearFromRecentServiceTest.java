/*
 * Checks that setting up a screen starts OnClearFromRecentService, and that removing the task
 * clears G.sessionActive and has the service stop itself.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brineno.app.charge.activity.RulesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnClearFromRecentServiceTest {

    @Test
    public void everyScreenStartsItAndSwipingTheTaskAwayEndsTheSession() {
        Robolectric.buildActivity(RulesActivity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OnClearFromRecentService.class.getName(), started.getComponent().getClassName());

        // Setting the flag true first lets the assertFalse below prove that onTaskRemoved cleared
        // it.
        G.sessionActive = true;
        // The service is built from the very intent the screen started, then created and started
        // with flags 0 and start id 1.
        OnClearFromRecentService service = Robolectric.buildService(OnClearFromRecentService.class, started).create().startCommand(0, 1).get();
        service.onTaskRemoved(new Intent());

        assertFalse(G.sessionActive);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
