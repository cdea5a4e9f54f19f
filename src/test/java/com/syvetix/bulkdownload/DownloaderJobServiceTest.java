/*
 * Tests the job service's static schedule method and its lifecycle callbacks against Robolectric's
 * JobScheduler. A fake Worker records each callback in a thread-safe list. Its runnable blocks on
 * the release latch, so a job stays running until the test lets it go. Its onFinishJob counts down
 * finished, so the test can wait for the background work to end. JobParameters are built by hand
 * with only the job id and network filled in.
 */
package com.syvetix.bulkdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloaderJobServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    private final DownloaderJobService service = Robolectric.setupService(DownloaderJobService.class);
    /**
     * Copy-on-write, because the runnable appends from a background thread while the test thread
     * reads the list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Opened by onFinishJob; the start test waits on it to know the background work is done.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    /**
     * Held shut to keep the runnable busy; opening it lets the job's work end.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /** Its runnable waits for release; onFinishJob asks for a reschedule. */
    private final DownloaderJobService.Worker worker = new DownloaderJobService.Worker() {
        public Runnable onStartJob(DownloaderJobService s, JobParameters params, boolean startedByCurrentUser) {
            calls.add("start");
            return () -> {
                try {
                    // Waits at most five seconds, so a test that never opens the latch cannot
                    // block the thread forever.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
                // Records whether the runnable ran on the main thread; the start test expects it
                // to run on some other thread.
                calls.add("ran on " + (Thread.currentThread().getName().equals("main") ? "main" : "a thread"));
            };
        }

        public boolean onFinishJob(DownloaderJobService s, JobParameters params, int jobStoppedReason) {
            calls.add("finish");
            finished.countDown();
            return true;
        }

        public void onNetworkChanged(DownloaderJobService s, JobParameters params, Network network) {
            calls.add("network " + network);
        }
    };

    private static JobParameters params(int jobId, Network network) {
        // Job id goes in the third argument and the network in the last; every other field is
        // null, zero or false.
        return new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, network);
    }

    @Test
    public void scheduleSetsTheNetworkConstraints() {
        // No network flags and a zero byte estimate give a job with no network type that is marked
        // expedited.
        assertTrue(DownloaderJobService.schedule(context, 1, worker, DownloaderJobService.NETWORK_UNCONSTRAINED, 0, 0));
        JobInfo any = scheduler.getPendingJob(1);
        assertEquals(JobInfo.NETWORK_TYPE_NONE, any.getNetworkType());
        assertTrue(any.isExpedited());

        int wifiOrCellular = DownloaderJobService.NETWORK_ALLOW_WIFI | DownloaderJobService.NETWORK_ALLOW_CELLULAR;
        // Allowing Wi-Fi and cellular with a 1000-byte estimate gives a required network request
        // with exactly those two transports, not ethernet. The job is also user-initiated and
        // carries the byte estimate.
        assertTrue(DownloaderJobService.schedule(context, 2, worker, wifiOrCellular, 1000, 0));
        JobInfo metered = scheduler.getPendingJob(2);
        NetworkRequest required = metered.getRequiredNetwork();
        assertTrue(required.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        assertTrue(required.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        assertFalse(required.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        assertTrue(metered.isUserInitiated());
        assertEquals(1000, metered.getEstimatedNetworkDownloadBytes());
    }

    @Test
    public void startRunsTheWorkerOnAThreadThenFinishesTheJob() throws Exception {
        DownloaderJobService.schedule(context, 3, worker, 0, 0, 0);
        // True means the job keeps running after onStartJob returns, since its work is handed to a
        // runnable.
        assertTrue(service.onStartJob(params(3, null)));
        // While job 3 is running, scheduling the same id again is refused.
        assertFalse(DownloaderJobService.schedule(context, 3, worker, 0, 0, 0));
        release.countDown();
        // Opening release lets the runnable finish; the service then calls onFinishJob, which
        // opens finished.
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("start", "ran on a thread", "finish"), calls);
        assertTrue(shadowOf(service).getIsJobFinished());
        // The job is reported finished with no reschedule flagged.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void stopThatAsksToRescheduleKeepsTheWorker() {
        DownloaderJobService.schedule(context, 4, worker, 0, 0, 0);
        service.onStartJob(params(4, null));
        // Stopping returns true, and the calls list shows it reached the worker's onFinishJob.
        assertTrue(service.onStopJob(params(4, null)));
        Network network = ShadowNetwork.newInstance(5);
        // A network change for the same job is forwarded to the worker along with the new network.
        service.onNetworkChanged(params(4, network));
        // A second start of job 4 reaches the same worker again. This shows the worker given to
        // schedule is still held after a stop that asked for a reschedule.
        assertTrue(service.onStartJob(params(4, null)));
        assertEquals(List.of("start", "finish", "network " + network, "start"), calls);
        // Lets both blocked runnables end now instead of each waiting out its five seconds.
        release.countDown();
    }
}
