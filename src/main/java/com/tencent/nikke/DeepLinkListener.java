/*
 * Holds one OnDeepLinkListener callback and passes each deep-link string to it, logging before and
 * after the call.
 */
package com.tencent.nikke;

import android.util.Log;

class DeepLinkListener {

    //此接口为侦听器回调接口，用于返回一些信息
    public interface OnDeepLinkListener {
        void DeepLink(String deepLinkStr);
    }

    private OnDeepLinkListener mListenerCallback;

    public DeepLinkListener(DeepLinkListener.OnDeepLinkListener listenerCallback){
        mListenerCallback = listenerCallback;
    }

    public void HandleDeepLinkChanged(String deepLinkStr){

        // The callback is set only in the constructor, so when it is null every call does nothing.
        if (mListenerCallback != null) {
            Log.i("Nikke", "[DeepLinkListener] HandleDeepLinkChanged OnBegin.");
            mListenerCallback.DeepLink(deepLinkStr);
            Log.i("Nikke", "[DeepLinkListener] HandleDeepLinkChanged On End.");
        }
    }


}
