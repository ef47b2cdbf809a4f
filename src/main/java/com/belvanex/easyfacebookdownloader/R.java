package com.belvanex.easyfacebookdownloader;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int easy_logo = 2130968576;
        public static int easy_series_icon = 2130968577;
        public static int easy_series_reference = 2130968578;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131427328;
    }
}
