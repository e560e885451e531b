package network;

import org.json.JSONObject;

/**
 * Answer of one HttpRequestBuilder request, delivered on the main thread: onStart before the
 * request is queued, then onSuccess or onFailure, then onFinish.
 */
public abstract class RequestCallback {

    public void onStart() {
    }

    /**
     * @param jsonObject the body parsed as a JSON object (empty when the body is not one)
     * @param content    the body as text
     */
    public abstract void onSuccess(JSONObject jsonObject, String content);

    /**
     * @param errorCode    the HTTP status code, or 0 when no answer came
     * @param errorMessage the error body, or the error's description
     */
    public abstract void onFailure(int errorCode, String errorMessage);

    public void onFinish() {
    }
}
