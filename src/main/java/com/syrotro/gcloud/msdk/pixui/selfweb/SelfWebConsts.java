/*
 * Constants shared by the web login flow: the config key for the page URL, the name the JavaScript
 * bridge is registered under, the result protocol keys and the Intent key carrying the sequence
 * id.
 */
package com.syrotro.gcloud.msdk.pixui.selfweb;

public class SelfWebConsts {

    public static final String SELF_WEB_CHANNEL = "Self";
    public static final int SELF_WEB_CHANNEL_ID = 11;
    public static final int SELF_WEB_ACCOUNT_PLAT_TYPE =3;

    public static final String SELF_WEB_WEB_URL_KEY = "SELF_WEB_URL";

    public static final String MSDK_SELF_WEB_JS_CLASS = "MSDKSelfWeb";

    /**
     * These names serve both as JSON field names read from the page and as result Intent extra
     * names.
     */
    public static final String MSDK_SELF_WEB_PROTOCOL_RET_CODE = "ret";
    public static final String MSDK_SELF_WEB_PROTOCOL_UID = "uid";
    public static final String MSDK_SELF_WEB_PROTOCOL_TOKEN = "token";
    public static final String MSDK_SELF_WEB_PROTOCOL_EXPIRE = "expire";
    public static final String MSDK_SELF_WEB_PROTOCOL_ACCOUNT_PLAT_TYPE = "account_plat_type";
    public static final String MSDK_SELF_WEB_PROTOCOL_MSG= "msg";
    public static final String MSDK_SELF_WEB_PROTOCOLE_OPENID = "openid";
    public static final String MSDK_SELF_WEB_PROTOCOL_LANGUAGE_TYPE = "lang_type";

    public static final String MSDK_SELF_WEB_INTENT_SEQ = "seq";

    public static final int  MSDK_SELF_WEB_SUCCESS = 0;
}
