/*
 * Shows a payment receipt: a status message, colour and icon, the transaction line, and a close
 * button that finishes the activity. newInstance packs a PaymentReceipt into the arguments, and
 * bindViews reads them back. Views are reached through findCachedView, which stores each lookup by
 * id. onDestroyView empties that store, so lookups after the view is recreated start fresh.
 */
package app.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.irancell_charge.app.R
import com.zarinpal.provider.core.view.ButtonProgress

class ReceiptFragment : BaseResultFragment() {

    override fun getLayoutId(parent: ViewGroup?): Int = R.layout.fragment_payment_receipt

    override fun bindViews(view: View) {
        // Status starts as failure and switches to success only when the flag below is set.
        var statusValue = getString(R.string.zp_sdk_status_false)
        var statusColor = requireContext().colorCompat(R.color.colorAccent)
        var statusImage = R.drawable.ic_close

        val transaction = arguments?.getString("EXTRA_TRANSACTION_RECEIPT")

        // Comparing with true treats missing arguments or a missing flag as failure.
        if (arguments?.getBoolean("EXTRA_IS_OK_RESULT") == true) {
            statusValue = getString(R.string.zp_sdk_status_true)
            statusColor = requireContext().colorCompat(R.color.payment_success_color)
            statusImage = R.drawable.ic_check
        }

        (findCachedView(R.id.status_message) as AppCompatTextView).apply {
            text = statusValue
            setTextColor(statusColor)
        }

        (findCachedView(R.id.status_image) as AppCompatImageView).apply {
            setImageResource(statusImage)
            fade(delay = 2_000)
        }

        (findCachedView(R.id.txt_transaction) as AppCompatTextView).text = getString(R.string.S_RECEIPT_TITLE) + " " + transaction
        (findCachedView(R.id.bt_close) as ButtonProgress).setOnClickListener {
            activity?.finish()
        }

    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    private var viewCache: HashMap<Int, View?>? = null

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }


    /**
     * Creates the map on first use. On a miss it searches the current root view and stores the
     * result, so later calls for the same id skip the search. Returns null when the fragment has
     * no view.
     */
    fun findCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = hashMapOf()
        }
        var view = viewCache!![resId]
        // A stored null also counts as a miss, so an id not found earlier is searched for again.
        if (view == null) {
            val rootView = getView() ?: return null
            view = rootView.findViewById(resId)
            viewCache?.set(resId, view)
        }
        return view
    }

    companion object {

        fun newInstance(receipt: PaymentReceipt): ReceiptFragment =
            ReceiptFragment().apply {
                arguments = Bundle().apply {
                    // Only the exact status "OK" counts as success; any other value, including
                    // null, sets the flag to false.
                    putBoolean("EXTRA_IS_OK_RESULT", receipt.paymentStatus == "OK")
                    putString("EXTRA_NAME_RECEIPT", receipt.username)
                    putLong("EXTRA_AMOUNT_RECEIPT", receipt.amount)
                    putString("EXTRA_TRANSACTION_RECEIPT", receipt.transaction)
                    putString("EXTRA_DATE_RECEIPT", receipt.dateTime)
                }
            }

    }
}
