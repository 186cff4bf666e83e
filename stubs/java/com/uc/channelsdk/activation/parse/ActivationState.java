// Stand-in for the UC channel SDK: the SDK-wide state of the activation part (configuration,
// statistics, the package info the app reports, extra services), one Holder per process.
package com.uc.channelsdk.activation.parse;

import android.graphics.Color;

import com.uc.channelsdk.activation.export.ActivationConfig;
import com.uc.channelsdk.activation.export.ActivationServiceInfo;
import com.uc.channelsdk.activation.export.Bridge;
import com.uc.channelsdk.base.business.stat.StatSender;

import java.util.HashMap;
import java.util.List;

public final class ActivationState {

    private ActivationState() {
    }

    public static final class Holder {
        private static final Holder sInstance = new Holder();

        public ActivationConfig config;
        public final StatSender statSender = new StatSender();
        public Bridge.PackageVersionObserver packageVersionObserver;
        public List<ActivationServiceInfo> serviceInfos;
        public final UiConfig uiConfig = new UiConfig();
        /** Package info the app reported (utdid, sver, bid, ch), sent with every request. */
        private final HashMap<String, String> mPackageInfo = new HashMap<>();

        public static Holder getInstance() {
            return sInstance;
        }

        public synchronized String getPackageInfo(String key) {
            return mPackageInfo.get(key);
        }

        public synchronized void updatePackageInfo(String key, String value) {
            mPackageInfo.put(key, value);
        }

        public synchronized HashMap<String, String> getRequestParams() {
            return new HashMap<>(mPackageInfo);
        }

        /** Added to every statistics event: app key and the reported business id and channel. */
        public synchronized HashMap<String, String> getCommonParams() {
            HashMap<String, String> params = new HashMap<>();
            params.put("app_key", config == null ? null : config.getAppKey());
            params.put("bid", mPackageInfo.get("bid"));
            params.put("ch", mPackageInfo.get("ch"));
            return params;
        }
    }

    /** Colours of the "back to the source app" button. */
    public static final class UiConfig {
        public int getBackBtnBgColor() {
            return Color.argb(0x99, 0, 0, 0);
        }

        public int getBackBtnFgColor() {
            return Color.WHITE;
        }
    }
}
