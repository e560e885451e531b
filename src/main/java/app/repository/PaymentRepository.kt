/*
 * Thin calls to Gateway.post. checkout and productInfo parse the reply into PaymentInfo and
 * SkuPaymentInfo. authority sends its arguments as a map and returns the reply's authority string.
 */
package app.repository

import app.model.Product
import app.model.Purchase
import app.payment.PaymentInfo
import app.payment.PurchaseInfo
import app.payment.SkuPaymentInfo

/**
 * Checkout, SKU product and SKU authority at the payment gateway.
 */
class PaymentRepository {

    suspend fun checkout(purchase: Purchase): PurchaseInfo = Gateway.post("checkout", purchase, PaymentInfo::class.java)

    suspend fun productInfo(product: Product): PurchaseInfo = Gateway.post("sku", product, SkuPaymentInfo::class.java)

    /**
     * getString throws JSONException when the reply has no authority field.
     */
    suspend fun authority(
        id: String,
        skuName: String?,
        skuValue: String?,
        skuType: String?,
        description: String?,
        authorityType: String?
    ): String = Gateway.post(
        "authority",
        mapOf(
            "id" to id, "skuName" to skuName, "skuValue" to skuValue, "skuType" to skuType,
            "description" to description, "authorityType" to authorityType
        )
    ).getString("authority")
}
