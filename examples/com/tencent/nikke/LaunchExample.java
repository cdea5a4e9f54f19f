package com.tencent.nikke;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches the app as Android would, then does what the game's scripts do: loads the GCloud SDK,
 * listens for deep links and receives one. The app's log is printed as it goes.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Launched " + activity.getClass().getName());

        activity.LoadGCloudSDK();
        activity.RequestOrOpenListenDeepLinkPermission(query -> System.out.println("Deep link received: " + query));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nikke://open/event?id=42&from=example")));
    }
}
