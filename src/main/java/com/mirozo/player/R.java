package com.mirozo.player;

public final class R {
    private R() {}

    public static final class color {
        public static int cf_background = 2130903042;
        public static int cf_blue = 2130903043;
        public static int cf_surface = 2130903044;
        public static int cf_text = 2130903045;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        private mipmap() {}
    }
}
