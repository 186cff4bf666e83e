package com.uc.channelsdk.adchannel;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int adhost_res = 0x7f10001d;
        public static final int adclient_res= 0x7f10001b;
        private string() {
        }
    }
}
