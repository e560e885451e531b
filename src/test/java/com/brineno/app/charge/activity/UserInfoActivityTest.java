/*
 * Robolectric tests cover UserInfoActivity, which stores the phone, email and ported operator in
 * G.preferences. The first test reaches the screen as a new install does, from SplashActivity, and
 * leaves it for DashboardActivity. The others go through settings, which stores values and marks
 * the info as saved before opening the screen. texts flattens a view tree's text so a dialog's
 * message can be found without ids.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    /**
     * setInfoSaved(true) before building makes the screen open past the first run, where the email
     * field is in use and saving finishes instead of opening the dashboard.
     */
    private UserInfoActivity settings(String phone, String email, String operator) {
        G.preferences.edit().putString("phone", phone).putString("email", email).putString("tarabord_operator", operator).commit();
        G.setInfoSaved(true);
        return Robolectric.buildActivity(UserInfoActivity.class).setup().get();
    }

    /**
     * Joins the text of every TextView in pre-order, each followed by a newline; TextView
     * subclasses such as EditText count as leaves, and other leaves add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void firstRunSavesPhoneAndPortedOperatorThenOpensDashboard() {
        // With setup not completed, the splash screen starts UserInfoActivity, and that same
        // intent opens it so its extras carry over.
        Intent setup = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), setup.getComponent().getClassName());
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class, setup).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.editEmail).getVisibility());
        // Reading this intent also removes it, so the later check sees only the start made by
        // saving.
        activity.findViewById(R.id.txtRules).performClick();
        assertEquals(RulesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((EditText) activity.findViewById(R.id.editPhone)).setText("09351234567");
        // The ported toggle shows the spinner, and saving it untouched stores "MCI".
        activity.findViewById(R.id.txtTarabord).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chrOperatorSpinner).getVisibility());
        activity.findViewById(R.id.layoutSave).performClick();

        assertEquals("09351234567", G.preferences.getString("phone", null));
        assertEquals("MCI", G.preferences.getString("tarabord_operator", null));
        assertTrue(G.hasCompletedSetup());
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badEmailThenBadPhoneAreRefused() {
        // Email is checked before phone: "user@" fails first, then with a valid email "0951234567"
        // fails, and the stored phone stays as it was.
        UserInfoActivity activity = settings("09121234567", "", "");
        ((EditText) activity.findViewById(R.id.editEmail)).setText("user@");
        activity.findViewById(R.id.layoutSave).performClick();
        assertEquals(activity.getString(R.string.check_email_address), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.editEmail)).setText("user@example.com");
        ((EditText) activity.findViewById(R.id.editPhone)).setText("0951234567");
        activity.findViewById(R.id.layoutSave).performClick();
        assertEquals(activity.getString(R.string.incorrect_cellphone), ShadowToast.getTextOfLatestToast());
        assertEquals("09121234567", G.preferences.getString("phone", null));
    }

    @Test
    public void savedPortedOperatorStaysWhenNotTouched() {
        // A stored "RTL" survives a save in which the toggle is not touched, and the saved-info
        // screen finishes rather than moving on.
        UserInfoActivity activity = settings("09121234567", "a@example.com", "RTL");
        activity.findViewById(R.id.layoutSave).performClick();
        assertEquals("RTL", G.preferences.getString("tarabord_operator", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void informationIconExplainsTheOperatorChoice() {
        UserInfoActivity activity = settings("09121234567", "", "");
        activity.findViewById(R.id.imgInformation).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's views have no known ids, so the message is searched in all of its text.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.choose_sim_operator)));
    }
}
