package com.lanlanex.tv;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int remote_access_label = 0x7f030002;
        public static final int remote_access_desc = 0x7f030001;
    }
    public static final class drawable {
        public static final int banner = 0x7f010000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class xml {
        public static final int home_guard = 0x7f040000;
        public static final int network_security_config = 0x7f040001;
        public static final int remote_access = 0x7f040002;
    }
}
