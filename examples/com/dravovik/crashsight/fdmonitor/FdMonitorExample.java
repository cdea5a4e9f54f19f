package com.dravovik.crashsight.fdmonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * Starts the FD monitor with a limit this process is already past, so it posts its report (to the
 * log, as no crash-report server is here), then prints the FD figures.
 */
@RunWith(RobolectricTestRunner.class)
public class FdMonitorExample {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        FdMonitor.start(100, 10, 1);
        Thread.sleep(500);
        System.out.println(FdMonitor.getFdInfo());
        FdMonitor.stop();
    }
}
