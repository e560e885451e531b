package app.model

import k6.c_2

class PaymentRequest : BaseModel() {
    @c_2("Amount")
    private var amount: Long = 0
    @c_2("Description")
    private var description: String? = null
    @c_2("Email")
    private var email: String? = null
    @c_2("Mobile")
    private var mobile: String? = null
    @c_2("CallbackURL")
    private var callbackURL: String? = null
    @c_2("MerchantID")
    private var merchantID: String? = null
}
