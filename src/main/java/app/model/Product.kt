/*
 * A model with one nullable productId that stays null unless something writes the field by
 * reflection.
 */
package app.model

class Product : BaseModel() {

    val productId: String? = null
}
