// Stands in for the download library's callback (no registry serves it); called on the main thread.
package lib.downloader.listener;

import lib.downloader.error.DownloadError;

public interface DownloadCallback {
    void onComplete();

    void onError(DownloadError error);
}
