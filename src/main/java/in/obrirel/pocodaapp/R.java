package in.obrirel.pocodaapp;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int swipeRefresh = 0x7f0801b6;
        public static int progressBar = 0x7f080168;
        public static int webView = 0x7f0801fc;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_Obrirel = 0x7f110280;
        public static int Theme_Obrirel_Splash = 0x7f110281;
    }

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f05006b;
        public static int obrirel_bg = 0x7f0502fc;
        public static int purple_200 = 0x7f050305;
        public static int purple_500 = 0x7f050306;
        public static int purple_700 = 0x7f050307;
        public static int teal_200 = 0x7f050314;
        public static int teal_700 = 0x7f050315;
        public static int white = 0x7f050327;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0700a9;
        public static int ic_launcher_foreground = 0x7f0700aa;
        public static int splash_empty = 0x7f070107;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }
}
