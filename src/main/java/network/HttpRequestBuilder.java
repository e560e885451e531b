/*
 * By default the builder sends a GET with no parameters or headers and uses Volley's default
 * timeout and retry count; each setter returns this for chaining. send calls onStart synchronously
 * and then queues a StringRequest. Its listeners turn Volley's outcome into RequestCallback's
 * onSuccess or onFailure, each followed by onFinish. The context from setContext selects the queue
 * through RequestQueueSingleton, so it must be set before send.
 */
package network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import common.RequestQueueSingleton;

/**
 * The app's HTTP client: a Volley StringRequest on the queue of RequestQueueSingleton, with form
 * parameters, headers, timeout and retries. The callback runs on the main thread.
 */
public class HttpRequestBuilder {

    private Context context;
    private String url;
    private int method = Request.Method.GET;
    // 1 = form fields, the only body type the callers send.
    private byte bodyType = 1;
    private Map<String, String> params = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();
    private int timeoutMs = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
    private int retries = DefaultRetryPolicy.DEFAULT_MAX_RETRIES;

    public HttpRequestBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public HttpRequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    /** Volley's Request.Method: 0 GET, 1 POST. */
    public HttpRequestBuilder setMethod(int method) {
        this.method = method;
        return this;
    }

    public HttpRequestBuilder setBodyType(byte bodyType) {
        this.bodyType = bodyType;
        return this;
    }

    public HttpRequestBuilder setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public HttpRequestBuilder setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /** Timeout in seconds. */
    public HttpRequestBuilder setTimeout(int seconds) {
        // Example: setTimeout(15) gives an initial per-attempt timeout of 15000 ms.
        this.timeoutMs = seconds * 1000;
        return this;
    }

    public HttpRequestBuilder setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    public void send(final RequestCallback callback) {
        callback.onStart();
        StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    // A body that is not a JSON object, such as a JSON array or plain text,
                    // becomes an empty object, and the raw text still reaches onSuccess.
                    jsonObject = new JSONObject(response);
                } catch (JSONException e) {
                    jsonObject = new JSONObject();
                }
                callback.onSuccess(jsonObject, response);
                callback.onFinish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Without a network response, for example on a timeout or with no connection, the
                // code stays 0 and the message is the error's toString; with one, the status code
                // and the body decoded as UTF-8 are passed.
                int code = 0;
                String message = String.valueOf(error);
                if (error.networkResponse != null) {
                    code = error.networkResponse.statusCode;
                    message = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                }
                callback.onFailure(code, message);
                callback.onFinish();
            }
        }) {
            // Volley calls this when it builds a POST body, so it reads the params field as it is
            // at that moment; a GET sends no body.
            @Override
            protected Map<String, String> getParams() {
                // Volley rejects null values; a missing value is sent empty.
                Map<String, String> values = new HashMap<>();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    values.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
                return values;
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
        // With retries set to 1, Volley makes at most two attempts, and the backoff multiplier
        // enlarges the timeout before the retry.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, retries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueSingleton.getInstance(context).add(request);
    }
}
