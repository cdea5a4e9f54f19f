package com.tencent.nikke;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

class ScreenShotListener {

    //此接口为侦听器回调接口，用于返回新截图的路径
    public interface OnScreenShotListener {
        void ScreenShot(String screenShotPath);
    }

    private OnScreenShotListener mListenerCallback;
    private ContentObserver mContentObserver;
    private String mLastScreenShotPath;

    public ScreenShotListener(ScreenShotListener.OnScreenShotListener listenerCallback){
        mListenerCallback = listenerCallback;
    }

    /**
     * Watches the shared images collection. A Start while already watching adds nothing.
     */
    public void Start(){
        if (mContentObserver != null) {
            return;
        }
        mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                HandleImagesChanged();
            }
        };
        UnityPlayer.currentActivity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
        Log.i("Nikke", "[ScreenShotListener] Start.");
    }

    public void Stop(){
        if (mContentObserver != null) {
            UnityPlayer.currentActivity.getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
            Log.i("Nikke", "[ScreenShotListener] Stop.");
        }
    }

    /**
     * Reads the newest image. When its path or name says it is a screenshot, and it is not the one
     * last reported, the callback gets its path.
     */
    private void HandleImagesChanged(){
        ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
            String pathAndName = (path + "/" + name).toLowerCase(Locale.ROOT);
            if (pathAndName.contains("screenshot") && path != null && !path.equals(mLastScreenShotPath) && mListenerCallback != null) {
                mLastScreenShotPath = path;
                Log.i("Nikke", "[ScreenShotListener] ScreenShot " + path);
                mListenerCallback.ScreenShot(path);
            }
        } catch (Exception e) {
            Log.e("Nikke", "[ScreenShotListener] Read the newest image failed: " + e.getMessage());
        }
    }
}
