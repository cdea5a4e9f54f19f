package com.tencent.up.nb.core.utils;

/**
 * Settings that the caller sets once. By default the bundled zips are in the app's assets and
 * MD5 checks are made.
 */
public class GlobalUtil {
    private static final GlobalUtil instance = new GlobalUtil();
    /**
     * 2: the bundled zips lie in the folder defaultPackageSDDir() on storage; any other value
     * means the app's assets.
     */
    private int defaultPackageType = 1;
    private String defaultPackageSDDir;
    private boolean debug;

    public static GlobalUtil getInstance() {
        return instance;
    }

    public int defaultPackageType() {
        return defaultPackageType;
    }

    public void setDefaultPackageType(int defaultPackageType) {
        this.defaultPackageType = defaultPackageType;
    }

    public String defaultPackageSDDir() {
        return defaultPackageSDDir;
    }

    public void setDefaultPackageSDDir(String defaultPackageSDDir) {
        this.defaultPackageSDDir = defaultPackageSDDir;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
