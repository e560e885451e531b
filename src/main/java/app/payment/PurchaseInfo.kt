package app.payment

import android.os.Bundle
import com.google.gson.Gson
import java.io.Serializable

/**
 * The gateway's answer to a checkout: what is paid for and the payment methods offered.
 */
abstract class PurchaseInfo {
    var paymentMethods: List<PaymentInfo.PaymentMethod>? = null
}

class Merchant(val name: String? = null, val avatar: String? = null)

/**
 * Checkout of a payment request or authority: [url] is where the gateway pushes the result,
 * [timeout] the seconds it waits.
 */
class PaymentInfo : PurchaseInfo() {
    var url: String = ""
    var timeout: Long = 0
    var amount: Long = 0
    var authority: String? = null
    var merchant: Merchant? = null
    var description: String? = null

    class PaymentMethod(val id: String? = null, val title: String? = null) : Serializable
}

/**
 * Checkout of a SKU product.
 */
class SkuPaymentInfo : PurchaseInfo() {
    var amount: Long = 0
    var skuId: String? = null
    var merchant: Merchant? = null
    var description: String? = null
}

/**
 * The answer as arguments of the payment-method list: its JSON under EXTRA_SERIALIZED_OBJECT.
 */
fun PurchaseInfo.toBundle() = Bundle().apply { putString("EXTRA_SERIALIZED_OBJECT", Gson().toJson(this@toBundle)) }
