/*
 * Requests a payment authority for a sku. getAuthority passes the sku fields to the repository in
 * a coroutine on the main dispatcher. It returns a new LiveData for each call, which later holds
 * the authority string or the caught exception.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.base.BaseViewModel
import app.repository.PaymentRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SkuDetailsFragmentViewModel : BaseViewModel() {

    private val repository = PaymentRepository()

    fun getAuthority(
        id: String,
        skuName: String?,
        skuValue: String?,
        skuType: String?,
        description: String?,
        authorityType: String?
    ): LiveData<Result<String>> {
        // Each call gets its own LiveData, so results from concurrent requests never overwrite
        // each other.
        val liveData = MutableLiveData<Result<String>>()
        // This standalone scope is not cancelled when the view model is cleared, so the request
        // runs until the repository returns.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val authority = repository.authority(
                    id,
                    skuName,
                    skuValue,
                    skuType,
                    description,
                    authorityType
                )
                liveData.value = Result.success(authority)
            } catch (e: Exception) {
                liveData.value = Result.failure(e)
            }
        }
        return liveData
    }
}
