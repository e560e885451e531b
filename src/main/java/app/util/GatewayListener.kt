package app.util

import android.os.Handler
import android.os.Looper
import app.repository.Gateway
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest

/**
 * Listens at a checkout's gateway [url]: asks it every second and hands each pushed message
 * (or error) to the listener, on the main thread, until disposed.
 */
class GatewayListener(private val url: String) {

    private val handler = Handler(Looper.getMainLooper())
    private var listener: ((request: GatewayListener, error: Any?, response: Any?) -> Unit)? = null
    private var disposed = false

    fun setListener(listener: (request: GatewayListener, error: Any?, response: Any?) -> Unit) {
        this.listener = listener
        listen()
    }

    private fun listen() {
        if (disposed) return
        Gateway.queue().add(StringRequest(Request.Method.GET, url, { response ->
            if (!disposed && response.isNotEmpty()) listener?.invoke(this, null, response)
            handler.postDelayed(::listen, 1000)
        }, { error ->
            if (!disposed) listener?.invoke(this, error, null)
            handler.postDelayed(::listen, 1000)
        }))
    }

    fun dispose() {
        disposed = true
        handler.removeCallbacksAndMessages(null)
    }
}
