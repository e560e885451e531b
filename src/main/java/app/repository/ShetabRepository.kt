package app.repository

import app.payment.ShetabPayment

/**
 * Starts a card payment of an authority at the gateway.
 */
class ShetabRepository {
    suspend fun pay(authority: String, signature: String): ShetabPayment =
        Gateway.post("shetab/pay", mapOf("authority" to authority, "signature" to signature), ShetabPayment::class.java)
}
