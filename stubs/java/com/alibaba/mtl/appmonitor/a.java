// Stand-in for the Alibaba AppMonitor SDK under its shrunk name: a.a() starts the monitor (here
// it only logs; no performance data is collected).
package com.alibaba.mtl.appmonitor;

import com.alibaba.analytics.utils.Logger;

public class a {

    private static boolean sStarted;

    public static synchronized void a() {
        if (!sStarted) {
            sStarted = true;
            Logger.log("AppMonitor", "app monitor started (stand-in)");
        }
    }
}
