package net.alraro.pava;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int noche = 2130837508;
    }

    public static final class drawable {
        private drawable() {}

        public static int icono_frente = 2130968582;
        public static int triskel = 2130968596;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}

        public static int nombre_app = 2131296340;
    }

    public static final class style {
        private style() {}

        public static int Tema = 2131361796;
    }
}
