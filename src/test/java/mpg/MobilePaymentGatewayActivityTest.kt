/*
 * Robolectric tests of the mobile payment gateway activity that a checkout's deep link opens.
 * @Before makes an order, keeps its authority, opens the gateway on its link and waits until the
 * pay countdown shows. The tests enter a card number and a one-time code through sendOtp and pay,
 * reading the real code from the stub server's "orders" table. They check the toasts, both
 * countdown texts, the result intent and the view model's send-OTP results, moving main-looper
 * time with ShadowLooper so that the countdowns run without real waiting.
 */
package mpg

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.brineno.app.charge.StubServerRule
import com.irancell_charge.app.R
import com.zarinpal.MERCHANT
import com.zarinpal.authorityOf
import com.zarinpal.checkout
import com.zarinpal.mpgLink
import com.zarinpal.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MobilePaymentGatewayActivityTest {

    @get:Rule
    val stub = StubServerRule()

    private lateinit var authority: String
    private lateinit var activity: MobilePaymentGatewayActivity

    /** Chooses mobile payment for a new order, opens the link the host opens and waits until its session is fetched. */
    @Before
    fun openDeepLink() {
        val order = checkout()
        authority = authorityOf(order.get())
        val link = mpgLink(order.get())
        order.destroy()
        assertTrue(link.toString().contains("%2B")) // Base64 "+" survives one URL decoding only.
        // setup() takes the activity through create, start and resume, so it handles the deep link
        // at once.
        activity = Robolectric.buildActivity(MobilePaymentGatewayActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        waitFor { text(R.id.txt_pay_timer).isNotEmpty() }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun sendOtp(pan: String) {
        activity.findViewById<EditText>(R.id.edt_pan).setText(pan)
        activity.findViewById<TextView>(R.id.btn_send_otp).performClick()
    }

    private fun pay(otp: String) {
        activity.findViewById<EditText>(R.id.edt_otp).setText(otp)
        activity.findViewById<TextView>(R.id.btn_pay).performClick()
    }

    @Test
    fun deepLinkOtpAndPayGiveTheResultLinkToVerify() {
        // Mode 0 is MODE_PRIVATE. Opening the link must already have stored the key for MERCHANT.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mpg", 0)
        assertTrue(prefs.contains("otp_$MERCHANT"))
        sendOtp("6037991234567890")
        // The OTP countdown uses a minutes-first form (compare "00:5" below), so a leading "0"
        // shows it is running.
        waitFor { text(R.id.txt_otp_timer).startsWith("0") }
        // The orders table is read while holding the server's monitor, the same lock that
        // AccountEndpoints.reply takes while changing tables.
        val otp = synchronized(stub.server) { stub.server.table("orders").first { it.optString("id") == authority }.getString("otp") }
        pay(otp)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val result = shadowOf(activity).nextStartedActivity
        assertEquals("com.zarinpal.provider.mpg.payment.result", result.action)
        assertEquals(authority, result.data!!.getQueryParameter("id"))
        // The order was never marked paid, so the result link carries NOK. The gateway still
        // finishes after handing the link on.
        assertEquals("NOK", result.data!!.getQueryParameter("status"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wrongCardAndWrongCodeAreRefused() {
        // "1234" is too short to be a card number, so no code is sent. Then a full number is sent
        // and a code containing a letter is refused.
        sendOtp("1234")
        waitFor { ShadowToast.getTextOfLatestToast() == "رمز پویا ارسال نشد" }
        sendOtp("6037991234567890")
        waitFor { text(R.id.txt_otp_timer).isNotEmpty() }
        pay("00000x")
        waitFor { ShadowToast.getTextOfLatestToast() == "Invalid one-time code" }
    }

    @Test
    fun bothCountdownsRunOut() {
        sendOtp("6037991234567890")
        waitFor { text(R.id.txt_otp_timer).isNotEmpty() }
        // Worked numbers: 61 s are enough for the OTP countdown to read "Time is Down!". The pay
        // countdown, started earlier at setup, runs out within 121 s in total.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertEquals("Time is Down!", text(R.id.txt_otp_timer))
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        assertEquals("Time is Down!", text(R.id.txt_pay_timer))
    }

    @Test
    fun resentCodeRunsOnlyItsNewCountdown() {
        sendOtp("6037991234567890")
        waitFor { text(R.id.txt_otp_timer).isNotEmpty() }
        // The first countdown is 30 s along when the code is resent. After 40 s more it would
        // stand at 70 s and report a failure, while the new one, showing "00:5x", has not run out.
        // So expired staying 0 shows the old countdown was stopped.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        var expired = 0
        // The observer is added only after the first 30 s, so earlier send results are not
        // counted.
        activity.viewModel.getSendOtpResult().observeForever { if (it.isFailure) expired++ }
        sendOtp("6037991234567890")
        waitFor { text(R.id.txt_otp_timer).startsWith("00:5") }
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS)
        assertEquals(0, expired)
    }

    @Test
    fun linkWithoutParamsIsToldAsAFailure() {
        // A link carrying only a token lacks the order's parameters. A toast is the only sign of
        // failure the test waits for.
        Robolectric.buildActivity(MobilePaymentGatewayActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("zarinpal://mpg?token=t"))).setup()
        waitFor { ShadowToast.getLatestToast() != null }
    }
}
