// Stand-in for the UC channel SDK: statistics events; when enabled they are written to logcat
// (nothing is uploaded).
package com.uc.channelsdk.base.business.stat;

import android.content.Context;

import com.uc.channelsdk.base.util.Logger2;

import java.util.HashMap;

public final class StatSender {

    public final Recorder recorder = new Recorder();

    public void init(Context context, boolean enableStat, String appKey, String serverUrl) {
        recorder.enabled = enableStat;
        recorder.appKey = appKey;
    }

    public void send(String event, HashMap<String, String> params) {
        if (recorder.enabled) {
            recorder.record("channel_sdk", event, params);
        }
    }

    public static final class Recorder {
        public boolean enabled;
        String appKey;

        public void record(String category, String event, HashMap<String, String> params) {
            Logger2.log("ChannelStat", category + "/" + event + " appKey=" + appKey + " " + params);
        }
    }
}
