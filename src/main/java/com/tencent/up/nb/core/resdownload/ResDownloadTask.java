package com.tencent.up.nb.core.resdownload;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.up.nb.core.utils.FileUtil;
import com.tencent.up.nb.core.utils.GZipUtil;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.tencent.up.nb.core.utils.MD5Util;
import com.tencent.up.nb.core.utils.TLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ResDownloadTask extends AsyncTask<String, Integer, Integer> {
    public static final int STATE_FILE_CHECK_FAILED = -2;
    public static final int STATE_FILE_CREATE_FAILED = -3;
    public static final int STATE_FILE_DOWNLOAD_CHECKED = 0;
    public static final int STATE_FILE_DOWNLOAD_FAILED = -1;
    public static final int STATE_FILE_EXISTS_CHECKED = 1;
    private static final String TAG = "ResDownloadTask";
    private String downloadUrl;
    private SharedPreferences mSharedPreferences;
    private String md5;
    private String path;
    private String relativePath;
    private ResSetting resSetting;
    private Boolean useCache;
    private String version;

    public ResDownloadTask(ResSetting resSetting) {
        this.resSetting = resSetting;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... params) {
        if (this.mSharedPreferences == null) {
            this.mSharedPreferences = this.resSetting.getSharedPreferences();
        }
        this.downloadUrl = params[0];
        this.md5 = params[1];
        this.useCache = "1".equals(params[3]);
        this.relativePath = params[2];
        this.version = params[4];
        String dirPath = this.resSetting.getCachePath() + this.relativePath + "/";
        this.path = dirPath;
        StringBuilder sb2 = new StringBuilder("path: ");
        sb2.append(this.relativePath);
        sb2.append(" ");
        sb2.append(this.path);
        TLog.d(TAG, sb2.toString() );
        try {
            File file = new File(dirPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            TLog.e(TAG, "doInBackground mkdirs" + e);
            return -3;
        }
        String zipPath = this.path + this.version + ".zip";
        String string = this.mSharedPreferences.getString("version_" + this.relativePath, "0");
        File file2 = new File(zipPath);
        if (this.useCache) {
            // Reuse the cached zip unless a newer version is requested or the file is missing
            try {
                if (Integer.parseInt(this.version) <= Integer.parseInt(string) && file2.exists()) {
                    return upZipFile(this.path, file2, this.relativePath, this.md5, this.version);
                }
            } catch (Exception e) {
                String report = "{downloadUrl:" + this.downloadUrl + ", exception:" + e.toString() + "}";
                TLog.e(TAG, "doInBackground version " + this.version + ", " + string);
            }
            TLog.d(TAG, "doInBackground no file cache " + this.relativePath);
            try {
                File copyFiles2SD = GlobalUtil.getInstance().defaultPackageType() == 2 ? FileUtil.copyFiles2SD(this.resSetting.getContext(), GlobalUtil.getInstance().defaultPackageSDDir() + File.separator + this.relativePath + ".zip", zipPath) : FileUtil.copyAssetesFiles2SD(this.resSetting.getContext(), this.resSetting.getResType() + File.separator + this.relativePath + ".zip", zipPath);
                if (copyFiles2SD != null) {
                    if (copyFiles2SD.exists() && copyFiles2SD.length() != 0) {
                        TLog.d(TAG, "copyAssetsFiles: " + this.relativePath);
                        return upZipFile(this.path, copyFiles2SD, this.relativePath, this.md5, this.version);
                    }
                }
            } catch (Exception e) {
                TLog.e(TAG, "assetesFile " + e);
            }
        }
        TLog.d(TAG, "start download: " + this.downloadUrl);
        FileOutputStream fileOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        InputStream inputStream = null;
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(this.downloadUrl).openConnection();
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(5000);
            inputStream = httpURLConnection.getInputStream();
            if (!file2.exists() && !file2.createNewFile()) {
                file2.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file2);
            bufferedInputStream = new BufferedInputStream(inputStream);
            byte[] buffer = new byte[1024];
            int i = 0;
            while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
                i += read;
                publishProgress(new Integer[]{Integer.valueOf(i)});
            }
            TLog.d(TAG, "download done");
            return upZipFile(this.path, file2, this.relativePath, this.md5, this.version);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder("{downloadUrl:");
            sb.append(this.downloadUrl);
            sb.append(", exception:");
            sb.append(e.toString());
            sb.append("}");
            TLog.e(TAG, "doInBackground Exception " + e);
            return -1;
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e4) {
                e4.printStackTrace();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        TLog.d(TAG, "onPostExecute result");
        ResManager.getInstance().onResStateChanged(this.downloadUrl, result, this.path);
    }

    private int upZipFile(String path, File file, String bid, String expectedMd5, String newVersion) throws IOException {
        Log.d(TAG, "upZipFile() called with: path = [" + path + "], file = [" + file + "], bid = [" + bid + "], md5 = [" + expectedMd5 + "], version = [" + newVersion + "]");
        if (file == null) {
            this.mSharedPreferences.edit().remove("version_" + bid).commit();
            this.mSharedPreferences.edit().remove("time_" + bid).commit();
            TLog.e(TAG, "onPostExecute file == null");
            return -1;
        } else if (GlobalUtil.getInstance().isDebug() || TextUtils.isEmpty(expectedMd5)) {
            this.mSharedPreferences.edit().putString("version_" + bid, newVersion).commit();
            this.mSharedPreferences.edit().putLong("time_" + bid, System.currentTimeMillis()).commit();
            upZipH5Cache(file, path);
            String[] split = bid.split("/");
            if (split != null && split.length > 1) {
                String loaclResMD5 = ResManager.getInstance().getLoaclResMD5(this.resSetting.getResType(), split[0]);
                StringBuilder sb = new StringBuilder("upZipFile localUrl ");
                sb.append(loaclResMD5);
                TLog.d(TAG, sb.toString() );
                File file2 = new File(ResManager.getInstance().getLoaclResPath(this.resSetting.getResType(), split[0]));
                StringBuilder sb2 = new StringBuilder("dir: ");
                sb2.append(file2);
                TLog.d(TAG, sb2.toString() );
                String[] list = file2.list();
                for (int i = 0; i < list.length; i++) {
                    if (!(list[i] == null || list[i].equals(loaclResMD5) || list[i].equals(split[1]))) {
                        File file3 = new File(ResManager.getInstance().getLoaclResPath(this.resSetting.getResType(), split[0] + "/" + list[i]));
                        if (file3.exists()) {
                            TLog.d(TAG, "upZipFile deleteDir " + file3.getAbsolutePath());
                            FileUtil.deleteDir(file3);
                        }
                    }
                }
                this.mSharedPreferences.edit().putString("version_URLMD5" + split[0], split[1]).commit();
            }
            return 0;
        } else {
            String fileMD5 = MD5Util.getFileMD5(file.getAbsolutePath());
            if (TextUtils.equals(fileMD5, expectedMd5)) {
                this.mSharedPreferences.edit().putString("version_" + bid, newVersion).commit();
                this.mSharedPreferences.edit().putLong("time_" + bid, System.currentTimeMillis()).commit();
                upZipH5Cache(file, path);
                String[] split2 = bid.split("/");
                if (split2 != null && split2.length > 1) {
                    String loaclResMD52 = ResManager.getInstance().getLoaclResMD5(this.resSetting.getResType(), split2[0]);
                    StringBuilder sb3 = new StringBuilder("upZipFile localUrl ");
                    sb3.append(loaclResMD52);
                    TLog.d(TAG, sb3.toString() );
                    File file4 = new File(ResManager.getInstance().getLoaclResPath(this.resSetting.getResType(), split2[0]));
                    StringBuilder sb4 = new StringBuilder("dir: ");
                    sb4.append(file4);
                    TLog.d(TAG, sb4.toString() );
                    String[] list2 = file4.list();
                    for (int i2 = 0; i2 < list2.length; i2++) {
                        if (!(list2[i2] == null || list2[i2].equals(loaclResMD52) || list2[i2].equals(split2[1]))) {
                            File file5 = new File(ResManager.getInstance().getLoaclResPath(this.resSetting.getResType(), split2[0] + "/" + list2[i2]));
                            if (file5.exists()) {
                                TLog.d(TAG, "upZipFile deleteDir " + file5.getAbsolutePath());
                                FileUtil.deleteDir(file5);
                            }
                        }
                    }
                    this.mSharedPreferences.edit().putString("version_URLMD5" + split2[0], split2[1]).commit();
                }
                return 0;
            }
            this.mSharedPreferences.edit().remove("version_" + bid).commit();
            this.mSharedPreferences.edit().remove("time_" + bid).commit();
            file.delete();
            StringBuilder sb5 = new StringBuilder();
            sb5.append(fileMD5);
            sb5.append("--+");
            sb5.append(file.getAbsolutePath());
            sb5.append("-md5===");
            sb5.append(expectedMd5);
            TLog.d(TAG, sb5.toString() );
            return -2;
        }
    }

    private ArrayList<String> upZipH5Cache(File file, String path) throws IOException {
        if (!(file == null || file.getName().endsWith(".zip"))) {
            File file2 = new File(file.getAbsoluteFile() + ".zip");
            try {
                file.renameTo(file2);
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder("{downloadUrl:");
                sb.append(path);
                sb.append(", exception:");
                sb.append(e.toString());
                sb.append("}");
                TLog.e("GZipUtil", "upZipH5Cache" + e);
            }
        }
        return GZipUtil.upZipFile(file, path);
    }
}
