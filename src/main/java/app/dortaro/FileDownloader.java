package app.dortaro;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.brineno.app.charge.G;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import common.RequestQueueSingleton;

/**
 * Downloads a file to <dir>/<fileName>.apk through the app's request queue. download blocks, so
 * it runs on a worker thread; the listener is called on the main thread. One download per instance.
 */
public class FileDownloader {

    public interface DownloadListener {
        void onComplete(File file);

        void onProgress(long total, long done, int percent);

        void onFailure();
    }

    private volatile Request<File> request;
    private final CountDownLatch finished = new CountDownLatch(1);
    private volatile boolean cancelled;

    public FileDownloader() {
    }

    public void download(String url, String fileName, String dir, final DownloadListener listener) {
        final File file = new File(dir, fileName + ".apk");
        final File[] result = new File[1];
        request = new Request<File>(Request.Method.GET, url, null) {
            @Override
            protected Response<File> parseNetworkResponse(NetworkResponse response) {
                try {
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    long total = response.data.length;
                    long done = 0;
                    while (done < total && !cancelled) {
                        int chunk = (int) Math.min(8192, total - done);
                        out.write(response.data, (int) done, chunk);
                        done += chunk;
                        postProgress(listener, total, done);
                    }
                    out.close();
                    if (!cancelled) {
                        result[0] = file;
                    }
                } catch (Exception e) {
                    ErrorLogger.logException("", "download exception: ", e, G.logTag);
                }
                // The worker thread goes on from here; the main thread's delivery is not waited for.
                finished.countDown();
                return Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                finished.countDown();
                return error;
            }

            @Override
            protected void deliverResponse(File response) {
            }
        };
        request.setShouldCache(false);
        if (!cancelled) {
            RequestQueueSingleton.getInstance(G.context).add(request);
        }
        try {
            finished.await();
        } catch (InterruptedException e) {
            cancelled = true;
        }
        final File done = cancelled ? null : result[0];
        G.handler.post(new Runnable() {
            @Override
            public void run() {
                if (done != null && !cancelled) {
                    listener.onComplete(done);
                } else {
                    listener.onFailure();
                }
            }
        });
    }

    private void postProgress(final DownloadListener listener, final long total, final long done) {
        G.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(total, done, (int) (done * 100 / total));
            }
        });
    }

    /**
     * Stops the transfer; the listener then gets onFailure.
     */
    public void cancel() {
        cancelled = true;
        if (request != null) {
            request.cancel();
        }
        finished.countDown();
    }
}
