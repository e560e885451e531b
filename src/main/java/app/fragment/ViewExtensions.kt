package app.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import util.JsonParser
import java.util.Locale

/**
 * Fades the view from [from] to [to] alpha in [duration] ms after [delay] ms; [reverse] fades back.
 */
fun View.fade(from: Float = 0F, to: Float = 1F, duration: Long = 300, delay: Long = 0, reverse: Boolean = false) {
    alpha = if (reverse) to else from
    animate().alpha(if (reverse) from else to).setDuration(duration).setStartDelay(delay).start()
}

/**
 * true hides the view (GONE), false shows it.
 */
fun View.setHidden(hidden: Boolean) {
    visibility = if (hidden) View.GONE else View.VISIBLE
}

fun Context.colorCompat(@ColorRes color: Int) = ContextCompat.getColor(this, color)

fun TextView.font(style: Int) = setTypeface(typeface, style)

/**
 * Sets a typeface style on every TextView of a view tree.
 */
object FontManager {
    fun applyFont(view: View, style: Int) {
        if (view is TextView) view.font(style)
        if (view is ViewGroup) for (i in 0 until view.childCount) applyFont(view.getChildAt(i), style)
    }
}

/**
 * The amount with thousands separators, then " " and [suffix] when one is given: 50000 gives "50,000".
 */
fun Long.getFormattedAmount(suffix: String? = null) = String.format(Locale.US, "%,d", this) + (suffix?.let { " $it" } ?: "")

fun String.copyToClipboard(context: Context) =
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(this, this))

fun <T> String.deserialize(cls: Class<T>): T? = JsonParser.fromJson(this, cls)
