/*
 * Wires the layout's fields and buttons to MobilePaymentGatewayViewModel. init parses the opening
 * link, and on success the screen keeps its token and starts the pay countdown. sendOtp and pay
 * both read that token, which stays empty until init succeeds. The view model's LiveData puts
 * countdown or error text in the two timer labels. A successful pay starts LauncherActivity on the
 * result link and closes this screen.
 */
package mpg

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.irancell_charge.app.R
import com.zarinpal.LauncherActivity
import com.zarinpal.provider.core.ZarinPalCoreProvider
import model.PayRequest
import java.lang.ref.WeakReference

/**
 * Opened by the gateway's MPG deep link (token, params, otp, authority): sends the one-time code
 * for a card and pays with it, each with its countdown, then hands the result link to
 * LauncherActivity, which verifies it.
 */
class MobilePaymentGatewayActivity : AppCompatActivity() {

    val viewModel by lazy { ViewModelProvider(this).get(MobilePaymentGatewayViewModel::class.java) }
    private var token = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_payment_gateway)
        ZarinPalCoreProvider.contextReference = WeakReference(applicationContext)
        val pan = findViewById<EditText>(R.id.edt_pan)
        val otp = findViewById<EditText>(R.id.edt_otp)
        val otpTimer = findViewById<TextView>(R.id.txt_otp_timer)
        val payTimer = findViewById<TextView>(R.id.txt_pay_timer)
        viewModel.init(intent.data).observe(this) { result ->
            result.onSuccess {
                token = it.token
                viewModel.startPayTimer()
            }.onFailure(::toast)
        }
        // Each result shows either the countdown text or the error's message in its label.
        viewModel.getSendOtpResult().observe(this) { otpTimer.text = it.getOrElse { e -> e.message } }
        viewModel.getPayResult().observe(this) { payTimer.text = it.getOrElse { e -> e.message } }
        findViewById<View>(R.id.btn_send_otp).setOnClickListener {
            // The 60-second (60_000 ms) OTP countdown starts only after the code is reported as
            // sent; otherwise a toast is shown.
            viewModel.sendOtp(pan.text.toString(), token).observe(this) { sent ->
                if (sent) viewModel.startOtpTimer(60_000) else toast(IllegalStateException(getString(R.string.mpg_otp_not_sent)))
            }
        }
        findViewById<View>(R.id.btn_pay).setOnClickListener {
            viewModel.pay(PayRequest(token, pan.text.toString(), otp.text.toString())).observe(this) { result ->
                result.onSuccess {
                    // CLEAR_TOP with SINGLE_TOP reuses a running LauncherActivity, whose
                    // onNewIntent verifies the link, and finish removes this screen from the back
                    // stack.
                    startActivity(
                        Intent("com.zarinpal.provider.mpg.payment.result", it, this, LauncherActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                    finish()
                }.onFailure(::toast)
            }
        }
    }

    private fun toast(error: Throwable) = Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
}
