/*
 * Watches the process's open file descriptor count on a dedicated background thread and reports a
 * crash-style exception once the count exceeds a limit. It also builds a text summary of
 * descriptors from /proc. start() creates one running monitor and keeps it in the static instance,
 * stop() flags that monitor and clears the slot, and reconfigure() changes the live monitor's
 * fields between samples. The run loop samples counts through the native bridge, keeps a short
 * history and posts it when the limit is crossed. getFdInfo() reads the limits file, lists the fd
 * directory and formats counts per target path.
 */
package com.dravovik.crashsight.fdmonitor;

import com.dravovik.crashsight.crashreport.CrashReport;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.crash.jni.NativeBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public final class FdMonitor implements Runnable {
    /**
     * Holds the monitor that is currently started; it is null when none runs, so start() may begin
     * another.
     */
    public static FdMonitor instance;
    private int fdLimit;
    /**
     * Holds the most recent samples, oldest first, capped at 30 by run(); only the monitor thread
     * adds to it.
     */
    private final Queue<Integer> fdHistory;
    private int interval;
    private final NativeBridge nativeBridge;
    private int dumpType;
    /**
     * This is volatile so the flag set by stop() on another thread is seen by the sampling loop.
     */
    private volatile boolean stopRequested;

    private FdMonitor(int interval, int fdLimit, int dumpType) {
        this.interval = interval;
        this.fdLimit = fdLimit;
        // Only dump types 1 and 3 are accepted; any other value becomes 0.
        if (dumpType == 1 || dumpType == 3) {
            this.dumpType = dumpType;
        } else {
            this.dumpType = 0;
        }
        this.nativeBridge = NativeBridge.getInstance();
        this.fdHistory = new LinkedList<>();
        this.stopRequested = false;
    }

    public static synchronized void start(int interval, int fdLimit, int dumpType) {
        // Does nothing when a monitor is already running or when interval or limit is zero or
        // negative, so repeated calls don't start extra threads.
        if (instance == null && interval > 0 && fdLimit > 0) {
            ELog.warn("Starting to monitor the number of FDs");
            instance = new FdMonitor(interval, fdLimit,  dumpType);
            Thread thread = new Thread(instance);
            thread.setName("CrashSight_FdRoutine");
            thread.start();
        }
    }

    public static synchronized void stop() {
        FdMonitor fdMonitor = instance;
        if (fdMonitor != null) {
            // The thread sees this only after its current sleep, and only if that sample was not
            // over the limit.
            fdMonitor.stopRequested = true;
            // A later start() begins a new monitor.
            instance = null;
        }
    }

    /**
     * Changes the running monitor in place, and the thread uses the new values at its next sample
     * or sleep. A non-positive interval or limit leaves that setting as it is.
     */
    public static void reconfigure(int interval, int fdLimit, int dumpType) {
        FdMonitor fdMonitor = instance;
        if (fdMonitor != null) {
            if (interval > 0) {
                fdMonitor.interval = interval;
                ELog.warn("Reset FD monitor interval:" + interval);
            }
            if (fdLimit > 0) {
                instance.fdLimit = fdLimit;
                ELog.warn("Reset FD monitor limit:" + fdLimit);
            }
            // -1 keeps the current dump type
            if (dumpType == 1 || dumpType == 3) {
                instance.dumpType = dumpType;
                ELog.warn("Reset FD monitor dumpType:" + dumpType);
            } else if (dumpType != -1) {
                instance.dumpType = 0;
                ELog.warn("Reset FD monitor dumpType:0");
            }
        }
    }

    @Override
    public final void run() {
        while (true) {
            int fdCount = this.nativeBridge.getFdCount();
            this.fdHistory.add(fdCount);
            // Keeps the newest 30 samples: adding the 31st makes the size 31, and poll() drops the
            // oldest.
            if (this.fdHistory.size() > 30) {
                this.fdHistory.poll();
            }
            // The limit check comes before the stop check, so a sample over the limit is reported
            // even after stop was requested.
            if (fdCount > this.fdLimit) {
                break;
            } else if (this.stopRequested) {
                return;
            } else {
                try {
                    Thread.sleep(this.interval);
                } catch (Throwable th) {
                    ELog.error(th);
                    // An interrupted sleep is logged and the interrupt flag is restored; the loop
                    // then keeps sampling.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // This is reached only through the break, so each monitor reports once and its thread then
        // ends. The message carries the limit and the history, for example "Recent 3 FD counts:
        // [200, 250, 310]".
        CrashReport.postException(12, "Number of FDs over limit: " + this.fdLimit, "Recent " + this.fdHistory.size() + " FD counts: " + this.fdHistory, null, null, this.dumpType, null);
    }

    /**
     * Returns an empty string when the pid is 1 or less, when the limits file has no usable entry,
     * or when the fd directory can't be listed.
     */
    public static String getFdInfo() {
        int myPid = android.os.Process.myPid();
        if (myPid <= 1) {
            return "";
        }
        int maxOpenFiles = readMaxOpenFiles(new File("/proc/" + myPid + "/limits"));
        if (maxOpenFiles == -1) {
            return "";
        }
        File[] fdFiles = new File("/proc/" + myPid + "/fd").listFiles();
        if (fdFiles == null) {
            return "";
        }
        return formatFdInfo(maxOpenFiles, fdFiles.length, countFdsByPath(fdFiles));
    }

    private static int readMaxOpenFiles(File file) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    // If the file ends without a "Max open files" line, the result is -1.
                    return -1;
                } else if (line.contains("Max open files")) {
                    int maxLimit = -1;
                    // Takes the largest number on the line, so "Max open files 1024 4096 files"
                    // gives 4096. Splitting on single spaces leaves empty fields, which fail the
                    // digit match; with no digits the result stays -1.
                    for (String field : line.split(" ")) {
                        if (field.matches("\\d+")) {
                            int limit = Integer.parseInt(field);
                            if (limit > maxLimit) {
                                maxLimit = limit;
                            }
                        }
                    }
                    return maxLimit;
                }
            }
        } catch (Throwable th) {
            ELog.error(th);
            return -1;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Throwable th) {
                    ELog.error(th);
                }
            }
        }
    }

    private static Map<String, Integer> countFdsByPath(File[] fdFiles) {
        HashMap<String, Integer> countByPath = new HashMap<>();
        for (File file : fdFiles) {
            try {
                // Each entry under /proc/<pid>/fd is a symbolic link, so the canonical path is its
                // target and descriptors open on the same file are counted together. An entry that
                // fails to resolve is logged and skipped.
                String canonicalPath = file.getCanonicalPath();
                int count = 0;
                if (countByPath.containsKey(canonicalPath)) {
                    count = countByPath.get(canonicalPath);
                }
                countByPath.put(canonicalPath, count + 1);
            } catch (Throwable th) {
                ELog.error(th);
            }
        }
        return countByPath;
    }

    private static String formatFdInfo(int maxFds, int currentFds, Map<String, Integer> countByPath) {
        StringBuilder sb = new StringBuilder();
        sb.append("FD infos:\n");
        sb.append("max_FDs:");
        sb.append(maxFds);
        sb.append("\n");
        sb.append("current_FDs:");
        sb.append(currentFds);
        sb.append("\n");
        sb.append("available_FDs:");
        // For example, a limit of 4096 with 120 open descriptors gives 3976.
        sb.append(maxFds - currentFds);
        sb.append("\n");
        // The per-path lines follow HashMap order, which is unspecified.
        for (Map.Entry<String, Integer> entry : countByPath.entrySet()) {
            sb.append(entry.getKey());
            sb.append("::");
            sb.append(entry.getValue());
            sb.append("\n");
        }
        return sb.toString();
    }
}
