// Stand-in for the UT analytics SDK: builds a custom hit as the flat string map the tracker sends.
package com.ut.mini.internal;

import java.util.HashMap;
import java.util.Map;

public class UTOriginalCustomHitBuilder {

    private final Map<String, String> mHit = new HashMap<>();

    public UTOriginalCustomHitBuilder(String page, int eventId, String arg1, String arg2, String arg3,
            Map<String, String> args) {
        if (args != null) {
            mHit.putAll(args);
        }
        mHit.put("PAGE", page);
        mHit.put("EVENTID", String.valueOf(eventId));
        mHit.put("ARG1", arg1);
        mHit.put("ARG2", arg2);
        mHit.put("ARG3", arg3);
    }

    public UTOriginalCustomHitBuilder setProperties(Map<String, String> properties) {
        if (properties != null) {
            mHit.putAll(properties);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(mHit);
    }
}
