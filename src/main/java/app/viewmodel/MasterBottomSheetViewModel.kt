/*
 * Drives a payment bottom sheet by turning a purchase into payment info through the repository and
 * publishing the result as LiveData events. checkoutPurchase sends display extras on bundleResult
 * and the full bundle on the LiveData it returns. For payment requests and merchant authorities it
 * also opens a gateway listener, whose response goes to authorityResult and the global payment
 * listener, and starts a timer that signals finishedResult. onActivityResult routes incoming
 * intents by action: it verifies payment results and reports them to the stored callback,
 * republishes chosen payment methods, and restarts checkout for retrieved sku authorities.
 * onCleared cancels the timer, disposes the listener and drops the callback.
 */
package app.viewmodel

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import app.base.BaseViewModel
import app.core.SingleLiveEvent
import app.core.paymentResultOf
import app.model.Bill
import app.model.MerchantAuthority
import app.model.PaymentRequest
import app.model.Product
import app.model.Purchase
import app.payment.AuthorityPayload
import app.payment.PaymentInfo
import app.payment.PaymentInfo.PaymentMethod
import app.payment.PurchaseInfo
import app.payment.SkuPaymentInfo
import app.payment.toBundle
import app.repository.PaymentRepository
import app.repository.PaymentVerifier
import app.util.GatewayListener
import app.util.PaymentListenerHolder
import kotlinx.coroutines.launch
import java.util.Timer
import java.util.TimerTask

class MasterBottomSheetViewModel : BaseViewModel() {

    private val repository = PaymentRepository()

    private val _bundleResult = SingleLiveEvent<Bundle?>()
    val bundleResult: LiveData<Bundle?> get() = _bundleResult
    private val _paymentMethodResult = SingleLiveEvent<PaymentMethod>()
    val paymentMethodResult: LiveData<PaymentMethod> get() = _paymentMethodResult
    private val _finishedResult = SingleLiveEvent<Unit>()
    val finishedResult: LiveData<Unit> get() = _finishedResult
    private val _authorityResult = SingleLiveEvent<Result<AuthorityPayload>>()
    val authorityResult: LiveData<Result<AuthorityPayload>> get() = _authorityResult

    /**
     * Replaced on every onActivityResult call and invoked only once a verification attempt
     * finishes, so the latest caller's callback is the one that hears the outcome.
     */
    private var resultCallback: ((Boolean) -> Unit)? = null
    /**
     * Set only by a Product checkout and never reset, so it overrides purchase.bill as the default
     * payment method in every later bundle, whatever the purchase type.
     */
    private var selectedMethod: Bill? = null
    private var request: GatewayListener? = null

    //region Start Payment Process

    private val bundleFinished = SingleLiveEvent<Result<Bundle?>>()

    /**
     * Returns the shared bundleFinished event at once, and the coroutine fills it later with
     * either a bundle or the caught exception; every call hands back the same object.
     */
    fun checkoutPurchase(purchase: Purchase): LiveData<Result<Bundle?>> = viewModelScope.launch {
        try {
            val data: PurchaseInfo = when (purchase) {
                is PaymentRequest,
                is MerchantAuthority -> repository.checkout(purchase).also {
                    // The cast expects checkout to yield PaymentInfo for these types; any other
                    // type throws ClassCastException, which the catch below turns into a failure
                    // result.
                    startGateway((it as PaymentInfo).url)
                    // The timeout is in seconds; scheduleTimeout converts it to milliseconds.
                    scheduleTimeout(it.timeout)
                }
                is Product -> {
                    selectedMethod = purchase.bill
                    repository.productInfo(purchase)
                }
                else -> throw IllegalStateException()
            }
            // Display extras are published on bundleResult before the full bundle is published on
            // bundleFinished.
            putPurchaseExtras(data)
            val bundle = data.toBundle().apply {
                // The simple class name, for example Product, lets the receiver tell which
                // purchase kind produced the bundle.
                putString("type", purchase::class.java.simpleName)
                putString("EXTRA_DEFAULT_PAYMENT_METHOD", (selectedMethod ?: purchase.bill).id)
            }
            bundleFinished.value = Result.success(bundle)
        } catch (e: Exception) {
            bundleFinished.value = Result.failure(e)
        }
    }.let { bundleFinished }


    /**
     * A fresh Bundle is built each time, so a PurchaseInfo that is neither subtype still publishes
     * an empty bundle.
     */
    private fun putPurchaseExtras(info: PurchaseInfo) {
        val bundle = Bundle()
        when (info) {
            is PaymentInfo -> bundle.apply {
                putLong("EXTRA_AMOUNT", info.amount)
                putString("EXTRA_AUTHORITY", info.authority)
                putString("EXTRA_MERCHANT_NAME", info.merchant?.name)
                putString("EXTRA_MERCHANT_AVATAR", info.merchant?.avatar)
                putString("EXTRA_DESCRIPTION", info.description)
            }
            is SkuPaymentInfo -> bundle.apply {
                putLong("EXTRA_AMOUNT", info.amount)
                putString("EXTRA_SKU_ID", info.skuId)
                putString("EXTRA_MERCHANT_NAME", info.merchant?.name)
                putString("EXTRA_MERCHANT_AVATAR", info.merchant?.avatar)
                putString("EXTRA_DESCRIPTION", info.description)
            }
        }
        _bundleResult.value = bundle
    }

    //endregion

    private fun startGateway(url: String) {
        // Only the most recent listener is kept for disposal in onCleared.
        request = GatewayListener(url).apply {
            setListener { request, _, response ->
                if (response == null) return@setListener
                val payload = AuthorityPayload().fromJson(response.toString())
                postResult(Result.success(payload))
                // Disposing after the first non-null response means each gateway posts at most one
                // authority result.
                request.dispose()
            }
        }
    }

    private var timerTask: TimerTask? = null
    private var timer: Timer? = null

    private fun scheduleTimeout(seconds: Long) {
        timerTask = object : TimerTask() {
            override fun run() {
                _finishedResult.postValue(Unit)
            }
        }
        // Cancelling the old Timer also discards its scheduled task, so only one timeout is ever
        // pending.
        timer?.cancel()
        // For example, 300 seconds schedules the task at 300000 ms; the task uses postValue
        // because it runs on the Timer's background thread.
        timer = Timer().apply { schedule(timerTask, seconds * 1000) }
    }

    private fun postResult(result: Result<AuthorityPayload>) {
        // Failures reach only authorityResult; the global listener is called for successes alone.
        _authorityResult.value = result
        if (result.isSuccess) {
            PaymentListenerHolder.listener?.onPaymentResult(paymentResultOf(result.getOrNull()))
        }
    }

    private fun readPaymentMethod(bundle: Bundle?) {
        // A missing or null method extra leaves paymentMethodResult untouched.
        bundle?.apply {
            (getSerializable("EXTRA_PAYMENT_METHOD") as PaymentMethod?)?.let { selectPaymentMethod(it) }
        }
    }

    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
        callback: (Boolean) -> Unit
    ) {
        // The callback is stored even for actions that never invoke it.
        resultCallback = callback
        intent?.apply {
            when (action) {
                "com.zarinpal.provider.mpg.payment.result" -> {
                    // The intent's data URI carries id, token and amount as query parameters.
                    handlePaymentResult(data)
                }
                "ACTION_PAYMENT_INVOKE" -> readPaymentMethod(extras)
                "ACTION_SKU_AUTHORITY_RETRIEVED" -> {
                    val purchase =
                        getSerializableExtra("EXTRA_PURCHASE_REQUEST") as Purchase
                    checkoutPurchase(purchase)
                }
            }
        }
    }

    private fun handlePaymentResult(uri: Uri?) {
        uri?.apply {
            // A missing parameter throws IllegalStateException before verification starts, and a
            // non-numeric amount throws NumberFormatException.
            val id = getQueryParameter("id") ?: error("id is Null")
            val token = getQueryParameter("token") ?: error("token is Null")
            val amount = (getQueryParameter("amount") ?: error("amount is Null")).toLong()
            viewModelScope.launch {
                // Only a failed verification is reported here
                val verified = try {
                    PaymentVerifier().verify(id, token, amount)
                    true
                } catch (e: Throwable) {
                    postResult(Result.failure(e))
                    false
                }
                // The callback gets true when verify returns normally and false after any
                // Throwable, including coroutine cancellation.
                resultCallback?.invoke(verified)
            }
        }
    }


    fun selectPaymentMethod(paymentMethod: PaymentMethod) {
        // Sets value directly, so it must be called on the main thread.
        _paymentMethodResult.value = paymentMethod
    }

    override fun onCleared() {
        super.onCleared()
        timerTask?.cancel()
        timer?.cancel()
        request?.dispose()
        resultCallback = null
    }

    companion object
}
