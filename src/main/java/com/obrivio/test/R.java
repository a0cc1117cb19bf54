package com.obrivio.test;

/** Resource identifiers. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int app_logo = 0x7f010000;
        public static int ic_app = 0x7f010001;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f020000;

        private string() {}
    }
}
