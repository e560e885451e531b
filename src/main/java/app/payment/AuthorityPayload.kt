package app.payment

import util.JsonParser

/**
 * What the gateway pushes for a checkout: its authority and status ("OK" when paid).
 */
class AuthorityPayload {
    var authority: String? = null
    var status: String? = null

    fun fromJson(json: String): AuthorityPayload = JsonParser.fromJson(json, AuthorityPayload::class.java)
}
