package com.zarinpal.provider.core

import android.content.Context
import java.lang.ref.WeakReference

/**
 * The application context of the payment component, set by its activities.
 */
object ZarinPalCoreProvider {
    var contextReference: WeakReference<Context>? = null
}
