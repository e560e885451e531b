package model

/**
 * An MPG payment: the session token, the card number and the OTP sent for it.
 */
class PayRequest(val token: String, val pan: String, val otp: String)
