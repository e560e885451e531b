package app.payment

/**
 * A card payment started at the gateway: the bank page to open for [authority].
 */
class ShetabPayment(val authority: String? = null, val url: String? = null)
