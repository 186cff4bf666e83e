// Stand-in for the UC channel SDK (ad-host part): its configuration, statistics and the extra
// info sent with ad clicks.
package com.uc.channelsdk.adhost.jump;

import com.uc.channelsdk.activation.export.ActivationConfig;
import com.uc.channelsdk.base.business.stat.StatSender;

import java.util.HashMap;

public final class AdHostState {

    private AdHostState() {
    }

    public static final class AdHostConfigHolder {
        private static final AdHostConfigHolder sInstance = new AdHostConfigHolder();

        public ActivationConfig config;
        public final StatSender statSender = new StatSender();
        private final HashMap<String, String> mExtraInfo = new HashMap<>();

        public static AdHostConfigHolder getInstance() {
            return sInstance;
        }

        public synchronized HashMap<String, String> getExtraInfo() {
            return new HashMap<>(mExtraInfo);
        }
    }
}
