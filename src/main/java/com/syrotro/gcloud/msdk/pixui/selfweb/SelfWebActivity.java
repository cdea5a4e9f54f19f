/*
 * Hosts a web login page in a WebView and returns its outcome to the launching activity as a
 * result Intent. onCreate reads the page URL from config, wires the title, back and close buttons
 * and progress bar, registers a JavaScript bridge, then loads the URL. The page reports back by
 * calling onResult with a JSON string whose fields become result extras, while the close button
 * returns RESULT_CANCELED instead.
 */
package com.syrotro.gcloud.msdk.pixui.selfweb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrotro.gcloud.msdk.pixui.core.tools.IT;
import com.syrotro.gcloud.msdk.pixui.core.tools.MSDKLog;

import org.json.JSONObject;

public class SelfWebActivity extends Activity{

    public static Class<?> getClazz(){
        return SelfWebActivity.class;
    }

    private WebView mWebView;
    private TextView mTvTitle;
    private View mBtnBack;
    private View mBtnClose;
    private ProgressBar mProgressBar;
    /**
     * Sequence id from the launching Intent, used only as the log tag; it stays empty without
     * extras and becomes null if the extras lack the key.
     */
    private String seqID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String webUrl = IT.getConfig(SelfWebConsts.SELF_WEB_WEB_URL_KEY, "");
        if (IT.isEmpty(webUrl)){
            MSDKLog.e("", "SelfWeb login needs to configure SELF_WEB_URL in MSDKConfig.ini file, please configure and retry...");
            // Finishes before the layout and views are set up, so the caller gets RESULT_CANCELED.
            finish();
            return;
        }
        setContentView(R.layout.activity_self_web);
        if (getIntent() != null && getIntent().getExtras() != null){
            seqID = getIntent().getExtras().getString(SelfWebConsts.MSDK_SELF_WEB_INTENT_SEQ);
        }
        MSDKLog.d(seqID, "start selfweb webview activity ");
        mWebView = findViewById(R.id.selfweb_web_view);
        setWebSetting(mWebView.getSettings());

        mTvTitle = findViewById(R.id.selfweb_tv_title);
        mBtnBack = findViewById(R.id.selfweb_btn_back);
        // Stays disabled until onPageFinished finds history to go back to.
        mBtnBack.setEnabled(false);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no history a click does nothing rather than leaving the activity.
                if (mWebView.canGoBack()){
                    mWebView.goBack();
                }
            }
        });
        mWebView.setWebViewClient(new SelfWebWebClient());
        mProgressBar = findViewById(R.id.selfweb_bar_progress);
        mWebView.setWebChromeClient(new SelfWebWebChrome());

        mBtnClose = findViewById(R.id.selfweb_btn_close);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //返回用户主动关闭
                Intent intent = new Intent();
                intent.putExtra("msg", "user click close");
                // Only "msg" is set, with no "ret" extra.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        // Registered before loadUrl so the first loaded page can already reach the bridge object.
        mWebView.addJavascriptInterface(new MSDKJavascript(), SelfWebConsts.MSDK_SELF_WEB_JS_CLASS);
        MSDKLog.d(seqID, "start loading url " + webUrl);
        mWebView.loadUrl(webUrl);
    }

    private void setWebSetting(WebSettings settings){
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // Every load goes to the network instead of the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(true);

        settings.setSavePassword(true);
        settings.setBuiltInZoomControls(false);
        settings.setTextZoom(100);
    }

    private class MSDKJavascript{
        @JavascriptInterface
        public void onResult(String data){
            MSDKLog.d(seqID, "on selfweb web page result : " + data);
            Intent intent = new Intent();
            try{
                // Each getInt, getString or getLong throws on a missing key or unconvertible
                // value, jumping to the catch block; extras already put stay on the intent there.
                JSONObject jsonObject = new JSONObject(data);
                intent.putExtra(SelfWebConsts.MSDK_SELF_WEB_PROTOCOL_RET_CODE, jsonObject.getInt(SelfWebConsts.MSDK_SELF_WEB_PROTOCOL_RET_CODE));
                intent.putExtra(SelfWebConsts.MSDK_SELF_WEB_PROTOCOL_MSG, jsonObject.getString(SelfWebConsts.MSDK_SELF_WEB_PROTOCOL_MSG));
                intent.putExtra(SelfWebConsts.MSDK_SELF_WEB_PROTOCOL_UID, jsonObject.getString(SelfWebConsts.MSDK_SELF_WEB_PROTOCOL_UID));
                intent.putExtra(SelfWebConsts.MSDK_SELF_WEB_PROTOCOL_TOKEN, jsonObject.getString(SelfWebConsts.MSDK_SELF_WEB_PROTOCOL_TOKEN));
                intent.putExtra(SelfWebConsts.MSDK_SELF_WEB_PROTOCOL_EXPIRE, jsonObject.getLong(SelfWebConsts.MSDK_SELF_WEB_PROTOCOL_EXPIRE));
                intent.putExtra(SelfWebConsts.MSDK_SELF_WEB_PROTOCOL_LANGUAGE_TYPE, jsonObject.getString(SelfWebConsts.MSDK_SELF_WEB_PROTOCOL_LANGUAGE_TYPE));
                setResult(RESULT_OK, intent);
                finish();
            }catch (Exception e){
                MSDKLog.d(seqID, "selfweb web page data parse with exception : " + e.getMessage());
                // A parse failure is still reported as RESULT_OK and told apart by ret -1, e.g.
                // data "{}" fails at the first getInt and returns ret -1 with the error text in
                // msg.
                intent.putExtra(SelfWebConsts.MSDK_SELF_WEB_PROTOCOL_RET_CODE, -1);
                intent.putExtra(SelfWebConsts.MSDK_SELF_WEB_PROTOCOL_MSG, "parse selfweb result error : " + e.getMessage());
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    }


    private class SelfWebWebChrome extends WebChromeClient{
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
            // At 100 the load is done and the bar is hidden, though its value is still set.
            if (newProgress < 100){
                mProgressBar.setVisibility(View.VISIBLE);
            }else{
                mProgressBar.setVisibility(View.GONE);
            }
            mProgressBar.setProgress(newProgress);
        }
    }

    private class SelfWebWebClient extends WebViewClient{
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String title = view.getTitle();
            // A page without a title keeps the previous one.
            if (IT.isNonEmpty(title)){
                mTvTitle.setText(title);
            }
            //设置回退按钮是否可用
            if (view.canGoBack()){
                mBtnBack.setEnabled(true);
            }else{
                mBtnBack.setEnabled(false);
            }
        }
    }
}
