package app.model

import java.io.Serializable

/**
 * A payment method chosen for a purchase, by its id.
 */
class Bill(val id: String? = null) : Serializable
