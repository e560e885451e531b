/*
 * Holds a payment request's fields with Gson @SerializedName keys, so JSON uses names such as
 * Amount and MerchantID. Amount defaults to 0 and every other field to null.
 */
package app.model

import com.google.gson.annotations.SerializedName

class PaymentRequest : BaseModel() {
    @SerializedName("Amount")
    private var amount: Long = 0
    @SerializedName("Description")
    private var description: String? = null
    @SerializedName("Email")
    private var email: String? = null
    @SerializedName("Mobile")
    private var mobile: String? = null
    @SerializedName("CallbackURL")
    private var callbackURL: String? = null
    @SerializedName("MerchantID")
    private var merchantID: String? = null
}
