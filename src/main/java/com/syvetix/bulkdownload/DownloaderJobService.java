package com.syvetix.bulkdownload;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The system creates service instances itself, so workers are handed over through a static map
 * keyed by job id.
 */
public class DownloaderJobService extends JobService {
    /**
     * Specifying the values for the network constraints of a download job.
     */
    public static final int NETWORK_UNCONSTRAINED = 0;
    /**
     * Flags combine with OR. For example, WIFI | CELLULAR is 6 (0x06).
     */
    public static final int NETWORK_ALLOW_ETHERNET = (1 << 0);
    public static final int NETWORK_ALLOW_WIFI = (1 << 1);
    public static final int NETWORK_ALLOW_CELLULAR = (1 << 2);
    public static final int NETWORK_ALLOW_VPN = (1 << 3);

    /**
     * An entry lives from schedule() until the job finishes, or until onStopJob declines a
     * reschedule.
     */
    private static final ConcurrentHashMap<Integer, WorkerInfo> workers = new ConcurrentHashMap<>();

    private static class WorkerInfo {
        private Worker worker;
        /**
         * Counts the runnables started. A worker thread finishes the job only if no newer runnable
         * has started since its own.
         */
        private int runnableVersion;
        private boolean running;
        /**
         * Whether the thread of the newest runnable is still working, so that it can finish the job.
         */
        private boolean newestRunnableAlive;
        public JobParameters activeJobParameters;

        public Worker getWorker() {
            return worker;
        }

        public int getRunnableVersion() {
            return runnableVersion;
        }

        public boolean isRunning() {
            return running;
        }

        public void setIsRunning(boolean running) {
            this.running = running;
        }

        public WorkerInfo(Worker worker) {
            this.worker = worker;
            this.runnableVersion = 0;
            this.running = false;
        }

        public int increaseRunnableVersion() {
            return ++this.runnableVersion;
        }
    }

    /**
     * onStartJob returns a runnable to run on a new thread, or null if there is nothing new to
     * run. If onFinishJob returns true inside onStopJob, the job is rescheduled.
     */
    public interface Worker {
        public Runnable onStartJob(
            DownloaderJobService service,
            JobParameters params,
            boolean startedByCurrentUser);

        public boolean onFinishJob(
            DownloaderJobService service,
            JobParameters params,
            int jobStoppedReason);

        public void onNetworkChanged(
            DownloaderJobService service,
            JobParameters params,
            Network network);
    }

    /**
     * Sets a JobWorker to schedule the background download job.
     * Antoher service with the same jobId shall not be running.
     *
     * @param jobId The id of the JobInfo.
     * @param worker The worker worker of the job.
     * @param networkTypeConstraints Network restrictions, which is a value composed
     *   of the network constraint flags. This argument can be 0, NETWORK_ALLOW_ETHERNET,
     *   NETWORK_ALLOW_WIFI, NETWORK_ALLOW_CELLULAR, NETWORK_ALLOW_VPN, or combinations of
     *   these flags joined together with the OR operation.
     * @param estimatedDownloadBytes Expected download bytes.
     * @param estimatedUploadBytes Expected upload bytes.
     * @return true if the service is scheduled successfully. Otherwise an error message
     *   might be printed to the log.
     */
    public static boolean schedule(
        Context context,
        int jobId,
        Worker worker,
        int networkTypeConstraints,
        long estimatedDownloadBytes,
        long estimatedUploadBytes) {

        Log.v("DownloaderJobService.schedule().");
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        WorkerInfo workerInfo = DownloaderJobService.workers.get(jobId);

        // An existing entry that is not running keeps its original worker, and the worker argument
        // is not used.
        if(workerInfo != null) {
            if(workerInfo.isRunning()) {
                Log.e(String.format("A job with id %d is already scheduled and still running.", jobId));
                return false;
            }

            // Cancels the job with the same jobId.
            jobScheduler.cancel(jobId);
        }
        else {
            workerInfo = new WorkerInfo(worker);
            DownloaderJobService.workers.put(jobId, workerInfo);
        }

        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(
            jobId,
            new ComponentName(context, DownloaderJobService.class));

        // With no network constraint, the job is made expedited on S and later, or given a 100 ms
        // minimum latency before S.
        if(networkTypeConstraints == NETWORK_UNCONSTRAINED) {
            // JobScheduler does not allow a scheduled job with no constraints unless setMinimumLatency
            // is used. Foreground or Expedited download service makes more sense here.
            jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                jobInfoBuilder.setExpedited(true);
            } else {
                jobInfoBuilder.setMinimumLatency(100);
            }
        }
        else {
            // P and later can require the exact transports. Older versions fall back to a single
            // network type that only approximates the flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                jobInfoBuilder.setRequiredNetwork(
                    DownloaderJobService.makeNetworkRequest(networkTypeConstraints));
            } else {
                jobInfoBuilder.setRequiredNetworkType(
                    DownloaderJobService.chooseMostAppropriateNetworkType(networkTypeConstraints));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Estimates of zero or less are passed as unknown.
                jobInfoBuilder.setEstimatedNetworkBytes(
                    (estimatedDownloadBytes > 0) ? estimatedDownloadBytes : JobInfo.NETWORK_BYTES_UNKNOWN,
                    (estimatedUploadBytes > 0) ? estimatedUploadBytes : JobInfo.NETWORK_BYTES_UNKNOWN);
            }

            // The job is marked user-initiated only in this branch, which has a network
            // constraint, because user-initiated jobs require one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                jobInfoBuilder.setExpedited(false);
                jobInfoBuilder.setUserInitiated(true);
                jobInfoBuilder.setPriority(JobInfo.PRIORITY_MAX);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                jobInfoBuilder.setExpedited(true);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                jobInfoBuilder.setImportantWhileForeground(true);
            }
        }

        // Linear backoff retries after roughly 10 s, 20 s, 30 s and so on.
        jobInfoBuilder.setBackoffCriteria(10000, JobInfo.BACKOFF_POLICY_LINEAR);
        // A job the scheduler refuses drops its entry, so a later schedule() starts afresh.
        if (jobScheduler.schedule(jobInfoBuilder.build()) != JobScheduler.RESULT_SUCCESS) {
            DownloaderJobService.workers.remove(jobId, workerInfo);
            return false;
        }
        return true;
    }

    private static NetworkRequest makeNetworkRequest(int networkTypeConstraints) {
        // Every request requires a network that has internet, is trusted and is validated.
        NetworkRequest.Builder builder = (new NetworkRequest.Builder())
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        }

        // Each allowed flag adds a transport. A request that lists several transports matches any
        // one of them.
        if((networkTypeConstraints & NETWORK_ALLOW_ETHERNET) != NETWORK_UNCONSTRAINED) {
            builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        }

        if((networkTypeConstraints & NETWORK_ALLOW_WIFI) != NETWORK_UNCONSTRAINED) {
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }

        if((networkTypeConstraints & NETWORK_ALLOW_CELLULAR) != NETWORK_UNCONSTRAINED) {
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        }

        if((networkTypeConstraints & NETWORK_ALLOW_VPN) != NETWORK_UNCONSTRAINED) {
            // NOT_VPN is a default capability of NetworkRequest.Builder. Without removing it, no
            // VPN network could match.
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        }
        return builder.build();
    }

    /**
     * Cellular alone maps to CELLULAR. Any other set that includes cellular maps to NOT_ROAMING,
     * with a warning unless all four flags are set. Without cellular the result is UNMETERED,
     * always with a warning. For example, 0x06 logs a warning and gives NOT_ROAMING.
     */
    private static int chooseMostAppropriateNetworkType(int networkTypeConstraints) {
        if((networkTypeConstraints & NETWORK_ALLOW_CELLULAR) != NETWORK_UNCONSTRAINED) {
            if (networkTypeConstraints == NETWORK_ALLOW_CELLULAR) {
                return JobInfo.NETWORK_TYPE_CELLULAR;
            }

            int allNetworkTypes = NETWORK_ALLOW_ETHERNET | NETWORK_ALLOW_WIFI | NETWORK_ALLOW_CELLULAR | NETWORK_ALLOW_VPN;
            if ((networkTypeConstraints & allNetworkTypes) != allNetworkTypes) {
                Log.w(String.format("Network constraints (0x%02x) for DownloaderJobService can not be exactly satisfied. Use JobInfo.NETWORK_TYPE_NOT_ROAMING as a workaround.", networkTypeConstraints));
            }
            return JobInfo.NETWORK_TYPE_NOT_ROAMING;
        }

        Log.w(String.format("Network constraints (0x%02x) for DownloaderJobService can not be exactly satisfied. Use JobInfo.NETWORK_TYPE_UNMETERED as a workaround.", networkTypeConstraints));
        return JobInfo.NETWORK_TYPE_UNMETERED;
    }

    /**
     * Call this during onStartJob() to update notification channels. This enables the
     * underlying network service to be run in the foreground.
     * This action should be called by the user to promote the low priority job to
     * the foreground service (which can avoid getting timed out).
     *
     * @param params The job parameters that are from onStartJob().
     * @param notification The notification message to show to the user.
     * @param notificationId The unique id of the notification message.
     *
     * Note: the notification will not be created when service promotion is unavailable.
     */
    public void setNotification(JobParameters params, int notificationId, Notification notification) {
        Log.v("DownloaderJobService.setNotification()");

        // The setNotification() API of JobService is available since Android 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            setNotification(params, notificationId, notification, JOB_END_NOTIFICATION_POLICY_DETACH);
        }
    }

    /**
     * Call this during onStartJob() to keep this service active. This enables the
     * underlying network service to be run in the foreground.
     *
     * @param notificationId The unique id of the notification message.
     * @param notification The notification message to show to the user.
     */
    public void keepServiceAlive(int notificationId, Notification notification) {
        Log.v("DownloaderJobService.keepServiceAlive()");

        // From Q on, the foreground service type is passed explicitly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                      notificationId,
                      notification,
                      ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(notificationId, notification);
        }
    }

    public void onCreate() {
        super.onCreate();
        Log.v("DownloaderJobService.onCreate()");
    }

    public void onDestroy() {
        Log.v("DownloaderJobService.onDestroy()");
        super.onDestroy();
    }

    public boolean onStartJob(JobParameters params) {
        Log.v("DownloaderJobService.onStartJob()");

        int jobId = params.getJobId();
        WorkerInfo workerInfo = DownloaderJobService.workers.get(jobId);
        if(workerInfo != null) {
            Worker worker = workerInfo.getWorker();

            // Only Android 14 and later report user-initiated jobs. Earlier versions always pass
            // false.
            boolean startedByCurrentUser = false;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startedByCurrentUser = params.isUserInitiatedJob();
            }

            Runnable runnable;
            int runnableVersion;
            boolean runnableAlive;

            // The version bump and the running flag change under the worker lock, so the finish
            // check in the thread sees them together.
            synchronized (worker) {
                runnable = worker.onStartJob(this, params, startedByCurrentUser);
                if (runnable != null) {
                    runnableVersion = workerInfo.increaseRunnableVersion();
                    workerInfo.newestRunnableAlive = true;
                } else {
                    runnableVersion = workerInfo.getRunnableVersion();
                }
                runnableAlive = workerInfo.newestRunnableAlive;

                // The job is marked running even when no new runnable was returned.
                workerInfo.setIsRunning(true);
                workerInfo.activeJobParameters = params;
            }

            if(runnable != null)
            {
                Log.v("DownloaderJobService is starting working thread.");
                // Inside the anonymous Runnable, "this" refers to the Runnable, so the service is
                // captured here.
                DownloaderJobService theService = this;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runnable.run();
                        }
                        catch (Exception e) {
                            // Exceptions from the runnable are only logged. The finally block
                            // still decides whether to finish the job.
                            Log.e(e.getMessage());
                        }
                        finally {
                            boolean finishJob = false;

                            synchronized (worker) {
                                // The job finishes only if onStopJob has not run since and no
                                // newer runnable has started. For example, a version-1 thread ends
                                // silently once version 2 exists.
                                finishJob = workerInfo.isRunning() && runnableVersion == workerInfo.getRunnableVersion();
                                if (runnableVersion == workerInfo.getRunnableVersion()) {
                                    workerInfo.newestRunnableAlive = false;
                                }
                            }

                            if(finishJob) {
                                // remove() succeeds only while the map still holds this exact
                                // entry. If the entry was replaced, jobFinished is never called
                                // for it.
                                if (DownloaderJobService.workers.remove(jobId, workerInfo)) {
                                    Log.v("DownloaderJobService finishes the job.");
                                    // The latest parameters are used, because onStartJob may have
                                    // run again while the runnable was working.
                                    JobParameters params = workerInfo.activeJobParameters;
                                    // Passing false asks the system not to reschedule.
                                    jobFinished(params, false);
                                    worker.onFinishJob(theService, params, JobParameters.STOP_REASON_UNDEFINED);
                                }
                                else {
                                    Log.w("DownloaderJobService worker thread is stopped unexpectedly.");
                                }
                            }
                            else {
                                Log.v("DownloaderJobService expired worker thread is stopped.");
                            }
                        }
                    }
                }).start();
            }
            else if(runnableAlive){
                // An earlier runnable is still working and is left to finish the job, so the job
                // stays active.
                Log.v("DownloaderJobService working thread is still running.");
            }
            else {
                // No runnable is working, so the entry is dropped and returning false ends the job
                // without jobFinished.
                Log.v("DownloaderJobService working thread is completed. Finish the job immediately.");
                workers.remove(jobId);
                worker.onFinishJob(this, params, JobParameters.STOP_REASON_UNDEFINED);
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean onStopJob(JobParameters params) {
        int jobStoppedReason = JobParameters.STOP_REASON_UNDEFINED;
        // getStopReason exists only from API 31. Earlier versions report STOP_REASON_UNDEFINED.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            jobStoppedReason = params.getStopReason();
        }
        Log.v(String.format("DownloaderJobService.onStopJob(). Reason: 0x%08x", jobStoppedReason));

        int jobId = params.getJobId();
        WorkerInfo workerInfo = DownloaderJobService.workers.get(jobId);
        if(workerInfo != null) {
            // Under the worker lock, as the finish check in the worker thread reads it there.
            synchronized (workerInfo.getWorker()) {
                workerInfo.setIsRunning(false);
            }
            // Returning true asks the system to reschedule. The entry is kept so the next
            // onStartJob finds the same worker.
            if(workerInfo.getWorker().onFinishJob(this, params, jobStoppedReason)) {
                return true;
            }

            // The entry is dropped, so a later schedule() creates a fresh one.
            workers.remove(jobId);
        }
        else {
            Log.v(String.format("DownloaderJobService.onStopJob(). Reason: 0x%08x", jobStoppedReason));
        }
        return false;
    }

    public void onNetworkChanged(JobParameters params) {
        Log.v("DownloaderJobService.onNetworkChanged().");

        int jobId = params.getJobId();
        WorkerInfo workerInfo = DownloaderJobService.workers.get(jobId);
        if (workerInfo != null) {
            Network currentNetwork = null;
            // getNetwork exists only from API 28. Earlier versions pass null to the worker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                currentNetwork = params.getNetwork();
            }

            Worker worker = workerInfo.getWorker();
            worker.onNetworkChanged(this, params, currentNetwork);
        }
    }
}
