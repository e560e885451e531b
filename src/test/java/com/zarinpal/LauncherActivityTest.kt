/*
 * Robolectric tests of the payment launcher activity, run against the server that the
 * StubServerRule field provides. Each test either runs checkout() or launches the activity with
 * one intent input: an authority, a Product, a payment request or a result intent for the mobile
 * gateway. It then polls with waitFor until the asynchronous work shows, and checks the text
 * views, toasts, started intents or the payment listener. Some tests change state kept in statics
 * (PaymentListenerHolder.listener, GatewayEndpoints.timeoutSeconds,
 * ZarinPalCoreProvider.contextReference); the first two are put back in finally blocks so later
 * tests start from the usual values.
 */
package com.zarinpal

import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import app.core.PaymentResult
import app.model.Product
import app.util.PaymentListener
import app.util.PaymentListenerHolder
import com.brineno.app.charge.StubServerRule
import com.google.gson.Gson
import com.irancell_charge.app.R
import com.zarinpal.provider.core.ZarinPalCoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.GatewayEndpoints
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun paymentRequestShowsInvoiceAndMethods() {
        val activity = checkout().get()
        // The default checkout is 50000, shown with a thousands separator and the currency word.
        assertEquals("50,000 تومان", text(activity, R.id.txt_amount))
        assertEquals("فروشگاه شارژ", text(activity, R.id.txt_name_of_merchant))
        // The authority's number is past Int: shown whole, without "A" and leading zeros.
        assertEquals("#" + authorityOf(activity).substring(1).toBigInteger(), text(activity, R.id.txt_authority))
        assertEquals(2, methods(activity)!!.childCount)
    }

    @Test
    fun merchantAuthorityChecksOutItsOrder() {
        // A checkout of 7000 makes a real order, and a fresh launch then gets only its authority.
        // Seeing "7,000" rather than the default "50,000" proves the order was fetched by that
        // authority.
        val authority = authorityOf(checkout(7000).get())
        val activity = launch(Intent().putExtra("EXTRA_AUTHORITY", authority)).get()
        // The methods view appears only once the order has been fetched, so the test waits for it
        // before reading the amount.
        waitFor { methods(activity) != null }
        assertEquals("7,000 تومان", text(activity, R.id.txt_amount))
    }

    @Test
    fun invalidAuthorityIsRefusedWithTheModelsMessage() {
        val activity = launch(Intent().putExtra("EXTRA_AUTHORITY", "A123")).get()
        assertEquals("The authority is Invalid.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun skuProductChecksOutThenGetsItsAuthority() {
        // The JSON carries only productId; every other Product field keeps whatever Gson gives a
        // missing field.
        val product = Gson().fromJson("""{"productId":"sku_gold"}""", Product::class.java)
        val activity = launch(Intent().putExtra("EXTRA_PURCHASE_REQUEST", product)).get()
        waitFor { methods(activity) != null }
        // Until a method is chosen, the authority view shows the SKU. The click then makes the
        // authority, and the view switches to the "#" form.
        assertEquals("sku_gold", text(activity, R.id.txt_authority))
        assertEquals("50,000 تومان", text(activity, R.id.txt_amount))
        methods(activity)!!.getChildAt(0).performClick()
        waitFor { text(activity, R.id.txt_authority)!!.startsWith("#") }
        assertEquals("#" + authorityOf(activity).substring(1).toBigInteger(), text(activity, R.id.txt_authority))
    }

    @Test
    fun chosenMethodPaysByCardWithASignedAuthority() {
        val activity = checkout().get()
        methods(activity)!!.getChildAt(0).performClick()
        assertEquals("shetab", activity.viewModel.paymentMethodResult.value!!.id)
        // peekNextStartedActivity leaves the intent queued, so the polling does not consume the
        // intent that nextStartedActivity takes on the next line.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val bank = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, bank.action)
        assertEquals("https://gateway.example/pg/sdk/StartPay/" + authorityOf(activity), bank.dataString)
    }

    @Test
    fun cardPaymentSignedForAnotherAppIsRefused() {
        val activity = checkout().get()
        val app = RuntimeEnvironment.getApplication()
        // The wrapper is swapped in after checkout(), so only the steps from the method click on
        // see the other package name, and the signature check refuses them.
        ZarinPalCoreProvider.contextReference = WeakReference(object : ContextWrapper(app) {
            override fun getPackageName() = "other.app"
        })
        methods(activity)!!.getChildAt(0).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Invalid signature" }
        // A null next intent means no bank page was opened.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun gatewayPushReachesTheListenerOncePaid() {
        var pushed: PaymentResult? = null
        // The listener must be in place before the checkout so that the push is caught; the
        // finally block clears it because the holder is global.
        PaymentListenerHolder.listener = object : PaymentListener {
            override fun onPaymentResult(result: PaymentResult) {
                pushed = result
            }
        }
        try {
            val activity = checkout().get()
            // markPaid sets the order as paid on the stub server. The result must then reach both
            // the listener and the status view.
            GatewayEndpoints.markPaid(stub.server, authorityOf(activity))
            waitFor { pushed != null }
            assertEquals(authorityOf(activity), pushed!!.authority)
            assertTrue(pushed!!.isPaid)
            waitFor { text(activity, R.id.status_message) == "موفق" }
        } finally {
            PaymentListenerHolder.listener = null
        }
    }

    @Test
    fun checkoutTimesOutWithAFailedReceipt() {
        // With a one-second gateway timeout the failed receipt comes quickly. The value is static,
        // so 900 is restored even if the test fails.
        GatewayEndpoints.timeoutSeconds = 1
        try {
            val activity = launch(Intent().putExtra("EXTRA_PURCHASE_REQUEST", paymentRequest())).get()
            waitFor { text(activity, R.id.status_message) == "ناموفق" }
            assertEquals("تراکنش " + authorityOf(activity), text(activity, R.id.txt_transaction))
        } finally {
            GatewayEndpoints.timeoutSeconds = 900
        }
    }

    @Test
    fun mpgResultIsVerifiedUnpaidThenPaid() {
        val order = checkout()
        val authority = authorityOf(order.get())
        val token = mpgLink(order.get()).getQueryParameter("token")
        order.destroy()
        val result = Intent("com.zarinpal.provider.mpg.payment.result", Uri.parse("mpg://result?id=$authority&token=$token&amount=50000"))
        val activity = launch(result).get()
        waitFor { text(activity, R.id.status_message) == "ناموفق" }
        assertEquals("تراکنش $authority", text(activity, R.id.txt_transaction))

        GatewayEndpoints.markPaid(stub.server, authority)
        // The same result intent is handled again on the same activity. Now that the order is
        // marked paid, verification turns the status from failure to success.
        activity.handleResult(-1, -1, result)
        waitFor { text(activity, R.id.status_message) == "موفق" }
        activity.findViewById<android.view.View>(R.id.bt_close).performClick()
        assertTrue(activity.isFinishing)
    }
}
