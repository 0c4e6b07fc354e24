package kg.sn.customer;

/** Application-level resources: launcher icon, theme, XML resources. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class drawable {
        private drawable() {}
        /** Launcher icon. */
        public static int sn_icon = 0x7f040028;
    }

    public static final class xml {
        private xml() {}
        public static int sn_backup       = 0x7f0c0000;
        public static int sn_data_extraction = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int SNTheme = 0x7f0a0004;
    }
}
