package com.zarinpal

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.PaymentRequest
import com.google.gson.Gson
import com.irancell_charge.app.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The merchant of stubs/data/gateway.json. */
const val MERCHANT = "0f6a7b1c-2d3e-4f50-8a9b-0c1d2e3f4a5b"

/** Runs the main looper (its clock too, for the gateway listener's polls) until [condition] holds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within 10 s" }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }
}

fun paymentRequest(amount: Long = 50000): PaymentRequest = Gson().fromJson(
    """{"MerchantID":"$MERCHANT","Amount":$amount,"Description":"سفارش پرداخت"}""", PaymentRequest::class.java
)

fun launch(intent: Intent): ActivityController<LauncherActivity> =
    Robolectric.buildActivity(LauncherActivity::class.java, intent).setup()

/** Checks out a payment request and waits for its payment-method list. */
fun checkout(amount: Long = 50000): ActivityController<LauncherActivity> =
    launch(Intent().putExtra("EXTRA_PURCHASE_REQUEST", paymentRequest(amount))).also { waitFor { methods(it.get()) != null } }

fun methods(activity: LauncherActivity) = activity.findViewById<RecyclerView>(R.id.productList)?.takeIf { it.childCount > 0 }

fun text(activity: LauncherActivity, id: Int) = activity.findViewById<TextView>(id)?.text?.toString()

fun authorityOf(activity: LauncherActivity) = activity.viewModel.bundleResult.value!!.getString("EXTRA_AUTHORITY")!!

/** Chooses mobile payment and gives the MPG link that the host opens. */
fun mpgLink(activity: LauncherActivity): Uri {
    methods(activity)!!.getChildAt(1).performClick()
    waitFor { shadowOf(activity).peekNextStartedActivity() != null }
    return shadowOf(activity).nextStartedActivity.data!!
}
