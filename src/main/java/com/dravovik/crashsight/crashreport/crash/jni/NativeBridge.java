package com.dravovik.crashsight.crashreport.crash.jni;

import java.io.File;

/**
 * The crash SDK's bridge to its native library. That library is not part of this project, so the
 * figures it gives are read in Java.
 */
public class NativeBridge {
    private static final NativeBridge instance = new NativeBridge();

    public static NativeBridge getInstance() {
        return instance;
    }

    /**
     * The number of file descriptors this process has open, or -1 when /proc can't be read.
     */
    public int getFdCount() {
        String[] fds = new File("/proc/self/fd").list();
        return fds == null ? -1 : fds.length;
    }
}
