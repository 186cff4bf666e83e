// Stand-in for the UT device-id SDK under its shrunk name: a.a(Context) is UTDevice.getUtdid.
package com.ut.device;

import android.content.Context;

public class a {

    public static String a(Context context) {
        return UTDevice.getUtdid(context);
    }
}
