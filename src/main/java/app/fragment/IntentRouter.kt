/*
 * Stamps the fragment's class name into the intent as "fragment_name", then sets it on
 * resultRelay.
 */
package app.fragment

import android.content.Intent

fun BaseResultFragment?.routeResult(intent: Intent?) {
    intent?.putExtra("fragment_name", this?.javaClass?.name)
    this?.resultRelay?.setValue(intent)
}
