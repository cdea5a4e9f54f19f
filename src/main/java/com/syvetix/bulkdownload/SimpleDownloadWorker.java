/*
 * Downloads files over HTTP or HTTPS by polling. startDownload stores a task in a map and queues
 * it by due time; each update call takes the due tasks, opens a connection, through the chosen
 * Network when one is required, and runs each transfer on its own one-shot thread. A transfer
 * writes to the target path plus ".tmpfile", resumes with Range and If-Range after an
 * interruption, and renames the file into place once the body is complete. I/O failures requeue
 * the task with a doubling delay; repeated or hard failures remove it and notify the listener.
 * Removing the task from the map decides whether it succeeded, failed or was cancelled, so only
 * one of these outcomes ever takes effect.
 */
package com.syvetix.bulkdownload;

import android.net.Network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

public class SimpleDownloadWorker extends AbstractDownloadWorker {
    /**
     * Each status is a separate bit, so isCompleted can test two of them with one mask.
     */
    public static final int STATUS_PENDING = 1 << 0;
    public static final int STATUS_RUNNING = 1 << 1;
    public static final int STATUS_PAUSED = 1 << 2;
    public static final int STATUS_SUCCESSFUL = 1 << 3;
    public static final int STATUS_FAILED = 1 << 4;

    /**
     * These codes start at 1000, apart from HTTP status codes, which downloadFile passes to
     * handleTaskFailure directly as the error code.
     */
    public static final int ERROR_UNKNOWN = 1000;
    public static final int ERROR_FILE_ERROR = 1001;
    public static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    public static final int ERROR_HTTP_DATA_ERROR = 1004;
    public static final int ERROR_TOO_MANY_REDIRECTS = 1005;
    public static final int ERROR_INSUFFICIENT_SPACE = 1006;
    public static final int ERROR_DEVICE_NOT_FOUND = 1007;
    public static final int ERROR_CANNOT_RESUME = 1008;
    public static final int ERROR_FILE_ALREADY_EXISTS = 1009;

    private static final int TASK_QUEUE_INITIAL_CAPACITY = 16;
    /**
     * With the "greater than" test in retryOrFail, a task gets four silent retries after 500,
     * 1000, 2000 and 4000 ms; the fifth failure in a row is reported.
     */
    private static final int SILENT_RETRY_TIMES = 3;
    private static final int BASE_RETRY_DELAY = 500;

    private final ConcurrentHashMap<Integer, DownloadTaskData> downloadTasks = new ConcurrentHashMap<>();
    /**
     * The head is always the task due soonest; tasks with equal due times come out in no set
     * order.
     */
    private final PriorityBlockingQueue<DownloadTaskData> downloadQueue =
            new PriorityBlockingQueue<>(TASK_QUEUE_INITIAL_CAPACITY, Comparator.comparingLong(data -> data.dueTime));
    /**
     * In milliseconds, applied to each connection update opens; a change affects later connections
     * only.
     */
    private int readTimeout = 15000;
    private long lastUpdateTime = System.currentTimeMillis();
    /**
     * The worker's own clock, advanced only by updateTime; due times are measured on it rather
     * than on wall-clock time.
     */
    private long timeSinceStart = 0;
    /**
     * Volatile so a network set on one thread is seen by update and openConnection on another.
     */
    private volatile Network activeNetwork = null;
    /**
     * When true, nothing is dequeued until a non-null network has been set.
     */
    private boolean requireSpecificNetwork = false;

    public SimpleDownloadWorker(Listener listener) {
        this.listener = listener;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isRequireSpecificNetwork() {
        return requireSpecificNetwork;
    }

    public void setRequireSpecificNetwork(boolean requireSpecificNetwork) {
        this.requireSpecificNetwork = requireSpecificNetwork;
    }

    public SimpleDownloadWorker() {
        this(null);
    }

    /**
     * Only connections opened afterwards use the new network; transfers already running keep their
     * connection.
     */
    public void switchActiveNetwork(Network activeNetwork) {
        Log.v("Switch active network to: " + (activeNetwork != null ? activeNetwork.toString() : "null"));
        this.activeNetwork = activeNetwork;
    }

    @Override
    public boolean startDownload(int downloadId, String url, String path) {
        // Parsed first, so a bad URL throws IllegalArgumentException before anything is stored.
        URL urlObj = makeUrl(url);
        DownloadTaskData task = new DownloadTaskData();
        task.taskId = downloadId;
        task.urlString = url;
        task.url = urlObj;
        task.storagePath = path;
        task.bytesTotal = -1;
        task.bytesDownloaded = 0;
        task.eTagOrLastModified = null;
        task.status = STATUS_PENDING;
        task.retriedTimes = 0;
        // Due at the clock's current reading, so the next update call that finds a network picks
        // it up.
        task.dueTime = getTimeMills(0);
        task.isCancelled = false;
        // Checked before queueing, so a repeated id returns false, never reaches the queue, and
        // the existing task is left alone.
        if (downloadTasks.putIfAbsent(downloadId, task) != null) {
            return false;
        }
        downloadQueue.offer(task);
        return true;
    }

    @Override
    public void cancelDownload(int taskId) {
        // The task may still sit in the queue or be mid-transfer. update drops it when it reaches
        // the head, and a running transfer stops at its next read. The listener hears nothing,
        // because the notify methods check the flag and handleTaskSuccess or handleTaskFailure no
        // longer find it in the map.
        DownloadTaskData task = downloadTasks.remove(taskId);
        if (task != null) {
            task.isCancelled = true;
        }
    }

    public void cancelAllDownloads() {
        Iterator<Map.Entry<Integer, DownloadTaskData>> iterator = downloadTasks.entrySet().iterator();
        while (iterator.hasNext()) {
            DownloadTaskData task = iterator.next().getValue();
            // Removing through the iterator is supported by ConcurrentHashMap and frees each entry
            // before its flag is set.
            iterator.remove();
            task.isCancelled = true;
        }
    }

    @Override
    public void destroy() {
        cancelAllDownloads();
    }

    @Override
    public void update() {
        long currentTime = updateTime();
        // The size taken up front bounds the loop, so a task that goes back into the queue in this
        // pass cannot be taken again endlessly in the same call.
        final int numWaitingTasks = downloadQueue.size();
        if (numWaitingTasks == 0 || !isNetworkAvailable()) {
            return;
        }
        for (int i = 0; i < numWaitingTasks; i++) {
            DownloadTaskData task = downloadQueue.peek();
            // The head is the earliest due task, so once it is not yet due none of the others are
            // either.
            if (task == null || task.dueTime > currentTime) {
                break;
            }
            downloadQueue.remove(task);
            if (task.isCancelled) {
                continue;
            }
            try {
                HttpURLConnection conn = openConnection(task.url);
                // Null only when the required network has gone since the check above; the task is
                // requeued with its due time and retry count unchanged.
                if (conn == null) {
                    downloadQueue.offer(task);
                    continue;
                }
                conn.setReadTimeout(readTimeout);
                // Runs the transfer on its own thread, so update does not wait and several
                // downloads can run at once.
                new DownloadFileTask(conn, task).execute();
            } catch (IOException e) {
                retryOrFail(task, ERROR_CANNOT_RESUME);
            }
        }
    }

    /**
     * Adds only forward steps of the wall clock, so setting the clock back never moves the counter
     * back. For example, last=1000 and now=1500 adds 500; a following now=900 adds nothing and
     * makes 900 the new reference.
     */
    private long updateTime() {
        long currentTime = System.currentTimeMillis();
        if (currentTime > lastUpdateTime) {
            timeSinceStart += currentTime - lastUpdateTime;
        }
        lastUpdateTime = currentTime;
        return timeSinceStart;
    }

    /**
     * Relative to the counter as update last advanced it, not to the live wall clock.
     */
    private long getTimeMills(long timeFromNow) {
        return timeSinceStart + timeFromNow;
    }

    /**
     * Only http and https URLs are accepted; anything else, or a string that does not parse,
     * throws IllegalArgumentException.
     */
    private URL makeUrl(String url) {
        URL urlObj;
        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(String.format("Invalid url: %s", url));
        }
        String protocol = urlObj.getProtocol();
        if (protocol.equals("http") || protocol.equals("https")) {
            return urlObj;
        } else {
            throw new IllegalArgumentException("Only http or https scheme is allowed");
        }
    }

    private boolean isNetworkAvailable() {
        return !isRequireSpecificNetwork() || activeNetwork != null;
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        if (isRequireSpecificNetwork()) {
            // Read once into a local so the null check and the connection use the same value even
            // if it is switched meanwhile.
            Network network = activeNetwork;
            if (network != null) {
                return (HttpURLConnection) network.openConnection(url);
            } else {
                return null;
            }
        } else {
            return (HttpURLConnection) url.openConnection();
        }
    }

    /**
     * The pause is reported only on the move from RUNNING. The status then stays PAUSED, and
     * downloadFile sets it back to RUNNING without a second onStarted.
     */
    private void retryTask(DownloadTaskData taskData, int delay) {
        if (taskData.status == STATUS_RUNNING) {
            taskData.status = STATUS_PAUSED;
            Log.v(String.format("Task for %s is paused. retryDelay=%dms", taskData.urlString, delay));
            notifyTaskProgress(taskData, true);
        }
        ++taskData.retriedTimes;
        taskData.dueTime = getTimeMills(delay);
        downloadQueue.offer(taskData);
    }

    private void retryOrFail(DownloadTaskData task, int errorCode) {
        if (task.isCancelled) {
            return;
        }
        if (task.retriedTimes > SILENT_RETRY_TIMES) {
            handleTaskFailure(task, errorCode, null);
        } else {
            // The delay doubles with each retry: 500 shifted left by the retry count, e.g. 2000 ms
            // when two retries have already happened.
            retryTask(task, BASE_RETRY_DELAY * (1 << task.retriedTimes));
        }
    }

    private void notifyTaskStarted(DownloadTaskData task) {
        if (listener == null || task.isCancelled) {
            return;
        }
        listener.onStarted(task.taskId, task.urlString);
    }

    private void notifyTaskProgress(DownloadTaskData task, boolean isPaused) {
        if (listener == null || task.isCancelled) {
            return;
        }
        listener.onProgress(task.taskId, task.bytesDownloaded, task.bytesTotal, isPaused);
    }

    private void handleTaskSuccess(DownloadTaskData task) {
        // remove(key, value) succeeds only if this very task is still registered, so a cancelled
        // task, or one whose id now belongs to a new task, is not reported.
        if (!downloadTasks.remove(task.taskId, task)) {
            return;
        }
        task.status = STATUS_SUCCESSFUL;
        Log.v(String.format("Task for %s succeeds.", task.urlString));
        if (listener != null) {
            listener.onSuccess(task.taskId, task.storagePath);
        }
    }

    private void handleTaskFailure(DownloadTaskData task, int errorCode, String debugErrorMessage) {
        if (!downloadTasks.remove(task.taskId, task)) {
            return;
        }
        task.status = STATUS_FAILED;
        Log.v(String.format("Task for %s is failed.", task.urlString));
        if (listener != null) {
            // The message is the code's name, followed by ": " and the extra detail when one is
            // given.
            String errorMessage = getErrorDescription(errorCode);
            if (debugErrorMessage != null) {
                errorMessage += ": " + debugErrorMessage;
            }
            listener.onFailure(task.taskId, errorCode, errorMessage, isRecoverableError(errorCode));
        }
    }

    private static boolean isRecoverableError(int errorCode) {
        // Data errors and failed resumes are marked recoverable; every other code is left to
        // isRecoverableHttpError.
        switch (errorCode) {
            case ERROR_HTTP_DATA_ERROR:
            case ERROR_CANNOT_RESUME:
                return true;
            default:
                return isRecoverableHttpError(errorCode);
        }
    }

    private static String getErrorDescription(int errorCode) {
        switch (errorCode) {
            case ERROR_FILE_ALREADY_EXISTS:
                return "SimpleDownloadWorker.ERROR_FILE_ALREADY_EXISTS";
            case ERROR_CANNOT_RESUME:
                return "SimpleDownloadWorker.ERROR_CANNOT_RESUME";
            case ERROR_DEVICE_NOT_FOUND:
                return "SimpleDownloadWorker.ERROR_DEVICE_NOT_FOUND";
            case ERROR_INSUFFICIENT_SPACE:
                return "SimpleDownloadWorker.ERROR_INSUFFICIENT_SPACE";
            case ERROR_TOO_MANY_REDIRECTS:
                return "SimpleDownloadWorker.ERROR_TOO_MANY_REDIRECTS";
            case ERROR_HTTP_DATA_ERROR:
                return "SimpleDownloadWorker.ERROR_HTTP_DATA_ERROR";
            case ERROR_UNHANDLED_HTTP_CODE:
                return "SimpleDownloadWorker.ERROR_UNHANDLED_HTTP_CODE";
            case ERROR_FILE_ERROR:
                return "SimpleDownloadWorker.ERROR_FILE_ERROR";
            case ERROR_UNKNOWN:
                return "SimpleDownloadWorker.ERROR_UNKNOWN";
            default:
                // Codes not listed here are described as "HttpError" when isHttpError accepts
                // them, otherwise as "UnexpectedError".
                return isHttpError(errorCode) ? "HttpError" : "UnexpectedError";
        }
    }

    /**
     * State of one download, shared by the thread that calls update and the task's transfer
     * thread.
     */
    private static class DownloadTaskData {
        public int taskId;
        public String urlString;
        public URL url;
        /**
         * The validator sent as If-Range when resuming; it comes from ETag when present, otherwise
         * from Last-Modified.
         */
        public String eTagOrLastModified;
        public int status;
        /**
         * Volatile so a cancel made on another thread is seen by the transfer loop.
         */
        public volatile boolean isCancelled;
        public int retriedTimes;
        /**
         * Measured on the worker's own clock from updateTime.
         */
        public long dueTime;
        public String storagePath;
        public long bytesDownloaded;
        /**
         * -1 when the server gave no content length.
         */
        public long bytesTotal;

        public boolean isCompleted() {
            return (status & (STATUS_SUCCESSFUL | STATUS_FAILED)) != 0;
        }
    }

    private class DownloadFileTask implements Runnable {
        private static final int BUFFER_SIZE = 8192;
        private final HttpURLConnection httpConnection;
        private final DownloadTaskData taskData;

        public DownloadFileTask(HttpURLConnection httpConnection, DownloadTaskData task) {
            this.httpConnection = httpConnection;
            this.taskData = task;
        }

        public void execute() {
            // Shut down at once, so its one thread ends after running this task.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(this);
            executor.shutdown();
        }

        @Override
        public void run() {
            downloadFile(taskData);
        }

        /**
         * The result is not used by run; early exits return -1 and the other paths return 0.
         */
        private long downloadFile(DownloadTaskData task) {
            if (task.isCancelled) {
                return -1;
            }
            // onStarted fires only on the first attempt; a retry moves from PAUSED back to RUNNING
            // silently.
            if (task.status == STATUS_PENDING) {
                task.status = STATUS_RUNNING;
                notifyTaskStarted(task);
            } else if (task.status == STATUS_PAUSED) {
                task.status = STATUS_RUNNING;
                Log.v(String.format("Task for %s is resumed.", task.urlString));
            }
            File file = new File(task.storagePath);
            // An existing target is never overwritten; the task fails instead.
            if (file.exists()) {
                handleTaskFailure(task, ERROR_FILE_ALREADY_EXISTS, null);
                return -1;
            }

            // A parent path that is a regular file also counts as "already exists"; missing
            // directories are created.
            File directory = file.getParentFile();
            if (directory.isFile()) {
                handleTaskFailure(task, ERROR_FILE_ALREADY_EXISTS, null);
                return -1;
            }
            if (!directory.isDirectory() && !directory.mkdirs()) {
                handleTaskFailure(task, ERROR_FILE_ERROR, null);
                return -1;
            }

            File temporaryFile = new File(task.storagePath + ".tmpfile");
            // Resumes only when the temporary file exists and bytes were counted before. The
            // file's actual length overrides the counter: with a counter of 40000 and a 32768-byte
            // file, the request asks for "bytes=32768-".
            if (temporaryFile.exists()) {
                if (task.bytesDownloaded > 0) {
                    long bytesDownloaded = temporaryFile.length();
                    if (bytesDownloaded != task.bytesDownloaded) {
                        task.bytesDownloaded = bytesDownloaded;
                    }
                    httpConnection.setRequestProperty("Range", String.format("bytes=%d-", task.bytesDownloaded));
                    String eTagOrLastModified = task.eTagOrLastModified;
                    if (eTagOrLastModified != null && !eTagOrLastModified.isEmpty()) {
                        // With If-Range the server sends 206 only if the validator still matches,
                        // and otherwise the whole body with 200, which the branch below handles as
                        // a restart.
                        httpConnection.setRequestProperty("If-Range", eTagOrLastModified);
                    }
                } else {
                    // A leftover file with no counted bytes cannot be trusted, so the download
                    // starts over.
                    temporaryFile.delete();
                    task.bytesDownloaded = 0;
                }
            } else {
                task.bytesDownloaded = 0;
            }
            try {
                httpConnection.setRequestMethod("GET");
                httpConnection.connect();
                try {
                    final int httpCode = httpConnection.getResponseCode();
                    // Codes that isHttpError accepts become the error code itself; any other
                    // status fails with ERROR_UNHANDLED_HTTP_CODE and the code in the message.
                    if (httpCode != HttpURLConnection.HTTP_OK && httpCode != HttpURLConnection.HTTP_PARTIAL) {
                        if (AbstractDownloadWorker.isHttpError(httpCode)) {
                            handleTaskFailure(task, httpCode, null);
                            return 0;
                        } else {
                            String message = String.format("http code = %d", httpCode);
                            handleTaskFailure(task, ERROR_UNHANDLED_HTTP_CODE, message);
                            return 0;
                        }
                    }
                    // On 206 the byte counter and the total from the earlier attempt are kept, and
                    // the body is appended after the counted bytes.
                    if (httpCode == HttpURLConnection.HTTP_PARTIAL) {
                        // This is the response of resuming download.
                        notifyTaskProgress(task, false);
                        // keep unchanged
                    } else {
                        // On 200 the full body follows, so the download restarts from zero and the
                        // total is taken again from this response.
                        long bytesTotal = httpConnection.getContentLengthLong();
                        if (bytesTotal >= 0) {
                            task.bytesTotal = bytesTotal;
                            notifyTaskProgress(task, false);
                        } else {
                            task.bytesTotal = -1;
                        }
                        task.bytesDownloaded = 0;
                        // get and keep this eTag or Last-Modified
                        String eTag = httpConnection.getHeaderField("ETag");
                        if (eTag != null && !eTag.isEmpty()) {
                            task.eTagOrLastModified = eTag;
                        } else {
                            String lastModified = httpConnection.getHeaderField("Last-Modified");
                            if (lastModified != null && !lastModified.isEmpty()) {
                                task.eTagOrLastModified = lastModified;
                            }
                        }

                        // Setup file
                        if (temporaryFile.exists()) {
                            // Deleted so the append-mode stream in receiveContent starts writing
                            // at offset zero.
                            temporaryFile.delete();
                        }
                    }
                    if (receiveContent(task, temporaryFile)) {
                        // The temporary file is renamed only after the whole body was read; a
                        // failed rename is reported as a file error.
                        if (temporaryFile.renameTo(file)) {
                            handleTaskSuccess(task);
                        } else {
                            handleTaskFailure(task, ERROR_FILE_ERROR, null);
                        }
                    }
                } finally {
                    // Runs whether the body was read, the task failed, or an exception is on its
                    // way to the catch below.
                    httpConnection.disconnect();
                }
            } catch (IOException e) {
                // Failures while connecting or reading the status count against the retry budget,
                // as in update.
                retryOrFail(task, ERROR_CANNOT_RESUME);
            }
            return 0;
        }

        /**
         * Returns true only on end of stream. Every other exit has already reported a failure,
         * scheduled a retry, or seen a cancel.
         */
        private boolean receiveContent(DownloadTaskData task, File temporaryFile) {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                try {
                    // Opened in append mode so resumed bytes follow those already on disk.
                    outputStream = new FileOutputStream(temporaryFile, true);
                } catch (IOException e) {
                    handleTaskFailure(task, ERROR_FILE_ERROR, e.getMessage());
                    return false;
                }
                try {
                    // If the file holds more than the counter says, it is cut back so new data
                    // lands right after the counted bytes; e.g. a 5000-byte file with a counter of
                    // 0 is truncated to empty.
                    if (task.bytesDownloaded < temporaryFile.length()) {
                        outputStream.getChannel().truncate(task.bytesDownloaded);
                    }
                } catch (IOException e) {
                    handleTaskFailure(task, ERROR_FILE_ERROR, e.getMessage());
                    return false;
                }
                try {
                    inputStream = httpConnection.getInputStream();
                } catch (IOException e) {
                    retryOrFail(task, ERROR_CANNOT_RESUME);
                    return false;
                }
                byte[] buffer = new byte[BUFFER_SIZE];
                while (true) {
                    // A cancelled task stops reading, and its temporary file is never renamed into
                    // place.
                    if (task.isCancelled) {
                        break;
                    }
                    int numBytesRead;
                    try {
                        numBytesRead = inputStream.read(buffer);
                        // Any successful read resets the count, so the retry limit applies to
                        // consecutive failures only.
                        task.retriedTimes = 0;
                    } catch (IOException e) {
                        retryOrFail(task, ERROR_CANNOT_RESUME);
                        break;
                    }
                    if (numBytesRead == -1) {
                        return true;
                    }
                    try {
                        outputStream.write(buffer, 0, numBytesRead);
                        // Flushed after each chunk so the file length matches the counter, which
                        // the resume logic relies on.
                        outputStream.flush();
                        task.bytesDownloaded += numBytesRead;
                    } catch (IOException e) {
                        // Reports lack of space only if the counted bytes plus the free space
                        // cannot reach the known total. For example, 10 MB done, 5 MB free and 20
                        // MB total gives 15 < 20. With an unknown total of -1 this test never
                        // holds, and a file error is reported.
                        long freeSpace = temporaryFile.getParentFile().getUsableSpace();
                        if (task.bytesDownloaded + freeSpace < task.bytesTotal) {
                            handleTaskFailure(task, ERROR_INSUFFICIENT_SPACE, null);
                        } else {
                            handleTaskFailure(task, ERROR_FILE_ERROR, e.toString());
                        }
                        break;
                    }
                    // Reported after every chunk of up to 8192 bytes.
                    notifyTaskProgress(task, false);
                }
            } finally {
                // Both streams are closed on every exit; a close failure is only logged and does
                // not change the result.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e(String.format("Error on closing network stream: %s", e.getMessage()));
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e(String.format("Error on closing output stream: %s", e.getMessage()));
                    }
                }
            }
            // Reached only after a break, when a failure or retry has already been handled or the
            // task was cancelled.
            return false;
        }
    }
}
