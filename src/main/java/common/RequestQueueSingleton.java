package common;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley queue. Where the system property server.url is set (the stand-in
 * server's address), every request's scheme://host is replaced by it here (rewriteUrl, which
 * FileDownloader's stream also uses), and nowhere else.
 */
public class RequestQueueSingleton {

    private static RequestQueueSingleton instance;
    private final Context context;
    private final RequestQueue requestQueue;

    private RequestQueueSingleton(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return RequestQueueSingleton.rewriteUrl(originalUrl);
            }
        }));
    }

    /** The URL with its scheme://host replaced by the system property server.url, where that is set. */
    public static String rewriteUrl(String originalUrl) {
        String serverUrl = System.getProperty("server.url");
        if (serverUrl == null || serverUrl.isEmpty()) {
            return originalUrl;
        }
        return originalUrl.replaceFirst("^[A-Za-z]+://[^/?#]*", serverUrl);
    }

    public static synchronized RequestQueueSingleton getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new application (as each Robolectric test makes) gets a new queue.
        if (instance == null || instance.context != appContext) {
            if (instance != null) {
                instance.requestQueue.stop();
            }
            instance = new RequestQueueSingleton(appContext);
        }
        return instance;
    }

    public <T> void add(Request<T> request) {
        requestQueue.add(request);
    }
}
