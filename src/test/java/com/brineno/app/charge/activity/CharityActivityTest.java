/*
 * Robolectric tests for CharityActivity, each opened through TopUpActivityTest.open with an empty
 * intent. The first test reads the first charity row, opens its details dialog, then uses the pay
 * dialog's online and offline choices. It checks the browser and dial intents those choices start.
 * The second test checks that the action-bar logo finishes the screen.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.irancell_charge.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CharityActivityTest {

    @Test
    public void listShowsDetailsAndBothWaysOfPaying() {
        CharityActivity activity = TopUpActivityTest.open(CharityActivity.class, new Intent());
        // Rows are the children of layoutRoot, so index 0 is the first charity listed.
        LinearLayout row = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.layoutRoot)).getChildAt(0);
        assertEquals("خیریه نمونه", ((TextView) row.findViewById(R.id.txtCharity)).getText().toString());

        row.findViewById(R.id.txtDetails).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        details.dismiss();

        // Both payment choices are clicked on the same dialog, and each click starts one activity.
        // getNextStartedActivity hands these back in start order, so the browser intent is read
        // before the dial intent.
        row.findViewById(R.id.layPay).performClick();
        Dialog ways = ShadowDialog.getLatestDialog();
        ways.findViewById(R.id.layOnlinePurchase).performClick();
        assertEquals("https://charity.example/pay", shadowOf(activity).getNextStartedActivity().getDataString());
        ways.findViewById(R.id.layOfflinePurchase).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The '#' of the dialled code is percent-encoded as %23 in the intent's data string.
        assertEquals("tel:*733*1%23", dial.getDataString());
    }

    @Test
    public void logoCloses() {
        CharityActivity activity = TopUpActivityTest.open(CharityActivity.class, new Intent());
        activity.actionbarLogoLayout.performClick();
        assertTrue(activity.isFinishing());
    }
}
