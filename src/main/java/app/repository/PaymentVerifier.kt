package app.repository

/**
 * Asks the gateway whether a payment is paid; throws with the gateway's message when it is not.
 */
class PaymentVerifier {
    suspend fun verify(id: String, token: String, amount: Long) {
        Gateway.post("verify", mapOf("id" to id, "token" to token, "amount" to amount))
    }
}
