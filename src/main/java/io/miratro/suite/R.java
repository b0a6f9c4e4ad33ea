package io.miratro.suite;

/**
 * Application resource IDs.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg     = 0x7f020002;
        public static int violet = 0x7f020008;
        public static int cyan   = 0x7f020005;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_fg  = 0x7f040006;
        public static int splash = 0x7f040014;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Suite        = 0x7f0a0005;
        public static int Theme_Suite_Splash = 0x7f0a0006;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules           = 0x7f0c0000;
        public static int data_extraction_rules  = 0x7f0c0001;
        public static int file_paths             = 0x7f0c0002;
        public static int network_security_config = 0x7f0c0003;
    }
}
