package model

/**
 * The payment parameters an MPG deep link carries; [key] names the stored OTP of the merchant.
 */
class PaymentParams(val merchantId: String? = null) {
    fun key() = "otp_$merchantId"
}
