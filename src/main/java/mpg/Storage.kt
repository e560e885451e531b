package mpg

import android.content.Context
import com.zarinpal.provider.core.ZarinPalCoreProvider

/**
 * The MPG's small key-value store (shared preferences "mpg").
 */
object Storage {
    fun save(key: String, value: String) {
        ZarinPalCoreProvider.contextReference?.get()?.getSharedPreferences("mpg", Context.MODE_PRIVATE)?.edit()?.putString(key, value)?.apply()
    }
}
