package com.galnetra.messenger;

public final class R {

    private R() {
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131296256;
    }
}
