package com.example.life_tracker_v2;

/** Minimal R class for Android resources. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int launch_background = 0x7F07005E;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F0C0000;

        private mipmap() {}
    }

    public static final class raw {
        public static int reminder_chime = 0x7F0D0000;

        private raw() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7F0F00A2;
        public static int NormalTheme = 0x7F0F00A3;

        private style() {}
    }
}
