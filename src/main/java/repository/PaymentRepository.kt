package repository

import android.net.Uri
import app.repository.Gateway
import model.PayRequest
import model.VerifiedPayment

/**
 * The gateway's mobile payment (MPG): its link, session, authorities, OTP and pay.
 */
class PaymentRepository {

    /** The MPG deep link (mpg://payment) of an authority. */
    suspend fun link(authority: String): Uri = Uri.parse(Gateway.post("mpg/link", mapOf("authority" to authority)).getString("url"))

    suspend fun fetchAuthorities(authority: String): List<String> =
        Gateway.post("mpg/authorities", mapOf("authority" to authority)).getJSONArray("authorities")
            .let { list -> List(list.length()) { list.getString(it) } }

    suspend fun fetchPayment(token: String): VerifiedPayment =
        Gateway.post("mpg/payment", mapOf("token" to token), VerifiedPayment::class.java)

    suspend fun sendOtp(pan: String, token: String): Boolean =
        Gateway.post("mpg/otp", mapOf("pan" to pan, "token" to token)).getBoolean("sent")

    /** The result link of the payment (id, token, amount), to verify. */
    suspend fun pay(params: PayRequest): Uri = Uri.parse(Gateway.post("mpg/pay", params).getString("uri"))
}
