/*
 * Fetches a versioned resource zip on a background thread, verifies it, extracts it into a cache
 * directory and reports the outcome to ResManager. doInBackground() takes a URL, an MD5, a
 * relative path, a cache flag and a version. It tries a cached zip first, then a bundled copy from
 * an SD directory or from assets, and last an HTTP download; each source ends in upZipFile().
 * upZipFile() checks the MD5, records version and time in the settings' SharedPreferences,
 * extracts through upZipH5Cache() and prunes other version directories. onPostExecute() passes the
 * returned state code and the directory to ResManager on the main thread.
 */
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
    /**
     * These are the state codes doInBackground returns and ResManager receives. 0 means a zip was
     * extracted after a passing or skipped checksum; the negative values mark checksum, download
     * or directory failures.
     */
    public static final int STATE_FILE_CHECK_FAILED = -2;
    public static final int STATE_FILE_CREATE_FAILED = -3;
    public static final int STATE_FILE_DOWNLOAD_CHECKED = 0;
    public static final int STATE_FILE_DOWNLOAD_FAILED = -1;
    public static final int STATE_FILE_EXISTS_CHECKED = 1;
    private static final String TAG = "ResDownloadTask";
    private String downloadUrl;
    /**
     * Fetched from the settings on the first run. It stores the version_<path>, time_<path> and
     * version_URLMD5<name> keys.
     */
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
        // The params hold, in order, the URL, the expected MD5, the relative path, "1" to allow
        // cached or bundled copies, and a numeric version.
        this.downloadUrl = params[0];
        this.md5 = params[1];
        this.useCache = "1".equals(params[3]);
        this.relativePath = params[2];
        this.version = params[4];
        // The directory is the cache root plus the relative path, and the zip inside it is named
        // by version. For example, path "a/b" with version "7" gives <cache>a/b/7.zip.
        String dirPath = this.resSetting.getCachePath() + this.relativePath + "/";
        this.path = dirPath;
        TLog.d(TAG, "path: " + this.relativePath + " " + this.path);
        try {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            TLog.e(TAG, "doInBackground mkdirs" + e);
            return STATE_FILE_CREATE_FAILED;
        }
        String zipPath = this.path + this.version + ".zip";
        // The default is "0" when this path was never recorded, so any version of 1 or more fails
        // the reuse test below.
        String cachedVersion = this.mSharedPreferences.getString("version_" + this.relativePath, "0");
        File zipFile = new File(zipPath);
        if (this.useCache) {
            // Reuse the cached zip unless a newer version is requested or the file is missing
            try {
                // For example, a requested "5" with cached "7" reuses an existing 5.zip, while a
                // requested "8" does not. A non-numeric version, or an exception thrown by
                // upZipFile here, is only logged, and the bundled copy is tried next.
                if (Integer.parseInt(this.version) <= Integer.parseInt(cachedVersion) && zipFile.exists()) {
                    return upZipFile(this.path, zipFile, this.relativePath, this.md5, this.version);
                }
            } catch (Exception e) {
                TLog.e(TAG, "doInBackground version " + this.version + ", " + cachedVersion);
            }
            TLog.d(TAG, "doInBackground no file cache " + this.relativePath);
            try {
                // Package type 2 copies from the configured SD directory, and any other type
                // copies from assets under the resource type folder. Either way the file lands at
                // the versioned zip path.
                File bundledZip = GlobalUtil.getInstance().defaultPackageType() == 2 ? FileUtil.copyFiles2SD(this.resSetting.getContext(), GlobalUtil.getInstance().defaultPackageSDDir() + File.separator + this.relativePath + ".zip", zipPath) : FileUtil.copyAssetesFiles2SD(this.resSetting.getContext(), this.resSetting.getResType() + File.separator + this.relativePath + ".zip", zipPath);
                if (bundledZip != null) {
                    // An empty copy counts as missing, so the code falls through to a download.
                    if (bundledZip.exists() && bundledZip.length() != 0) {
                        TLog.d(TAG, "copyAssetsFiles: " + this.relativePath);
                        return upZipFile(this.path, bundledZip, this.relativePath, this.md5, this.version);
                    }
                }
            } catch (Exception e) {
                TLog.e(TAG, "assetesFile " + e);
            }
        }
        // Reached when caching is off or when neither the cached nor the bundled zip produced a
        // result.
        TLog.d(TAG, "start download: " + this.downloadUrl);
        FileOutputStream fileOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        InputStream inputStream = null;
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(this.downloadUrl).openConnection();
            // Connect and read each time out after 5 s. Any exception during connect, write or
            // extraction returns STATE_FILE_DOWNLOAD_FAILED.
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(5000);
            inputStream = httpURLConnection.getInputStream();
            if (!zipFile.exists() && !zipFile.createNewFile()) {
                zipFile.createNewFile();
            }
            // Writes the zip of this version over from its start.
            fileOutputStream = new FileOutputStream(zipFile);
            bufferedInputStream = new BufferedInputStream(inputStream);
            byte[] buffer = new byte[1024];
            int downloadedBytes = 0;
            while (true) {
                int readLength = bufferedInputStream.read(buffer);
                if (readLength == -1) {
                    break;
                }
                fileOutputStream.write(buffer, 0, readLength);
                downloadedBytes += readLength;
                // Publishes the running byte total after each chunk of up to 1024 bytes;
                // onProgressUpdate does nothing beyond its superclass.
                publishProgress(downloadedBytes);
            }
            TLog.d(TAG, "download done");
            return upZipFile(this.path, zipFile, this.relativePath, this.md5, this.version);
        } catch (Exception e) {
            TLog.e(TAG, "doInBackground Exception " + e);
            return STATE_FILE_DOWNLOAD_FAILED;
        } finally {
            // Close failures are only printed, because the return value is already decided by this
            // point.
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
            } catch (IOException e) {
                e.printStackTrace();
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
        // Runs on the main thread after doInBackground. It is keyed by the download URL and passes
        // the directory even when the result is a failure.
        ResManager.getInstance().onResStateChanged(this.downloadUrl, result, this.path);
    }

    private int upZipFile(String path, File file, String bid, String expectedMd5, String newVersion) throws IOException {
        Log.d(TAG, "upZipFile() called with: path = [" + path + "], file = [" + file + "], bid = [" + bid + "], md5 = [" + expectedMd5 + "], version = [" + newVersion + "]");
        // A null file clears the stored version and time, so no later run treats this path as
        // cached.
        if (file == null) {
            this.mSharedPreferences.edit().remove("version_" + bid).commit();
            this.mSharedPreferences.edit().remove("time_" + bid).commit();
            TLog.e(TAG, "onPostExecute file == null");
            return STATE_FILE_DOWNLOAD_FAILED;
        } else if (GlobalUtil.getInstance().isDebug() || TextUtils.isEmpty(expectedMd5)) {
            this.mSharedPreferences.edit().putString("version_" + bid, newVersion).commit();
            this.mSharedPreferences.edit().putLong("time_" + bid, System.currentTimeMillis()).commit();
            upZipH5Cache(file, path);
            // A path with at least two segments, such as "ui/abc123", names a resource ("ui") and
            // a version folder ("abc123"). The loop deletes every other folder under that
            // resource's local path except this one and the one matching the resource's local MD5.
            // It then stores "abc123" under version_URLMD5ui.
            String[] split = bid.split("/");
            if (split != null && split.length > 1) {
                String localResMD5 = ResManager.getInstance().getLoaclResMD5(this.resSetting.getResType(), split[0]);
                TLog.d(TAG, "upZipFile localUrl " + localResMD5);
                File resDir = new File(ResManager.getInstance().getLoaclResPath(this.resSetting.getResType(), split[0]));
                TLog.d(TAG, "dir: " + resDir);
                String[] list = resDir.list();
                for (int i = 0; i < list.length; i++) {
                    if (!(list[i] == null || list[i].equals(localResMD5) || list[i].equals(split[1]))) {
                        File otherVersionDir = new File(ResManager.getInstance().getLoaclResPath(this.resSetting.getResType(), split[0] + "/" + list[i]));
                        if (otherVersionDir.exists()) {
                            TLog.d(TAG, "upZipFile deleteDir " + otherVersionDir.getAbsolutePath());
                            FileUtil.deleteDir(otherVersionDir);
                        }
                    }
                }
                this.mSharedPreferences.edit().putString("version_URLMD5" + split[0], split[1]).commit();
            }
            return STATE_FILE_DOWNLOAD_CHECKED;
        } else {
            // This branch runs only when the computed file MD5 must equal the expected one before
            // anything is recorded or extracted.
            String fileMD5 = MD5Util.getFileMD5(file.getAbsolutePath());
            if (TextUtils.equals(fileMD5, expectedMd5)) {
                this.mSharedPreferences.edit().putString("version_" + bid, newVersion).commit();
                this.mSharedPreferences.edit().putLong("time_" + bid, System.currentTimeMillis()).commit();
                upZipH5Cache(file, path);
                String[] split = bid.split("/");
                if (split != null && split.length > 1) {
                    String localResMD5 = ResManager.getInstance().getLoaclResMD5(this.resSetting.getResType(), split[0]);
                    TLog.d(TAG, "upZipFile localUrl " + localResMD5);
                    File resDir = new File(ResManager.getInstance().getLoaclResPath(this.resSetting.getResType(), split[0]));
                    TLog.d(TAG, "dir: " + resDir);
                    String[] list = resDir.list();
                    for (int i = 0; i < list.length; i++) {
                        if (!(list[i] == null || list[i].equals(localResMD5) || list[i].equals(split[1]))) {
                            File otherVersionDir = new File(ResManager.getInstance().getLoaclResPath(this.resSetting.getResType(), split[0] + "/" + list[i]));
                            if (otherVersionDir.exists()) {
                                TLog.d(TAG, "upZipFile deleteDir " + otherVersionDir.getAbsolutePath());
                                FileUtil.deleteDir(otherVersionDir);
                            }
                        }
                    }
                    this.mSharedPreferences.edit().putString("version_URLMD5" + split[0], split[1]).commit();
                }
                return STATE_FILE_DOWNLOAD_CHECKED;
            }
            // On a mismatch the recorded version and time are cleared and the zip is deleted, so a
            // later run downloads again, and the result is STATE_FILE_CHECK_FAILED.
            this.mSharedPreferences.edit().remove("version_" + bid).commit();
            this.mSharedPreferences.edit().remove("time_" + bid).commit();
            file.delete();
            TLog.d(TAG, fileMD5 + "--+" + file.getAbsolutePath() + "-md5===" + expectedMd5);
            return STATE_FILE_CHECK_FAILED;
        }
    }

    private ArrayList<String> upZipH5Cache(File file, String path) throws IOException {
        // A non-null file whose name lacks ".zip" is renamed with that suffix added, and GZipUtil
        // then extracts the file into path.
        if (!(file == null || file.getName().endsWith(".zip"))) {
            File zipFile = new File(file.getAbsoluteFile() + ".zip");
            try {
                file.renameTo(zipFile);
            } catch (Exception e) {
                TLog.e("GZipUtil", "upZipH5Cache" + e);
            }
        }
        return GZipUtil.upZipFile(file, path);
    }
}
