package com.syrotro.gcloud.msdk.pixui.core.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class IT {
    private static final String CONFIG_FILE = "MSDKConfig.ini";
    private static Properties sConfig;

    /**
     * The value of key in MSDKConfig.ini, read from the class path once; defaultValue when the key
     * or the file is missing.
     */
    public static synchronized String getConfig(String key, String defaultValue) {
        if (sConfig == null) {
            sConfig = new Properties();
            try (InputStream in = IT.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
                if (in != null) {
                    sConfig.load(in);
                } else {
                    MSDKLog.e("", CONFIG_FILE + " not found");
                }
            } catch (IOException e) {
                MSDKLog.e("", "read " + CONFIG_FILE + " failed: " + e.getMessage());
            }
        }
        return sConfig.getProperty(key, defaultValue);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNonEmpty(String value) {
        return !isEmpty(value);
    }
}
