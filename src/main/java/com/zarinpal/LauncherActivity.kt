/*
 * Drives a checkout through LiveData from MasterBottomSheetViewModel. onCreate registers every
 * observer first, then either routes a result intent (any intent with an action) to handleResult
 * or builds the purchase to check out. The invoice Bundle and the authority string are shared by
 * the observers, pay and showReceipt. Each invoice emission replaces both, and a result link's id
 * query parameter overrides the authority. pay picks one of three paths by whether an authority is
 * known and by the method id, and every path's failure ends in a toast through refuse.
 */
package com.zarinpal

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.coroutine.launchCoroutine
import app.fragment.PaymentDetailFragment
import app.fragment.PaymentReceipt
import app.fragment.ProductListFragment
import app.fragment.ReceiptFragment
import app.model.MerchantAuthority
import app.model.Purchase
import app.payment.PaymentInfo.PaymentMethod
import app.payment.ShetabPayment
import app.viewmodel.MasterBottomSheetViewModel
import app.viewmodel.ShetabPaymentViewModel
import app.viewmodel.SkuDetailsFragmentViewModel
import com.irancell_charge.app.R
import com.zarinpal.provider.core.ZarinPalCoreProvider
import repository.PaymentRepository
import java.lang.ref.WeakReference

/**
 * Host of the payment fragments. Checks out the Purchase it is started with (extra
 * EXTRA_PURCHASE_REQUEST, or a merchant authority in EXTRA_AUTHORITY), shows the invoice and the
 * payment methods, pays by the chosen one (a SKU first gets its authority): by card in the bank
 * page, by mobile payment (mpg) in the gateway's MPG link, and shows the receipt. An MPG result
 * link (action com.zarinpal.provider.mpg.payment.result) is verified.
 */
class LauncherActivity : AppCompatActivity() {

    /**
     * Each lazy lookup returns the ViewModel scoped to this activity, so the same instance
     * survives configuration changes while the activity lives.
     */
    val viewModel by lazy { ViewModelProvider(this).get(MasterBottomSheetViewModel::class.java) }
    private val cardViewModel by lazy { ViewModelProvider(this).get(ShetabPaymentViewModel::class.java) }
    private val skuViewModel by lazy { ViewModelProvider(this).get(SkuDetailsFragmentViewModel::class.java) }
    /**
     * Replaced whole each time bundleResult emits; a null emission yields an empty Bundle, so the
     * later getString and getLong calls read null and 0 instead of failing.
     */
    private var invoice = Bundle()
    /**
     * Stays null until the invoice carries EXTRA_AUTHORITY or a result link carries an id; pay
     * takes null to mean the SKU path.
     */
    private var authority: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        // Set before any view model work so that Storage and other readers of ZarinPalCoreProvider
        // find a context; the application context keeps the reference from holding this activity.
        ZarinPalCoreProvider.contextReference = WeakReference(applicationContext)
        viewModel.bundleResult.observe(this) {
            invoice = it ?: Bundle()
            authority = invoice.getString("EXTRA_AUTHORITY")
            show(R.id.invoice_container, PaymentDetailFragment().apply { arguments = invoice })
        }
        viewModel.paymentMethodResult.observe(this) { pay(it) }
        viewModel.authorityResult.observe(this) { result ->
            showReceipt(result.getOrNull()?.status == "OK")
        }
        // Any finish signal shows a failed receipt.
        viewModel.finishedResult.observe(this) { showReceipt(false) }
        // The observers above must be registered before this early return, because a failed
        // verification is reported through authorityResult; any intent with an action, such as the
        // MPG result link, is treated as a result rather than a new checkout.
        if (intent.action != null) {
            handleResult(-1, RESULT_OK, intent)
            return
        }
        // A missing EXTRA_PURCHASE_REQUEST falls back to a MerchantAuthority built from
        // EXTRA_AUTHORITY; a throw here, such as an extra of another type failing the cast,
        // reaches onFailure, which closes the activity.
        runCatching {
            intent.getSerializableExtra("EXTRA_PURCHASE_REQUEST") as Purchase?
                ?: MerchantAuthority(intent.getStringExtra("EXTRA_AUTHORITY").orEmpty())
        }.onSuccess { purchase ->
            viewModel.checkoutPurchase(purchase).observe(this) { result ->
                result.onSuccess { show(R.id.method_container, ProductListFragment().apply { arguments = it }) }
                    .onFailure(::refuse)
            }
        }.onFailure {
            refuse(it)
            finish()
        }
    }

    /**
     * When LauncherActivity is already on top, the MPG screen's CLEAR_TOP and SINGLE_TOP start
     * delivers the result link here instead of to onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleResult(-1, RESULT_OK, intent)
    }

    /**
     * Takes the link's id as the authority when present and otherwise keeps the current one, so
     * the receipt shows it; this path shows only a successful receipt.
     */
    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?) {
        authority = data?.data?.getQueryParameter("id") ?: authority
        // A failed verification arrives through authorityResult.
        viewModel.onActivityResult(requestCode, resultCode, data) { verified ->
            if (verified) showReceipt(true)
        }
    }

    /**
     * Example: an invoice with EXTRA_AUTHORITY and method id mpg fetches the MPG link and opens
     * it. The same authority with any other method goes to card payment. No authority first
     * requests one for EXTRA_SKU_ID.
     */
    private fun pay(method: PaymentMethod) {
        // Copied into a local so the null check still holds inside the coroutine and the observer
        // below.
        val authority = authority
        if (authority != null && method.id == "mpg") {
            viewModel.launchCoroutine {
                runCatching { PaymentRepository().link(authority) }
                    .onSuccess { startActivity(Intent(Intent.ACTION_VIEW, it)) }.onFailure(::refuse)
            }
            return
        }
        if (authority != null) {
            cardViewModel.pay(authority).observe(this, cardResult)
            return
        }
        skuViewModel.getAuthority(
            invoice.getString("EXTRA_SKU_ID").orEmpty(), null, null, null, invoice.getString("EXTRA_DESCRIPTION"), null
        ).observe(this) { result ->
            result.onSuccess {
                handleResult(-1, RESULT_OK, Intent("ACTION_SKU_AUTHORITY_RETRIEVED").putExtra("EXTRA_PURCHASE_REQUEST", MerchantAuthority(it)))
            }.onFailure(::refuse)
        }
    }

    /** The bank page of a card payment opens in the browser. */
    private val cardResult = Observer<Result<ShetabPayment>> { result ->
        result.onSuccess { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url))) }.onFailure(::refuse)
    }

    /**
     * The receipt replaces the methods list in method_container, with status OK or NOK, the
     * invoice's EXTRA_AMOUNT (0 when absent) and the current authority.
     */
    private fun showReceipt(ok: Boolean) = show(
        R.id.method_container,
        ReceiptFragment.newInstance(PaymentReceipt(if (ok) "OK" else "NOK", null, invoice.getLong("EXTRA_AMOUNT"), authority, null))
    )

    /**
     * replace drops whatever fragment the container held, so a receipt takes the place of the
     * product list or of an earlier receipt.
     */
    private fun show(container: Int, fragment: Fragment) =
        supportFragmentManager.beginTransaction().replace(container, fragment).commit()

    private fun refuse(error: Throwable) = Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
}
