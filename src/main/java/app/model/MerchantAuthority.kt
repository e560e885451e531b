/*
 * Wraps an authority string; require throws IllegalArgumentException unless its length is exactly
 * 36.
 */
package app.model

class MerchantAuthority(val authority: String) : BaseModel() {

    init {
        require(authority.length == 36) { "The authority is Invalid." }
    }
}
