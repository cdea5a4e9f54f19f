package com.tencent.tmgp.gcloudcore;

public final class R {

    public static final class string {
        public static final int gcloud_game_id = 2131623981;
        public static final int gcloud_game_key = 2131623982;

        private string() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2131820547;

        private xml() {
        }
    }

    private R() {
    }
}
