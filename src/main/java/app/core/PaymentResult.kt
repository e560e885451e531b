package app.core

import app.payment.AuthorityPayload

/**
 * A gateway push as the merchant app's listener gets it: the authority and whether it is paid.
 */
class PaymentResult(val authority: String?, val isPaid: Boolean)

fun paymentResultOf(payload: AuthorityPayload?) = PaymentResult(payload?.authority, payload?.status == "OK")
