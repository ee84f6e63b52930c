package ru.renvavan.console;

/**
 * Идентификаторы ресурсов приложения.
 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7F020000;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7F030000;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F010000;

        private mipmap() {}
    }
}
