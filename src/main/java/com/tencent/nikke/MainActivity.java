/*
 * Hosts the Unity player and connects it to the GCloudAppLifecycle observers, permission requests,
 * media saving, screenshot watching and deep links. onCreate reports surface size changes to Unity
 * and registers lifecycle observers by class name. The later LoadGCloudSDK call loads native
 * libraries, forwards onCreate with the saved Bundle and reads the launch intent. Each lifecycle
 * callback goes to the superclass first and then to GCloudAppLifecycle. Helpers are created on
 * first use by the public methods. A deep-link query that arrives before a listener exists waits
 * in CheckInScheme.
 */
package com.tencent.nikke;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.PermissionRequest;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Request code for the batch that RequestPermission sends on behalf of
     * GCloudSDKRequestDynamicPermissions.
     */
    private final int PermissionRequestCode = 100;
    private MediaFileHandler mMediaFileHandler;
    private ScreenShotListener mScreenShotListener;
    private DeepLinkListener mDeepLinkListener;
    /**
     * Kept from onCreate because GCloudAppLifecycle.onCreate is only called later, from
     * LoadGCloudSDK.
     */
    private Bundle mSavedInstanceState;
    /**
     * Query of a deep link that arrived while no listener was registered. An empty value means
     * nothing is pending, and it is reset to empty once delivered.
     */
    public String CheckInScheme = "";


    /**
     * Builds the list of permissions not yet granted, skipping null entries, and asks for all of
     * them in one system request. For ["A", null, "B"] with A already granted, only ["B"] is
     * requested. A null activity or list, or a fully granted list, shows no dialog.
     */
    private void RequestPermission(Activity activity, List<String> permissions, int applyRequestCode) {
        if (activity == null || permissions == null) {
            return;
        }

        List<String> needRequestPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.size(); i++) {
            String permission = permissions.get(i);
            if (permission != null && ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissions.add(permission);
            }
        }

        // Skips the system call entirely when nothing is missing.
        if (needRequestPermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity, needRequestPermissions.toArray(new String[needRequestPermissions.size()]), applyRequestCode);
        }
    }

    /**
     * Loads the libraries one at a time in this order. Because loadPluginByReflection catches its
     * own failures, one library that fails to load does not stop the rest.
     */
    private void LoadGCloud() {

         loadPluginByReflection("PluginCrosCurl");
         loadPluginByReflection("TDataMaster");
         loadPluginByReflection("GPixUI");
         loadPluginByReflection("CrashSightPlugin");
         loadPluginByReflection("GPM");
         loadPluginByReflection("HttpDnsPlugin");
         loadPluginByReflection("KingCard");
         loadPluginByReflection("MSDKPIXCore");
         loadPluginByReflection("gcloud");
         loadPluginByReflection("grobot");
         loadPluginByReflection("tersafe");
         loadPluginByReflection("tgpa");
    }

    /**
     * Tries PluginUtils.loadLibrary through reflection first. Any exception, including a missing
     * class or method, falls back to System.loadLibrary. An UnsatisfiedLinkError from the fallback
     * is printed too, so the next library is still tried.
     */
    public static void loadPluginByReflection(String libName) {
        try {
            Class<?> pluginUtilsClass = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
            Method loadLibraryMethod = pluginUtilsClass.getDeclaredMethod("loadLibrary", String.class);
            loadLibraryMethod.invoke(pluginUtilsClass, libName);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                System.loadLibrary(libName);
            } catch (Exception | UnsatisfiedLinkError ex) {
                ex.printStackTrace();
            }
        }
    }

    private void GCloudSDKRequestDynamicPermissions() {
        //collect params
        List<String> permissions = new ArrayList<>();
        RequestPermission(this, permissions, PermissionRequestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;

        // The surface view is looked up by its resource name in this package at runtime. The
        // result is used without a null check, so that view must exist in the Unity player layout.
        SurfaceView surfaceView = mUnityPlayer.findViewById(getResources().getIdentifier("unitySurfaceView", "id", getPackageName()));

        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            public final void surfaceCreated(SurfaceHolder surfaceHolder) {
            }

            public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                // Sends the new size to Unity as "width,height", for example "1920,1080", to the
                // OnSurfaceChanged method of the ResolutionManager object.
                UnityPlayer.UnitySendMessage("ResolutionManager","OnSurfaceChanged", String.format("%d,%d", width, height));
            }

            public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });

        // The observers are registered here, before LoadGCloudSDK forwards onCreate, so that they
        // are already in place when the lifecycle sequence starts.
        GCloudAppLifecycle.Instance.addObserverByName("com.syrotro.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.GCloudAppLifecycleListener");
        GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");

        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.grobot.gcloud.GRobotLifecycleListener");
    }

    /**
     * Must run after onCreate, because it relies on mSavedInstanceState and on the observers
     * registered there. The order is: load libraries, request permissions, forward onCreate, then
     * read the launch intent so that any deep link in it is either delivered or stored.
     */
    public void LoadGCloudSDK(){
        Log.i("Nikke", "LoadGCloudSDK Start");
        LoadGCloud();
        Log.i("Nikke", "LoadGCloudSDK End");
        GCloudSDKRequestDynamicPermissions();
        GCloudAppLifecycle.Instance.onCreate(this, mSavedInstanceState);
        CheckScheme(getIntent());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each lifecycle override below calls the superclass first and then the matching
        // GCloudAppLifecycle method.
        GCloudAppLifecycle.Instance.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
        GCloudAppLifecycle.Instance.onResume();
        // Screenshot watching runs only while the activity is in the foreground: it is restarted
        // here and stopped in onPause. The listener stays null until
        // RequestOrOpenListenScreenShotPermission creates it.
        if (mScreenShotListener != null) {
            mScreenShotListener.Start();
        }

    }
    @Override
    public void onPause() {
        super.onPause();
        GCloudAppLifecycle.Instance.onPause();
        if (mScreenShotListener != null) {
            mScreenShotListener.Stop();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        GCloudAppLifecycle.Instance.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        GCloudAppLifecycle.Instance.onDestroy();
        // Closes the shared media handler and drops all three helper references, so each is
        // rebuilt on its next use.
        if (mMediaFileHandler != null) {
            mMediaFileHandler.Close();
            mMediaFileHandler = null;
        }

        mScreenShotListener = null;
        mDeepLinkListener = null;

    }
    @Override
    public void onRestart() {
        super.onRestart();
        GCloudAppLifecycle.Instance.onRestart();
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GCloudAppLifecycle.Instance.onNewIntent(intent);
        // A link that arrives while the activity is already running goes through the same
        // CheckScheme path as the launch intent. Because setIntent is not called, getIntent()
        // still returns the launch intent.
        CheckScheme(intent);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Creates one MediaFileHandler on first use. RefreshMediaToShow reuses it, and onDestroy
     * closes it. The return value is whatever SaveToMedia returns.
     */
    public boolean SaveToMediaAndShow(
            int mediaType,
            String filePath,
            String mediaName,
            boolean needRemove,
            MediaFileHandler.MediaSaveStateListener listener) {
        if (mMediaFileHandler == null) {
            mMediaFileHandler = new MediaFileHandler();
        }
        return mMediaFileHandler.SaveToMedia(mediaType, filePath, mediaName, needRemove, listener);
    }

    public boolean RefreshMediaToShow(String filePath) {
        if (mMediaFileHandler == null) {
            mMediaFileHandler = new MediaFileHandler();
        }
        return mMediaFileHandler.RefreshMediaFile(filePath);
    }

    /**
     * Static, so it resolves the string through UnityPlayer.currentActivity, which must not be
     * null. An unknown name makes getIdentifier return 0, and getString then throws
     * Resources.NotFoundException.
     */
    public static String GetResStringByIdName(String idName) {
        Context context = UnityPlayer.currentActivity;
        Resources resources = context.getResources();
        return resources.getString(resources.getIdentifier(idName, "string", context.getPackageName()));
    }

    public void RequestOrOpenSaveToMediaPermission(){
        // Only API 29 and lower ask for WRITE_EXTERNAL_STORAGE; on newer versions this method does
        // nothing. This matches IsSaveToMediaEnabled, which returns true from API 30 without any
        // check.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {

            Log.i("Nikke", "SaveToMedia RequestOrOpenSaveToMediaPermission WRITE_EXTERNAL_STORAGE");

            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            boolean hasPermissions = PermissionManager.HasPermissions(permissions);
            if (!hasPermissions) {

                Log.i("Nikke", "SaveToMedia RequestOrOpenSaveToMediaPermission RequestPermissions");

                // The rationale text and the button labels come from string resources, and the
                // result is reported under RC_SAVE_SCREENSHOTS.
                PermissionRequest request = new PermissionRequest.Builder(UnityPlayer.currentActivity, PermissionRequestCodes.RC_SAVE_SCREENSHOTS, permissions)
                        .setRationale(GetResStringByIdName("rationale_write_screenshots"))
                        .setPositiveButtonText(GetResStringByIdName("rationale_ask_ok"))
                        .setNegativeButtonText(GetResStringByIdName("rationale_ask_cancel"))
                        .build();
                PermissionManager.RequestPermissions(request);
            }
        }
    }

    public void RequestOrOpenNotificationPermission(){

        try {
            Intent localIntent = new Intent();
            //直接跳转到应用通知设置的代码：
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8.0及以上
                localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, getApplicationInfo().uid);
            } else {
                localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", getPackageName(), null));
            }
            startActivity(localIntent);
        } catch (Exception e) {
            Log.e("Nikke", "An error occurred when the notification Settings screen was opened" + e.getMessage());
            OpenAppSettings();
        }
    }

    /**
     * Only the callback from the first call is kept. Later calls reuse the existing listener,
     * ignore the new callback and simply call Start again.
     */
    public void RequestOrOpenListenScreenShotPermission(ScreenShotListener.OnScreenShotListener callback){
        Log.i("Nikke", "RequestOrOpenListenScreenShotPermission");

        if(mScreenShotListener == null){
            mScreenShotListener = new ScreenShotListener(callback);
        }

        mScreenShotListener.Start();
    }

    /**
     * Only the first callback is kept. When the listener is created, any pending query is
     * delivered once and then cleared, so a later registration cannot deliver it again.
     */
    public void RequestOrOpenListenDeepLinkPermission(DeepLinkListener.OnDeepLinkListener callback){
        Log.i("Nikke", "RequestOrOpenListenDeepLinkPermission");
        if(mDeepLinkListener ==  null){
            mDeepLinkListener = new DeepLinkListener(callback);

            if(!"".equals(CheckInScheme)){
                mDeepLinkListener.HandleDeepLinkChanged(CheckInScheme);
                CheckInScheme = "";
            }
        }

    }

    public void OpenAppSettings(){
        PermissionSettingsUtil.OpenAppDetailSettings();
    }

    public void OpenPermissionSettings()
    {
        PermissionSettingsUtil.OpenPermissionSettings();
    }

    /**
     * From API 30 this always returns true; below that it reports whether WRITE_EXTERNAL_STORAGE
     * is granted.
     */
    public boolean IsSaveToMediaEnabled(){
        Log.i("Nikke", "IsSaveToMediaEnabled Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        Log.i("Nikke", "IsSaveToMediaEnabled PermissionManager HasPermissions");

        return PermissionManager.HasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean IsNotificationEnabled(){
        // Reports the app-level notification switch, read through UnityPlayer.currentActivity.
        return NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
    }

    public void CheckScheme(Intent intent) {
        // 获取意图中的 Scheme Uri
        Uri schemeUri = intent.getData();

        if (schemeUri != null) {
            // 从 Scheme Uri 中获取数据
            String scheme = schemeUri.getScheme();
            String paths = schemeUri.getPath();
            String host = schemeUri.getHost();
            String query = schemeUri.getQuery();

            Log.i("Nikke", "[fx deeplink] scheme:"+scheme +"   Query:" +query +"  paths："  + paths + "  host:"+ host);

            // With no listener yet, the query is stored and replaces any earlier pending one, so
            // only the latest link is kept for RequestOrOpenListenDeepLinkPermission.
            if(mDeepLinkListener == null){
                CheckInScheme = query;
            }
            else{
                mDeepLinkListener.HandleDeepLinkChanged(query);
            }


        }
    }

}
