/*
 * Shows one payment's authority, merchant name, description, amount and merchant logo, all read
 * from the arguments bundle. bindViews finds the views in the content layout and then calls
 * bindArguments to fill them. updateDiscount and setAuthority can be called again afterwards to
 * change the amount and authority shown. Amounts with a currency use the toman string.
 */
package app.fragment

import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.irancell_charge.app.R
import com.zarinpal.provider.view.customView.LogoView

class PaymentDetailFragment : BaseResultFragment() {

    private var viewCache: HashMap<Int, View>? = null

    private lateinit var txtAuthority: TextView

    lateinit var txtName: TextView

    private lateinit var txtDescription: TextView

    private lateinit var txtMerchantName: TextView

    private lateinit var txtAmount: TextView

    private lateinit var holderOfRight: View

    private lateinit var imgMerchant: LogoView

    private lateinit var txtDiscount: TextView

    override fun getLayoutId(parent: ViewGroup?): Int = R.layout.fragment_payment_detail

    override fun bindViews(view: View) {
        txtAuthority = view.findViewById(R.id.txt_authority)
        txtName = view.findViewById(R.id.txt_name)
        txtDescription = view.findViewById(R.id.txt_description)
        txtMerchantName = view.findViewById(R.id.txt_name_of_merchant)
        imgMerchant = view.findViewById(R.id.img_merchant)
        txtAmount = view.findViewById(R.id.txt_amount)
        holderOfRight = view.findViewById(R.id.holder_of_right)
        txtDiscount = view.findViewById(R.id.txt_discount)
        bindArguments()
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * With a discount, the original amount goes into txtDiscount, struck through and without a
     * currency, while txtAmount shows the difference. For example, amount 50000 and discount 5000
     * shows 45000 with the currency. amount is null only when there are no arguments; a missing
     * key reads as 0.
     */
    fun updateDiscount(discount: Long?) {
        val amount = arguments?.getLong("EXTRA_AMOUNT")
        val currencyText = getString(R.string.zp_sdk_toman)

        if (discount == null) {
            txtDiscount.setHidden(true)
            // Without a discount, the strike-through view is hidden and the full amount shown.
            txtAmount.text = arguments?.getLong("EXTRA_AMOUNT")?.getFormattedAmount(currencyText)
        } else {
            val discountedAmount = amount?.minus(discount)
            txtDiscount.text = amount?.getFormattedAmount()
            // OR-ing adds the strike-through while keeping the view's other paint flags.
            txtDiscount.paintFlags = txtDiscount.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            txtDiscount.setHidden(false)
            txtAmount.text = discountedAmount?.getFormattedAmount(currencyText)
        }
    }

    /**
     * Shows the authority as "#" followed by its number with every "A" removed,
     * and copies that number on click. Without an authority the SKU id is shown.
     * */
    fun setAuthority(authority: String?) {

        // toBigInteger throws NumberFormatException if anything other than digits remains after
        // every "A" is removed, including an empty string.
        if (authority != null)
            // Leading zeros are dropped: "A00012345" shows "#12345".
            txtAuthority.text = String.format("#%s", authority?.replace("A","")?.toBigInteger().toString())
                .apply {
                    txtAuthority.setOnClickListener { v ->
                        txtAuthority.text.toString().replace("#","",false).copyToClipboard(v.context)
                        Toast.makeText(v.context,getText(R.string.title_copy_clipboard),Toast.LENGTH_SHORT).show()
                    }
                }

        else
            txtAuthority.text = arguments?.getString("EXTRA_SKU_ID")
    }

    /**
     * Runs from bindViews, so every view used here has just been looked up. The amount set here
     * has no discount applied until updateDiscount is called.
     */
    private fun bindArguments() {
        arguments.also {
            setAuthority(it?.getString("EXTRA_AUTHORITY"))
            txtMerchantName.text = it?.getString("EXTRA_MERCHANT_NAME")
            txtDescription.text = it?.getString("EXTRA_DESCRIPTION")

            // Bundle.getLong returns 0 for a missing key, so a missing amount shows as 0.
            txtAmount.text = it?.getLong("EXTRA_AMOUNT")?.getFormattedAmount(getString(R.string.zp_sdk_toman))

            // The stored avatar value gets the https: scheme prepended, so a value starting with
            // // becomes an https URL.
            imgMerchant.loadInto("https:" + it?.getString("EXTRA_MERCHANT_AVATAR"))

            txtAuthority.font(Typeface.BOLD)
            txtName.font(Typeface.BOLD)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object
}
