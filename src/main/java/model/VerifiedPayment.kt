package model

/**
 * The MPG payment session of a deep link.
 */
class VerifiedPayment {
    var token: String = ""
    var authorities: List<String>? = null
}
