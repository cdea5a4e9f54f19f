package com.dravovik.crashsight.fdmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FdMonitorTest {
    @After
    public void reset() {
        FdMonitor.stop();
        FdMonitor.instance = null;
    }

    private static List<String> reports() {
        return ShadowLog.getLogsForTag("CrashReport").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static List<String> awaitReports() throws InterruptedException {
        for (int i = 0; i < 200 && reports().isEmpty(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        return reports();
    }

    @Test
    public void countOverLimitPostsOneReport() throws Exception {
        FdMonitor.start(5, 1, 1);
        List<String> reports = awaitReports();
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).contains("category:12"));
        assertTrue(reports.get(0).contains("Number of FDs over limit: 1"));
        assertTrue(reports.get(0).matches("(?s).*Recent 1 FD counts: \\[\\d+\\].*"));
        assertTrue(reports.get(0).contains("dumpType:1"));
    }

    @Test
    public void stopEndsTheThreadWithoutReport() throws Exception {
        FdMonitor.start(5, 100000, 0);
        FdMonitor.stop();
        Thread.sleep(100);
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("CrashSight_FdRoutine")));
        assertTrue(reports().isEmpty());
    }

    @Test
    public void reconfigureKeepsOnlyDumpTypesOneAndThree() throws Exception {
        FdMonitor.start(5, 100000, 3);
        FdMonitor.reconfigure(0, 0, -1);
        FdMonitor.reconfigure(0, 1, -1);
        assertTrue(awaitReports().get(0).contains("dumpType:3"));

        reset();
        ShadowLog.clear();
        FdMonitor.start(5, 100000, 3);
        FdMonitor.reconfigure(0, 0, 2);
        FdMonitor.reconfigure(0, 1, -1);
        assertTrue(awaitReports().get(0).contains("dumpType:0"));
    }

    @Test
    public void fdInfoReportsTheFigures() throws Exception {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        String info = FdMonitor.getFdInfo();
        Matcher figures = Pattern.compile("max_FDs:(\\d+)\ncurrent_FDs:(\\d+)\navailable_FDs:(-?\\d+)\n").matcher(info);
        assertTrue(info, figures.find());
        int max = Integer.parseInt(figures.group(1));
        int current = Integer.parseInt(figures.group(2));
        assertTrue(Files.readAllLines(Paths.get("/proc/self/limits")).stream()
                .anyMatch(line -> line.startsWith("Max open files") && line.contains(" " + max + " ")));
        assertTrue(current > 0);
        assertEquals(max - current, Integer.parseInt(figures.group(3)));
        assertTrue(info.contains("::"));
    }

    @Test
    public void fdInfoIsEmptyWithoutAPid() {
        ShadowProcess.setPid(0);
        assertFalse(FdMonitor.getFdInfo().contains("FD infos"));
    }
}
