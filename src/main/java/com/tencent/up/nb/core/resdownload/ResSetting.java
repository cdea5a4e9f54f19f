package com.tencent.up.nb.core.resdownload;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The settings of one resource type: its zips are kept and unpacked under the cache path, and
 * their versions are recorded in the preferences. A new setting registers with ResManager.
 */
public class ResSetting {
    private final Context context;
    private final String resType;
    private final String cachePath;
    private final SharedPreferences sharedPreferences;

    public ResSetting(Context context, String resType) {
        this.context = context.getApplicationContext();
        this.resType = resType;
        this.cachePath = new File(this.context.getFilesDir(), resType).getAbsolutePath() + "/";
        this.sharedPreferences = this.context.getSharedPreferences("res_" + resType, Context.MODE_PRIVATE);
        ResManager.getInstance().addResSetting(this);
    }

    public Context getContext() {
        return context;
    }

    public String getResType() {
        return resType;
    }

    public String getCachePath() {
        return cachePath;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }
}
