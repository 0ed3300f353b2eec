// Stands in for the download library's error type (no registry serves it): what went wrong.
package lib.downloader.error;

public class DownloadError {
    private final String message;

    public DownloadError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
