// Stand-in for the GCloud SDK's lifecycle dispatcher, which is not part of this project: it keeps
// the observers whose classes are on the class path and forwards each lifecycle call to them.
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one shared instance that builds observers by class name through their no-argument
 * constructors, logging and skipping those that fail to load. It passes each lifecycle call, by
 * reflection and in the order the observers were added, to every public observer method with the
 * event's name and argument count.
 */
public class GCloudAppLifecycle {
    private static final String TAG = "GCloudAppLifecycle";
    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    private final List<Object> mObservers = new ArrayList<>();

    public void addObserverByName(String className) {
        try {
            mObservers.add(Class.forName(className).getDeclaredConstructor().newInstance());
            Log.i(TAG, "observer added: " + className);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "observer missing: " + className);
        }
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        forward("onCreate", activity, savedInstanceState);
    }

    public void onStart() {
        forward("onStart");
    }

    public void onResume() {
        forward("onResume");
    }

    public void onPause() {
        forward("onPause");
    }

    public void onStop() {
        forward("onStop");
    }

    public void onDestroy() {
        forward("onDestroy");
    }

    public void onRestart() {
        forward("onRestart");
    }

    public void onNewIntent(Intent intent) {
        forward("onNewIntent", intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        forward("onActivityResult", requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        forward("onRequestPermissionsResult", requestCode, permissions, grantResults);
    }

    /** Calls the observers' public method of the same name that takes as many arguments. */
    private void forward(String event, Object... args) {
        Log.i(TAG, event + " to " + mObservers.size() + " observer(s)");
        for (Object observer : mObservers) {
            for (Method method : observer.getClass().getMethods()) {
                if (method.getName().equals(event) && method.getParameterCount() == args.length) {
                    try {
                        method.invoke(observer, args);
                    } catch (ReflectiveOperationException | IllegalArgumentException e) {
                        Log.e(TAG, event + " failed in " + observer.getClass().getName(), e);
                    }
                }
            }
        }
    }
}
