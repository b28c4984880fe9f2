package com.selvivex.mollywoodsearchbot;

public final class R {

    public static final class drawable {
        public static final int app_logo = 2130771968;
        public static final int download_icon = 2130771969;
        public static final int file_thumb = 2130771970;
        public static final int home_bg = 2130771971;
        public static final int login_logo = 2130771972;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
        public static final int ic_launcher_round = 2130837505;
    }

    public static final class string {
        public static final int app_name = 2130903040;
    }

    public static final class xml {
        public static final int network_security_config = 2130968576;
    }
}
