package mpg

import com.zarinpal.provider.core.ZarinPalCoreProvider

/**
 * The MPG's small key-value store (shared preferences "mpg").
 */
object Storage {
    fun save(key: String, value: String) {
        ZarinPalCoreProvider.contextReference?.get()?.getSharedPreferences("mpg", 0)?.edit()?.putString(key, value)?.apply()
    }
}
