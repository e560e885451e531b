package app.util

import app.core.PaymentResult

/**
 * The merchant app's listener for results the gateway pushes.
 */
interface PaymentListener {
    fun onPaymentResult(result: PaymentResult)
}

object PaymentListenerHolder {
    var listener: PaymentListener? = null
}
