/*
 * A RecyclerView adapter that builds each row in code as a padded TextView, with no layout.
 * Binding sets the method's title and a click handler that passes the item, view and position to
 * the optional onItemClickListener.
 */
package app.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.payment.PaymentInfo.PaymentMethod

abstract class OnItemClickListener<T> {
    abstract fun onItemClick(item: T, v: View, position: Int)
}

/**
 * One row per payment method, showing its title; a tap goes to [onItemClickListener].
 */
class PaymentMethodAdapter(private val list: List<PaymentMethod>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * While this is null, taps do nothing.
     */
    var onItemClickListener: OnItemClickListener<PaymentMethod>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(32, 32, 32, 32) }) {}

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = list[position].title
        // position is captured at bind time, so the callback reports the row as it was when bound.
        holder.itemView.setOnClickListener { onItemClickListener?.onItemClick(list[position], it, position) }
    }
}
