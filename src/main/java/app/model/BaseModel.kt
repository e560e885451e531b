package app.model

/**
 * Base of the purchase models.
 */
open class BaseModel : Purchase()
