/*
 * Adapts the platform DownloadManager to the worker interface. startDownload enqueues a request
 * and records a DownloadTaskData under the returned download id. update polls the service and
 * turns each status change of a tracked download into listener callbacks, using each record's
 * status to fire only on change. Records leave the map on success, failure or cancellation, and
 * their rows are then ignored. update calls the listener without a null check, so a listener must
 * be set before update runs while downloads are tracked.
 */
package com.syvetix.bulkdownload;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A worker that downloads the file with the built-in DownloadManager service of the platform.
 */
public class DownloadManagerWorker extends AbstractDownloadWorker {
    private final Context context;
    private DownloadManager downloadManager;
    /**
     * Keyed by the id DownloadManager.enqueue returns, which is how update matches cursor rows to
     * tasks.
     */
    private ConcurrentHashMap<Long, DownloadTaskData> downloadTasks;

    /**
     * @param listener The listener that would be notified of the download status updates.
     */
    public DownloadManagerWorker(Context context, Listener listener) {
        super();
        this.downloadTasks = new ConcurrentHashMap<>();
        this.context = context;
        this.listener = listener;
        this.downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public DownloadManagerWorker(Context context) {
        this(context, null);
    }

    public boolean startDownload(int taskId, String url, String storagePath) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.parse("file://" + storagePath));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        DownloadTaskData downloadTaskData = new DownloadTaskData();
        downloadTaskData.taskId = taskId;
        downloadTaskData.url = url;
        downloadTaskData.storagePath = storagePath;
        // PENDING marks a task whose start has not yet been reported; -1 byte counts mean unknown,
        // so the first non-negative count read differs from it and triggers a progress call.
        downloadTaskData.status = DownloadManager.STATUS_PENDING;
        downloadTaskData.bytesDownloaded = -1;
        downloadTaskData.bytesTotal = -1;
        downloadTaskData.downloadId = downloadManager.enqueue(request);

        // The record is stored only once enqueue has returned its id; startDownload reports true
        // whenever enqueue does not throw.
        downloadTasks.put(downloadTaskData.downloadId, downloadTaskData);
        return true;
    }

    public void cancelDownload(int taskId) {
        // Linear scan by task id; only the first matching record is removed, and an unknown id
        // does nothing.
        for(DownloadTaskData downloadTaskData : downloadTasks.values()) {
            if(downloadTaskData.taskId == taskId) {
                downloadTasks.remove(downloadTaskData.downloadId);
                downloadManager.remove(downloadTaskData.downloadId);
                break;
            }
        }
    }

    public void cancelAllDownloads() {
        for(long downloadId : downloadTasks.keySet()) {
            downloadManager.remove(downloadId);
        }
        downloadTasks.clear();
    }

    public void destroy() {
        cancelAllDownloads();
    }

    public void update() {
        if(downloadTasks.isEmpty()) {
            return;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        // Pending rows are left out, so a task produces no callback until the service reports it
        // running, paused, finished or failed.
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING |
                                DownloadManager.STATUS_PAUSED |
                                DownloadManager.STATUS_SUCCESSFUL |
                                DownloadManager.STATUS_FAILED);

        Cursor cursor = downloadManager.query(query);

        try {
            while(cursor.moveToNext()) {
                long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                DownloadTaskData downloadTaskData = downloadTasks.get(downloadId);
                if(downloadTaskData == null) {
                    continue;
                }

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                // The first time a task is seen past pending it gets onStarted, then the switch
                // below handles it in the same pass, so a download first seen as failed gets
                // onStarted followed by onFailure.
                if(downloadTaskData.status == DownloadManager.STATUS_PENDING) {
                    downloadTaskData.status = DownloadManager.STATUS_RUNNING;
                    this.listener.onStarted(downloadTaskData.taskId, downloadTaskData.url);
                }

                switch (status) {
                    case DownloadManager.STATUS_RUNNING:
                    case DownloadManager.STATUS_SUCCESSFUL: {
                        long downloadedBytes = -1;
                        long totalBytes = downloadTaskData.bytesTotal;

                        // The total is read from the cursor until a non-negative value is found;
                        // after that the cached value is reused.
                        if (totalBytes < 0) {
                            totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        }

                        if (totalBytes >= 0) {
                            downloadTaskData.bytesTotal = totalBytes;
                            downloadedBytes = (status == DownloadManager.STATUS_SUCCESSFUL) ?
                                totalBytes : cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                            // Sent when the count changed or the task is coming back from pause:
                            // 250 of 1000 bytes is not sent twice in a row, but after a pause the
                            // same 250 is sent again.
                            if (downloadTaskData.bytesDownloaded != downloadedBytes ||
                                downloadTaskData.status != DownloadManager.STATUS_RUNNING) {

                                downloadTaskData.bytesDownloaded = downloadedBytes;
                                downloadTaskData.status = DownloadManager.STATUS_RUNNING;
                                this.listener.onProgress(downloadTaskData.taskId, downloadedBytes, totalBytes, false);
                            }
                        }

                        // With an unknown (negative) total only onSuccess reaches the listener;
                        // otherwise the count was set to the total above, so a final progress call
                        // comes first.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            downloadTaskData.status = DownloadManager.STATUS_SUCCESSFUL;
                            downloadTasks.remove(downloadId);
                            this.listener.onSuccess(downloadTaskData.taskId, downloadTaskData.storagePath);
                        }
                        break;
                    }

                    case DownloadManager.STATUS_FAILED: {
                        // The record is dropped before notifying, so a later update ignores this
                        // row; the reason column may hold an HTTP status, which the helpers below
                        // classify.
                        downloadTaskData.status = DownloadManager.STATUS_FAILED;
                        downloadTasks.remove(downloadId);

                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        this.listener.onFailure(
                            downloadTaskData.taskId,
                            reason,
                            reasonToDescription(reason),
                            isRecoverableError(reason));
                        break;
                    }

                    case DownloadManager.STATUS_PAUSED: {
                        // Only the change into pause is reported, with the last known byte counts
                        // (still -1 if none were read) and isWaiting set to true.
                        if (downloadTaskData.status != DownloadManager.STATUS_PAUSED) {
                            downloadTaskData.status = DownloadManager.STATUS_PAUSED;
                            this.listener.onProgress(
                                downloadTaskData.taskId,
                                downloadTaskData.bytesDownloaded,
                                downloadTaskData.bytesTotal,
                                true);
                        }
                        break;
                    }
                }
            }

        }
        finally {
            cursor.close();
        }
    }

    private static String reasonToDescription(int reason) {
        switch (reason)
        {
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "DownloadManager.ERROR_CANNOT_RESUME";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "DownloadManager.ERROR_DEVICE_NOT_FOUND";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "DownloadManager.ERROR_FILE_ALREADY_EXISTS";
            case DownloadManager.ERROR_FILE_ERROR:
                return "DownloadManager.ERROR_FILE_ERROR";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "DownloadManager.ERROR_HTTP_DATA_ERROR";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "DownloadManager.ERROR_INSUFFICIENT_SPACE";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "DownloadManager.ERROR_TOO_MANY_REDIRECTS";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "DownloadManager.ERROR_UNHANDLED_HTTP_CODE";
            case DownloadManager.ERROR_UNKNOWN:
                return "DownloadManager.ERROR_UNKNOWN";

            // Reasons outside the named constants are checked as HTTP codes: 404 gives HttpError,
            // while 300 gives UnexpectedError.
            default:
                if(isHttpError(reason)) {
                    return "HttpError";
                }
                return "UnexpectedError";
        }
    }

    /**
     * Recoverable are interrupted data transfer, a download that cannot resume, and HTTP 408, 416,
     * 429 or 504; 503, for example, is an HTTP error but not recoverable.
     */
    private static boolean isRecoverableError(int reason) {
        return reason == DownloadManager.ERROR_HTTP_DATA_ERROR ||
               reason == DownloadManager.ERROR_CANNOT_RESUME ||
               isRecoverableHttpError(reason);
    }

    /**
     * Per-download record; status holds the last state reported to the listener rather than the
     * service's current state.
     */
    private static class DownloadTaskData {
        public int taskId;
        public String url;
        public String storagePath;
        public int status;
        public long downloadId;
        public long bytesTotal;
        public long bytesDownloaded;
    }
}
