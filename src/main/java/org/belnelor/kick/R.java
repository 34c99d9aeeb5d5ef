package org.belnelor.kick;

/**
 * KICK -- App resources.
 */
public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 0x7f0a0000;
        public static int ic_launcher_round      = 0x7f0a0002;
        public static int ic_launcher_foreground = 0x7f0a0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_monochrome = 0x7f060006;
    }

    public static final class string {
        private string() {}
        public static int app_name    = 0x7f0b0003;
        public static int wm_stamp      = 0x7f0b006e;
        public static int wm_author     = 0x7f0b006a;
        public static int wm_maintainer = 0x7f0b006b;
        public static int wm_series     = 0x7f0b006d;
        public static int wm_product    = 0x7f0b006c;
    }

    public static final class style {
        private style() {}
        public static int Theme_SkyArg = 0x7f0c0009;
    }

    public static final class dimen {
        private dimen() {}
        public static int wm_grid = 0x7f050016;
    }

    public static final class color {
        private color() {}
        public static int skyg_window_background = 0x7f040007;
        public static int ic_launcher_background = 0x7f040004;
        public static int wm_ink                  = 0x7f04000a;
        public static int wm_paper                = 0x7f04000b;
    }

    public static final class array {
        private array() {}
        public static int wm_lineage = 0x7f010000;
    }

    public static final class integer {
        private integer() {}
        public static int wm_watermark_rev  = 0x7f080003;
        public static int wm_version_code   = 0x7f080002;
    }

    public static final class bool {
        private bool() {}
        public static int wm_watermarked = 0x7f030000;
    }
}
