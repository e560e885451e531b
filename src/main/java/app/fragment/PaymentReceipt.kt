package app.fragment

/**
 * What the receipt shows; [paymentStatus] "OK" is a paid payment.
 */
class PaymentReceipt(
    val paymentStatus: String?,
    val username: String?,
    val amount: Long,
    val transaction: String?,
    val dateTime: String?
)
