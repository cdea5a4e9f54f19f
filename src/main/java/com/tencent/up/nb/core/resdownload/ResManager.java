package com.tencent.up.nb.core.resdownload;

import com.tencent.up.nb.core.utils.TLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows the ResSetting of each resource type and hears the final state of each ResDownloadTask.
 */
public class ResManager {
    private static final String TAG = "ResManager";
    private static final ResManager instance = new ResManager();
    private final Map<String, ResSetting> resSettings = new ConcurrentHashMap<>();

    public static ResManager getInstance() {
        return instance;
    }

    void addResSetting(ResSetting resSetting) {
        resSettings.put(resSetting.getResType(), resSetting);
    }

    /**
     * The folder of a resource of this type: its cache path + name.
     */
    public String getLoaclResPath(String resType, String name) {
        return resSettings.get(resType).getCachePath() + name;
    }

    /**
     * The version of the resource last unpacked, as ResDownloadTask records it; null when none.
     */
    public String getLoaclResMD5(String resType, String name) {
        return resSettings.get(resType).getSharedPreferences().getString("version_URLMD5" + name, null);
    }

    /**
     * result: STATE_FILE_DOWNLOAD_CHECKED (0) when the resource is ready under path, else
     * STATE_FILE_DOWNLOAD_FAILED (-1), STATE_FILE_CHECK_FAILED (-2) or STATE_FILE_CREATE_FAILED (-3).
     */
    public void onResStateChanged(String url, int result, String path) {
        if (result == ResDownloadTask.STATE_FILE_DOWNLOAD_CHECKED) {
            TLog.d(TAG, "onResStateChanged ready: " + url + " at " + path);
        } else {
            TLog.e(TAG, "onResStateChanged failed " + result + ": " + url + " at " + path);
        }
    }
}
