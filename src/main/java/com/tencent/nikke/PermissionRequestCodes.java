/*
 * Holds the distinct int request codes 200 to 204 that link each permission request or settings
 * return to its handler.
 */
package com.tencent.nikke;

// Each PermissionRequest uses its own request code
class PermissionRequestCodes {
    public static final int RC_RECORD_AUDIO = 200;
    public static final int RC_AUDIO_APP_SETTINGS = 201;
    public static final int RC_SAVE_SCREENSHOTS = 202;
    public static final int RC_SCREENSHOT_APP_SETTINGS = 203;
    public static final int RC_READ_ALL_SCREENSHOTS = 204;
}
