/*
 * The two-step sign-in is tested: LoginActivity checks the number and starts VerificationActivity,
 * which sends the code found in the server's verification_codes table, signs in and opens the
 * screen named by parent_activity. verification() starts the second screen directly with a phone
 * and a parent, and sentCode reads back the code that the server stored for a phone. Further tests
 * cover short and wrong codes, the resend countdown and the back path to login.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.brineno.app.charge.StubServerRule;
import com.irancell_charge.app.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoginVerificationTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private VerificationActivity verification(String phone, String parent) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerificationActivity.class)
                .putExtra("phone_number", phone).putExtra("parent_activity", parent);
        return Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
    }

    /**
     * Returns the first stored code for the phone in table order, or null if none was sent.
     */
    private String sentCode(String phone) {
        for (JSONObject sent : stub.server.table("verification_codes")) {
            if (sent.optString("cellphone").equals(phone)) {
                return sent.optString("code");
            }
        }
        return null;
    }

    @Test
    public void codeFromLoginSignsInAndOpensSupport() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("parent_activity", "support");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        EditText phone = login.findViewById(R.id.edtPhoneNumber);
        // Ten digits are refused with the server's invalid-number toast.
        phone.setText("0912111000");
        login.findViewById(R.id.btnLogin).performClick();
        StubServerRule.waitFor(() -> "شماره همراه نادرست است".equals(ShadowToast.getTextOfLatestToast()));
        // Eleven digits are accepted: login finishes and passes parent_activity on to
        // verification.
        phone.setText("09121110001");
        login.findViewById(R.id.btnLogin).performClick();
        StubServerRule.waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("support", next.getStringExtra("parent_activity"));

        VerificationActivity activity = verification(next.getStringExtra("phone_number"), "support");
        // Six digits submit without the button.
        ((EditText) activity.findViewById(R.id.edtVerificationCode)).setText(sentCode("09121110001"));
        StubServerRule.waitFor(activity::isFinishing);
        // parent_activity "support" leads to CreateTicketActivity after sign-in.
        assertEquals(CreateTicketActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences user = activity.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
        assertTrue(user.getBoolean("is_login", false));
        assertFalse(user.getString("token", "").isEmpty());
        // A later film screen does not open its cart unasked.
        Dialog last = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(MovieDetailsActivity.class, new Intent().putExtra("id", "101").putExtra("type", "movie")).setup();
        // assertSame shows that setting up the film screen showed no new dialog.
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void shortOrWrongCodeIsRefused() throws Exception {
        // A known code is seeded for the number, so the six digits typed below are a wrong code.
        stub.server.table("verification_codes").add(new JSONObject().put("cellphone", "09121110002").put("code", "123456"));
        VerificationActivity activity = verification("09121110002", "movie");
        EditText code = activity.findViewById(R.id.edtVerificationCode);
        // Three digits with the button give fewer_code_number and send nothing.
        code.setText("123");
        activity.findViewById(R.id.btnConfirm).performClick();
        assertEquals(activity.getString(R.string.fewer_code_number), ShadowToast.getTextOfLatestToast());
        // Six wrong digits submit on their own; the server's refusal toast appears and the screen
        // stays open.
        code.setText("654321");
        StubServerRule.waitFor(() -> "کد تایید نادرست است".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resendComesBackAfterCountdownAndAfterAFailedResend() {
        VerificationActivity activity = verification("0912", "movie");
        View resend = activity.findViewById(R.id.txtResend);
        assertEquals(View.GONE, resend.getVisibility());
        // Sixty-one seconds take the main looper past the resend countdown, so the resend link
        // shows again.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        assertEquals(View.GONE, resend.getVisibility());
        // Resending for "0912" fails, and the link comes back together with the invalid-number
        // toast.
        StubServerRule.waitFor(() -> resend.getVisibility() == View.VISIBLE);
        assertEquals("شماره همراه نادرست است", ShadowToast.getTextOfLatestToast());

        // Back returns to LoginActivity with the number already filled in.
        activity.onBackPressed();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("0912", back.getStringExtra("phone_number"));
    }
}
