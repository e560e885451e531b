/*
 * Pays a Shetab authority. pay launches a coroutine that calls the repository with the authority
 * and a signature derived from it and the host app's package name. It then delivers either the
 * payment or the caught exception on one LiveData, which is returned to every caller.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import app.base.BaseViewModel
import app.core.SingleLiveEvent
import app.coroutine.launchCoroutine
import app.payment.ShetabPayment
import app.repository.ShetabRepository
import app.util.toMD5
import com.zarinpal.provider.core.ZarinPalCoreProvider

class ShetabPaymentViewModel : BaseViewModel() {

    private val repository = ShetabRepository()

    private val resultLiveData = SingleLiveEvent<Result<ShetabPayment>>()
    fun pay(
        authority: String,
        signature: String? = null
    ): LiveData<Result<ShetabPayment>> {
        launchCoroutine {
            // runCatching turns any repository exception into Result.failure, so the coroutine
            // does not fail.
            val result = kotlin.runCatching {
                repository.pay(authority, authority.computeSignature())
            }
            resultLiveData.value = result
        }
        return resultLiveData
    }

    // Hashes the authority together with the host app's package name
    private fun String.computeSignature(): String {
        return kotlin.run {
            // With no context reference, packageName is null and the string contains the literal
            // text null.
            val packageName = ZarinPalCoreProvider.contextReference?.get()?.packageName
            "$this-app.zarinpal-${packageName}".toMD5()
        }
    }

}
