package app.model

import java.io.Serializable

/**
 * What the host checks out (a payment request, a merchant authority or a SKU product), with its
 * default payment method.
 */
abstract class Purchase : Serializable {
    val bill: Bill = Bill()
}
