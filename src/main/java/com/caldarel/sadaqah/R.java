package com.caldarel.sadaqah;

/**
 * Application resource IDs.
 */
public final class R {
    private R() {}

    public static final class layout {
        public static int widget_dhikr = 0x7f040000;

        private layout() {}
    }

    public static final class id {
        public static int wd_root  = 0x7f030000;
        public static int wd_src   = 0x7f030001;
        public static int wd_text  = 0x7f030002;
        public static int wd_title = 0x7f030003;

        private id() {}
    }

    public static final class drawable {
        public static int splash      = 0x7f020000;
        public static int splash_logo = 0x7f020001;
        public static int widget_bg   = 0x7f020002;

        private drawable() {}
    }

    public static final class xml {
        public static int dhikr_widget_info = 0x7f080000;

        private xml() {}
    }

    public static final class string {
        public static int app_name   = 0x7f060000;
        public static int wd_title   = 0x7f060002;
        public static int wd_desc    = 0x7f060001;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f070000;

        private style() {}
    }

    public static final class array {
        public static int wd_texts = 0x7f010001;
        public static int wd_srcs  = 0x7f010000;

        private array() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 0x7f050000;
        public static int ic_launcher_round      = 0x7f050003;
        public static int ic_launcher_foreground = 0x7f050002;
        public static int ic_launcher_background = 0x7f050001;

        private mipmap() {}
    }
}
