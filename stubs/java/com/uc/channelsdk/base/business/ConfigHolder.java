// Stand-in for the UC channel SDK: the application context and app key given to initialize.
package com.uc.channelsdk.base.business;

import android.content.Context;

public final class ConfigHolder {

    private ConfigHolder() {
    }

    public static final class ConfigInstance {
        private static final ConfigInstance sInstance = new ConfigInstance();

        public Context context;
        public String appKey;

        public static ConfigInstance getInstance() {
            return sInstance;
        }
    }
}
