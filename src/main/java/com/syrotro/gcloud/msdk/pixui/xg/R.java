package com.syrotro.gcloud.msdk.pixui.xg;

/**
 * This class is used to keep the constants of push. <br />
 *
 */
public final class R {

    private R() {
    }

    public static final class string {

        public static final int hms_is_spoof = 0x7f0e0034;
        public static final int push_cat_body = 0x7f0e0068;
        public static final int app_name = 0x7f0e0021;
        public static final int hms_apk_not_installed_hints = 0x7f0e0030;
        public static final int push_cat_head = 0x7f0e0069;
        public static final int hms_push_channel = 0x7f0e0035;
        public static final int hms_confirm = 0x7f0e0033;
        public static final int hms_spoof_hints = 0x7f0e0036;
        public static final int hms_bindfaildlg_title = 0x7f0e0032;
        public static final int hms_bindfaildlg_message = 0x7f0e0031;

        private string() {
        }
    }

    public static final class drawable {

        public static final int stat_sys_third_app_notify = 0x7f0800a2;

        private drawable() {
        }
    }

    public static final class color {

        public static final int emui_color_gray_1 = 0x7f060040;
        public static final int emui_color_gray_10 = 0x7f060041;
        public static final int emui_color_gray_7 = 0x7f060042;

        private color() {
        }
    }

    public static final class style {

        public static final int Base_Translucent = 0x7f0f00a2;

        private style() {
        }
    }

    public static final class id {

        public static final int enable_service_text = 0x7f090083;

        private id() {
        }
    }

    public static final class layout {

        public static final int activity_endisable_service = 0x7f0c001d;
        public static final int hwpush_trans_activity = 0x7f0c0024;

        private layout() {
        }
    }
}
