/*
 * Robolectric tests of operator selection. A button on OperatorsActivity starts
 * OperatorsServicesActivity with the operator's key, and that screen builds its list from the
 * config shipped with the app and hands the chosen kind to ServiceDetailsActivity.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.irancell_charge.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.charge.result.PurchaseResultActivity;

@RunWith(RobolectricTestRunner.class)
public class OperatorsActivityTest {

    @Test
    public void operatorButtonOpensItsServices() {
        OperatorsActivity activity = Robolectric.buildActivity(OperatorsActivity.class).setup().get();
        // The extra carries the lower-case key "rtl", which OperatorsServicesActivity then reads
        // as operatorName.
        activity.findViewById(R.id.btnRtl).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OperatorsServicesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("rtl", next.getStringExtra("operatorName"));
    }

    @Test
    public void servicesComeFromTheShippedConfigAndOpenTheirDetails() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OperatorsServicesActivity.class).putExtra("operatorName", "mci");
        OperatorsServicesActivity activity = Robolectric.buildActivity(OperatorsServicesActivity.class, intent).setup().get();

        // The title is read from the static logoText view of PurchaseResultActivity, which this
        // screen is expected to fill.
        assertEquals("خدمات " + activity.getString(R.string.mci), PurchaseResultActivity.logoText.getText().toString());
        LinearLayout list = activity.findViewById(R.id.layProducts);
        // The shipped config has one service kind for "mci", so one row is expected.
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.layoutContent).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("خدمات شارژ", next.getStringExtra("title"));
        assertEquals("mci", next.getStringExtra("operatorName"));
        // The values extra is JSON object text mapping each row title to its dial code; here one
        // title maps to "*140*11#".
        assertEquals("*140*11#", new JSONObject(next.getStringExtra("values")).getString("استعلام اعتبار"));
    }
}
