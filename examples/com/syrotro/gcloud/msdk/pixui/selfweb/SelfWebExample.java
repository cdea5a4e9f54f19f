package com.syrotro.gcloud.msdk.pixui.selfweb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/**
 * Opens the self-web login page as a self-web login does, plays the page's part by answering
 * through MSDKSelfWeb.onResult, and prints the activity's result.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfWebExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Intent login = new Intent().putExtra(SelfWebConsts.MSDK_SELF_WEB_INTENT_SEQ, "example-seq");
        SelfWebActivity activity = Robolectric.buildActivity(SelfWebActivity.class, login).setup().get();
        WebView webView = activity.findViewById(R.id.selfweb_web_view);
        System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());

        Object page = shadowOf(webView).getJavascriptInterface(SelfWebConsts.MSDK_SELF_WEB_JS_CLASS);
        Method onResult = page.getClass().getMethod("onResult", String.class);
        onResult.setAccessible(true);
        onResult.invoke(page, "{\"ret\":0,\"msg\":\"success\",\"uid\":\"10001\",\"token\":\"abc\",\"expire\":3600,\"lang_type\":\"en\"}");

        ShadowActivity shadow = shadowOf(activity);
        Intent result = shadow.getResultIntent();
        System.out.println("Result code " + shadow.getResultCode() + ", finishing " + activity.isFinishing());
        for (String key : result.getExtras().keySet()) {
            System.out.println("  " + key + " = " + result.getExtras().get(key));
        }
    }
}
