package com.meldebex.android;

public final class R {
    private R() {} // Prevents instantiation

    public static final class string {
        private string() {} // Prevents instantiation
        public static final int tunel_connected = 0x7f10008b;
        public static final int tunel_connectting = 0x7f10008c;
        public static final int tunel_disconnect = 0x7f10008d;
    }
}
