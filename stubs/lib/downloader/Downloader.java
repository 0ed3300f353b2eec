// Stands in for the download library that no registry serves: download(url, dir, name).build()
// .enqueue(callback) fetches url over HTTP into dir/name on a worker thread and reports on the
// main thread; initialize(context) readies it.
package lib.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.downloader.error.DownloadError;
import lib.downloader.listener.DownloadCallback;

public class Downloader {
    private static ExecutorService worker;

    /** Readies the worker that runs the downloads. */
    public static void initialize(Context context) {
        worker();
    }

    private static synchronized ExecutorService worker() {
        if (worker == null) {
            // A daemon thread, so a pending download never keeps the process alive.
            worker = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "downloader");
                thread.setDaemon(true);
                return thread;
            });
        }
        return worker;
    }

    public static Request download(String url, String dir, String name) {
        return new Request(url, new File(dir, name));
    }

    /** One download; build() gives the request itself, ready to enqueue. */
    public static class Request {
        private final String url;
        private final File target;

        Request(String url, File target) {
            this.url = url;
            this.target = target;
        }

        public Request build() {
            return this;
        }

        public void enqueue(final DownloadCallback callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            worker().execute(new Runnable() {
                @Override
                public void run() {
                    final String error = fetch();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (error == null) {
                                callback.onComplete();
                            } else {
                                callback.onError(new DownloadError(error));
                            }
                        }
                    });
                }
            });
        }

        /** Writes the body into a temporary file and renames it; returns null or the failure. */
        private String fetch() {
            File part = new File(target.getPath() + ".part");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return "HTTP " + connection.getResponseCode() + " for " + url;
                    }
                    target.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                return part.renameTo(target) ? null : "cannot write " + target;
            } catch (Exception e) {
                part.delete();
                return e.toString();
            }
        }
    }
}
