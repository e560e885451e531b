/*
 * Reads a payment deep link, stores its otp, and loads the payment it names, posting the outcome
 * through LiveData. The `pay` and `sendOtp` methods each run one repository call on the IO
 * dispatcher and post to a LiveData created for that call. Two countdown timers post the remaining
 * time as mm:ss to single-fire events, which callers read through `getPayResult` and
 * `getSendOtpResult`. `onCleared` cancels both timers.
 */
package mpg

import android.net.Uri
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.base.BaseViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.core.SingleLiveEvent
import model.PaymentParams
import model.PayRequest
import model.VerifiedPayment
import repository.PaymentRepository
import timer.CountdownTimer
import timer.startCountdown
import util.JsonParser

class MobilePaymentGatewayViewModel : BaseViewModel() {

    private val repository = PaymentRepository()
    private val sendOtpResult = SingleLiveEvent<Result<String>>()
    private val payResult = SingleLiveEvent<Result<String>>()

    private var sendOtpTimer: CountdownTimer? = null
    private var payTimer: CountdownTimer? = null

    /**
     * Cancelling here stops the timers from posting ticks after the view model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        sendOtpTimer?.cancel()
        payTimer?.cancel()
    }

    private companion object {
        // Query parameter keys of the deep link
        const val KEY_TOKEN = "token"
        const val KEY_PARAMS = "params"
        const val KEY_OTP = "otp"
        const val KEY_AUTHORITY = "authority"
    }

    /**
     * Minutes and seconds are each taken modulo 60, so hours are dropped: 3,725,000 ms gives 62 %
     * 60 = 2 minutes and 3725 % 60 = 5 seconds, which formats as "02:05". A null value gives an
     * empty string.
     */
    private fun Long?.formatDuration(): String {
        return this?.let {
            val minutes = TimeUnit.MILLISECONDS.toMinutes(this) % TimeUnit.HOURS.toMinutes(1)
            val seconds =
                TimeUnit.MILLISECONDS.toSeconds(this) % TimeUnit.MINUTES.toSeconds(1)
            String.format("%02d:%02d", minutes, seconds)
        } ?: ""
    }

    // The params query parameter holds URL-encoded Base64 of a JSON document (getQueryParameter decodes the URL part)
    private fun String?.decodeParams(): PaymentParams {
        // Any decoding or JSON failure throws, and `init`'s `runCatching` turns it into a failure
        // result.
        val decodedBytes = Base64.decode(this, Base64.DEFAULT)
        val json = String(decodedBytes)
        return JsonParser.fromJson(json, PaymentParams::class.java)
    }

    /**
     * Returns the LiveData at once and posts to it later from an IO thread. If `deepLink` is null,
     * nothing is ever posted. A missing token or otp becomes an empty string, and a missing
     * authority skips `fetchAuthorities` and leaves authorities null.
     */
    fun init(deepLink: Uri?): LiveData<Result<VerifiedPayment>> {
        val liveData = MutableLiveData<Result<VerifiedPayment>>()
        CoroutineScope(Dispatchers.IO).launch {
            deepLink?.let {
                runCatching {
                    val token = it.getQueryParameter(KEY_TOKEN).orEmpty()
                    val params = it.getQueryParameter(KEY_PARAMS).decodeParams()
                    val otp = it.getQueryParameter(KEY_OTP).orEmpty()
                    val authority = it.getQueryParameter(KEY_AUTHORITY)
                    // The otp is saved before any network call, so it stays stored even if a later
                    // fetch fails.
                    Storage.save(params.key(), otp)
                    val authorities = authority?.let {
                        repository.fetchAuthorities(it)
                    }
                    // The fetched payment gets the deep-link token and any authorities before it
                    // is posted as success.
                    repository.fetchPayment(token).also { payment ->
                        payment.token = token
                        payment.authorities = authorities
                        liveData.postValue(Result.success(payment))
                    }
                }.onFailure { error ->
                    liveData.postValue(Result.failure(error))
                }
            }
        }
        return liveData
    }

    /**
     * Posts the Uri from the repository, or the caught exception as a failure. A new LiveData per
     * call means each observer sees only its own call's result.
     */
    fun pay(params: PayRequest): LiveData<Result<Uri>> {
        val liveData = MutableLiveData<Result<Uri>>()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                liveData.postValue(Result.success(repository.pay(params)))
            } catch (e: Exception) {
                liveData.postValue(Result.failure(e))
            }
        }
        return liveData
    }

    /**
     * Any exception is posted as false, the same value as a refused send.
     */
    fun sendOtp(pan: String, token: String): LiveData<Boolean> {
        val liveData = MutableLiveData<Boolean>()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                liveData.postValue(repository.sendOtp(pan, token))
            } catch (e: Exception) {
                liveData.postValue(false)
            }
        }
        return liveData
    }

    /**
     * Cancelling the previous timer first leaves only one countdown posting to `sendOtpResult`.
     * Each tick posts success with mm:ss text, and finishing posts a failure carrying "Time is
     * Down!".
     */
    fun startOtpTimer(durationMillis: Int) {
        sendOtpTimer?.cancel()
        sendOtpTimer = startCountdown(durationMillis) {
            when (it) {
                is CountdownTimer.Event.Tick -> {
                    val timeLeft = it.millis.formatDuration()
                    sendOtpResult.postValue(Result.success(timeLeft))
                }
                is CountdownTimer.Event.Finished -> {
                    val msg = "Time is Down!"
                    sendOtpResult.postValue(Result.failure(Exception(msg)))
                }
            }
        }
    }

    /**
     * Follows the same pattern as the otp timer but posts to `payResult`. The default of 120,000
     * ms formats as "02:00".
     */
    fun startPayTimer(durationMillis: Int = 120_000) {
        payTimer?.cancel()
        payTimer = startCountdown(durationMillis) {
            when (it) {
                is CountdownTimer.Event.Tick -> {
                    val timeLeft = it.millis.formatDuration()
                    payResult.postValue(Result.success(timeLeft))
                }
                is CountdownTimer.Event.Finished -> {
                    val msg = "Time is Down!"
                    payResult.postValue(Result.failure(Exception(msg)))
                }
            }
        }
    }

    /**
     * Exposes the event only as read-only LiveData, so only the timer can post to it.
     */
    fun getPayResult(): LiveData<Result<String>> = payResult

    fun getSendOtpResult(): LiveData<Result<String>> = sendOtpResult
}
