/*
 * Checks that the download-manager worker turns polled system download rows into listener events,
 * with Robolectric's download manager shadow standing in for the system. Each test starts one
 * download through the worker, so the shadow holds a single request at index 0. The helper then
 * edits that row and calls update so the worker polls it. The Recorder borrowed from the
 * simple-worker test turns every callback into a string, so one assertion can compare the whole
 * event sequence.
 */
package com.syvetix.bulkdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerWorkerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    private final SimpleDownloadWorkerTest.Recorder recorder = new SimpleDownloadWorkerTest.Recorder();
    private final DownloadManagerWorker worker = new DownloadManagerWorker(context, recorder);

    /**
     * Rewrites the status, bytes so far and total of request 0, then polls. A download must
     * already have been started, or there is no request at index 0 to shadow.
     */
    private void systemReports(int status, long soFar, long total) {
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        request.setStatus(status);
        request.setBytesSoFar(soFar);
        request.setTotalSize(total);
        worker.update();
    }

    @Test
    public void polledRowsGiveStartedProgressAndSuccess() {
        worker.startDownload(9, "http://127.0.0.1/a.zip", "/sdcard/a.zip");
        systemReports(DownloadManager.STATUS_RUNNING, 100, 400);
        // Repeating an unchanged running row adds no event: the expected list holds only one
        // "100/400 false" line for the two reports.
        systemReports(DownloadManager.STATUS_RUNNING, 100, 400);
        // A paused row with the same bytes is reported again as progress, now with isWaiting true.
        systemReports(DownloadManager.STATUS_PAUSED, 100, 400);
        systemReports(DownloadManager.STATUS_SUCCESSFUL, 400, 400);
        // The repeated successful row adds no second success; the expected list ends with one
        // success carrying the target path.
        systemReports(DownloadManager.STATUS_SUCCESSFUL, 400, 400);
        assertEquals(Arrays.asList("started 9", "progress 9 100/400 false", "progress 9 100/400 true",
                "progress 9 400/400 false", "success 9 /sdcard/a.zip"), recorder.events);
    }

    @Test
    public void cancelRemovesTheDownload() {
        worker.startDownload(9, "http://127.0.0.1/a.zip", "/sdcard/a.zip");
        assertEquals(1, downloads.getRequestCount());
        worker.cancelDownload(9);
        // Cancelling removes the row from the shadow entirely, so request 0 is gone and the count
        // drops from 1 to 0.
        assertNull(downloads.getRequest(0));
        assertEquals(0, downloads.getRequestCount());
    }
}
