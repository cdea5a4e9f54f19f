package com.syrotro.gcloud.msdk.pixui.selfweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class SelfWebActivityTest {
    private SelfWebActivity activity;
    private WebView webView;

    @Before
    public void startLogin() {
        Intent intent = new Intent().putExtra(SelfWebConsts.MSDK_SELF_WEB_INTENT_SEQ, "seq-1");
        activity = Robolectric.buildActivity(SelfWebActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.selfweb_web_view);
    }

    private void pageAnswers(String json) throws Exception {
        Object page = shadowOf(webView).getJavascriptInterface(SelfWebConsts.MSDK_SELF_WEB_JS_CLASS);
        Method onResult = page.getClass().getMethod("onResult", String.class);
        onResult.setAccessible(true);
        onResult.invoke(page, json);
    }

    @Test
    public void loadsTheConfiguredUrlAndReturnsThePageAnswer() throws Exception {
        assertEquals("http://127.0.0.1:8080/selfweb/login.html", shadowOf(webView).getLastLoadedUrl());
        pageAnswers("{\"ret\":0,\"msg\":\"ok\",\"uid\":\"u1\",\"token\":\"t1\",\"expire\":1700000000000,\"lang_type\":\"en\"}");

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(0, result.getIntExtra("ret", -9));
        assertEquals("ok", result.getStringExtra("msg"));
        assertEquals("u1", result.getStringExtra("uid"));
        assertEquals("t1", result.getStringExtra("token"));
        assertEquals(1700000000000L, result.getLongExtra("expire", 0));
        assertEquals("en", result.getStringExtra("lang_type"));
    }

    @Test
    public void malformedAnswerGivesRetMinusOne() throws Exception {
        pageAnswers("{\"ret\":0}");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(-1, shadowOf(activity).getResultIntent().getIntExtra("ret", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeCancels() {
        activity.findViewById(R.id.selfweb_btn_close).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("user click close", shadowOf(activity).getResultIntent().getStringExtra("msg"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFollowsThePageHistoryAndProgressShowsWhileLoading() {
        View back = activity.findViewById(R.id.selfweb_btn_back);
        View progress = activity.findViewById(R.id.selfweb_bar_progress);
        ShadowWebView shadow = shadowOf(webView);
        assertFalse(back.isEnabled());
        shadow.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());

        shadow.setCanGoBack(true);
        shadow.getWebViewClient().onPageFinished(webView, "http://127.0.0.1:8080/selfweb/next.html");
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(back.isEnabled());
        back.performClick();
        assertEquals(1, shadow.getGoBackInvocations());
    }
}
