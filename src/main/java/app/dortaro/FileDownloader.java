package app.dortaro;

import com.brineno.app.charge.G;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import common.RequestQueueSingleton;

/**
 * Downloads a file to <dir>/<fileName>.apk, reading the response as a stream and reporting the
 * progress while it reads. download blocks, so it runs on a worker thread; the listener is called
 * on the main thread. One download per instance; a cancelled or failed download leaves no file.
 */
public class FileDownloader {

    public interface DownloadListener {
        void onComplete(File file);

        void onProgress(long total, long done, int percent);

        void onFailure();
    }

    private volatile boolean cancelled;

    public FileDownloader() {
    }

    public void download(String url, String fileName, String dir, final DownloadListener listener) {
        final File file = new File(dir, fileName + ".apk");
        final File[] result = new File[1];
        HttpURLConnection connection = null;
        try {
            if (!cancelled) {
                connection = (HttpURLConnection) new URL(RequestQueueSingleton.rewriteUrl(url)).openConnection();
                file.getParentFile().mkdirs();
                long total = connection.getContentLengthLong();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                    int read;
                    while (!cancelled && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        postProgress(listener, total, done);
                    }
                }
                if (!cancelled) {
                    result[0] = file;
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException("", "download exception: ", e, G.logEnabled);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final File downloaded = result[0];
        G.handler.post(new Runnable() {
            @Override
            public void run() {
                if (downloaded != null && !cancelled) {
                    listener.onComplete(downloaded);
                } else {
                    file.delete();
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
     * Stops the read; the listener then gets onFailure.
     */
    public void cancel() {
        cancelled = true;
    }
}
