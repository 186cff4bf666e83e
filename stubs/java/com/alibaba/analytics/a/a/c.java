// Stand-in for an internal UT analytics singleton under its shrunk name: c.a() gives the
// instance, b() starts it (here it only records and logs that it was started).
package com.alibaba.analytics.a.a;

import com.alibaba.analytics.utils.Logger;

public class c {

    private static final c sInstance = new c();
    private boolean mStarted;

    public static c a() {
        return sInstance;
    }

    public void b() {
        if (!mStarted) {
            mStarted = true;
            Logger.log("Analytics", "analytics core started (stand-in, hits stay in logcat)");
        }
    }
}
