// Stand-in for the Unity engine's player view, which is not part of this project: it holds the
// surface the engine would draw on, and logs the messages that the engine would hand to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        SurfaceView surfaceView = new SurfaceView(activity);
        surfaceView.setId(activity.getResources().getIdentifier("unitySurfaceView", "id", activity.getPackageName()));
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
    }
}
