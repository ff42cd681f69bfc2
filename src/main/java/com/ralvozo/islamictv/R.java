package com.ralvozo.islamictv;

/** Generated-style resource IDs. */
public final class R {
    public static final class drawable {
        /** Drawable resource ID. */
        public static final int banner = 0x7f010000;
        /** Drawable resource ID. */
        public static final int ic_launcher = 0x7f010001;
    }

    public static final class string {
        /** String resource ID. */
        public static final int app_name = 0x7f020000;
        /** String resource ID. */
        public static final int watcher_desc = 0x7f020001;
        /** String resource ID. */
        public static final int watcher_label = 0x7f020002;
    }

    public static final class xml {
        /** Accessibility service config. */
        public static final int accessibility_config = 0x7f030000;
    }
}
