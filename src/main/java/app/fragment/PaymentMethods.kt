package app.fragment

import app.payment.PaymentInfo.PaymentMethod

/**
 * The payment methods of a checkout, as the method list reads them from its JSON argument.
 */
class PaymentMethods {
    var paymentMethods: List<PaymentMethod>? = null
}
