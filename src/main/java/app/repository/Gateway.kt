/*
 * Sends JSON POSTs to the gateway by turning Volley's callbacks into a suspending call. post
 * resumes with the response object or throws an IllegalStateException carrying the gateway's
 * message, and cancelling the coroutine cancels the request.
 */
package app.repository

import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.zarinpal.provider.core.ZarinPalCoreProvider
import common.RequestQueueSingleton
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import util.JsonParser
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The payment gateway over HTTP, through the app's Volley queue. A refusal throws with the
 * gateway's message.
 */
object Gateway {

    const val URL = "https://gateway.example/pg/sdk/"

    fun queue() = RequestQueueSingleton.getInstance(ZarinPalCoreProvider.contextReference?.get() ?: error("No context"))

    suspend fun post(path: String, body: Any): JSONObject = suspendCancellableCoroutine { continuation ->
        val request = JsonObjectRequest(Request.Method.POST, URL + path, JSONObject(Gson().toJson(body)),
            { continuation.resume(it) },
            { continuation.resumeWithException(IllegalStateException(message(it))) })
        queue().add(request)
        // Volley delivers nothing for a cancelled request, so a cancelled caller is never resumed.
        continuation.invokeOnCancellation { request.cancel() }
    }

    suspend fun <T> post(path: String, body: Any, cls: Class<T>): T = JsonParser.fromJson(post(path, body).toString(), cls)

    /**
     * Uses the message field of the error body when there is one (an empty string if that field is
     * absent), and otherwise the error's own text.
     */
    private fun message(error: VolleyError) =
        error.networkResponse?.data?.let { JSONObject(String(it)).optString("message") } ?: error.toString()
}
