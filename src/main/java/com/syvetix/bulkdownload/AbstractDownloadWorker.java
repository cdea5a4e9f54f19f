package com.syvetix.bulkdownload;

public abstract class AbstractDownloadWorker {
    public interface Listener {
        void onStarted(int taskId, String url);
        void onProgress(int taskId, long downloadedBytes, long totalBytes, boolean isWaiting);
        void onFailure(int taskId, int reason, String reasonDescription, boolean recoverable);
        void onSuccess(int taskId, String storagePath);
    }

    protected Listener listener;

    /**
     * @return The listener that would be notified of the download status updates.
     */
    public Listener getListener() {
        return this.listener;
    }

    /**
     * @param listener The listener that would be notified of the download status updates.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public abstract boolean startDownload(int taskId, String url, String storagePath);
    public abstract void cancelDownload(int taskId);

    /**
     * Checks whether the progress of the download requests need to be updated. Doesn't have
     * to be thread safe.
     */
    public void update() {
    }

    /**
     * Destructs the worker instance. Cancels all ongoing download requests.
     */
    public void destroy() {
    }

    /**
     * HTTP 4xx and 5xx codes count as errors. For example, 404 and 503 return true, while 399 and
     * 600 return false.
     */
    public static boolean isHttpError(int httpResponseCode) {
        return 400 <= httpResponseCode && httpResponseCode < 600;
    }

    /**
     * This is a subset of the HTTP errors that is worth retrying. Every other code returns false,
     * including other 4xx and 5xx codes.
     */
    public static boolean isRecoverableHttpError(int httpResponseCode) {
        // 408: Request Timeout
        // 416: Range Not Satisfiable
        // 429: Too Many Requests
        // 504: Gateway Timeout
        return httpResponseCode == 408 || httpResponseCode == 416 ||
            httpResponseCode == 429 || httpResponseCode == 504;
    }
}
