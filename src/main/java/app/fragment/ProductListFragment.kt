/*
 * Shows the payment methods held in the EXTRA_SERIALIZED_OBJECT argument as a vertical
 * RecyclerView. The string is deserialized into PaymentMethods in bindViews and handed to
 * bindItems, which builds the adapter. Tapping an item wraps it in an ACTION_PAYMENT_INVOKE intent
 * and sends it through routeResult, which relays it to the hosting activity.
 */
package app.fragment

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.payment.PaymentInfo.PaymentMethod
import com.irancell_charge.app.R

class ProductListFragment : BaseResultFragment() {

    /**
     * If the argument is missing or holds no list, the adapter is null and the RecyclerView gets
     * no adapter.
     */
    private fun bindItems(paymentMethods: PaymentMethods?) {
        // bindViews runs from onViewCreated, so the root view is already set here.
        val parentLayout = view

        val adapter = paymentMethods?.paymentMethods?.let {
            PaymentMethodAdapter(it)
        }

        adapter?.onItemClickListener = object : OnItemClickListener<PaymentMethod>() {
            override fun onItemClick(item: PaymentMethod, v: View, position: Int) {
                val intent = Intent().apply {
                    action = "ACTION_PAYMENT_INVOKE"
                    putExtra("EXTRA_PAYMENT_METHOD", item)
                }

                // routeResult adds this fragment's class name and posts the intent on resultRelay.
                routeResult(intent)
            }

        }

        parentLayout?.findViewById<RecyclerView>(R.id.productList)?.let {
            it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            it.adapter = adapter
        }
    }

    override fun getLayoutId(parent: ViewGroup?): Int = R.layout.fragment_product_list

    override fun bindViews(view: View) {
        val paymentMethods = arguments?.getString("EXTRA_SERIALIZED_OBJECT")?.let {
            it.deserialize(PaymentMethods::class.java)
        }
        bindItems(paymentMethods)
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    private var viewCache: HashMap<Int, View>? = null

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
    }
}
