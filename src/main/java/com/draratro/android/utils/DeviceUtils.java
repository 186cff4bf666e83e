package com.draratro.android.utils;

import android.content.Context;

public class DeviceUtils {

    /**
     * Returns the library call's result as it is, with no caching here.
     */
    public static String getDeviceId(Context context) {
        return com.ut.device.a.a(context);
    }
}
