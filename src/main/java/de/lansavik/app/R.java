package de.lansavik.app;

/**
 * Ressourcen-IDs der App.
 */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_auto = 0x7f040006;
        public static int ic_launcher_hintergrund = 0x7f040007;
    }

    public static final class style {
        private style() {}
        public static int Theme_Lansavik = 0x7f0a0005;
    }

    public static final class color {
        private color() {}
        public static int akzent = 0x7f020000;
        public static int akzent2 = 0x7f020001;
        public static int hintergrund = 0x7f020006;
    }

    public static final class string {
        private string() {}
        public static int wlan_einrichten_hinweis = 0x7f090009;
    }
}
