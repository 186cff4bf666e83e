// Stand-in for Stetho (com.facebook.stetho:stetho 1.5.1 does not resolve from Maven Central):
// the debug bridge is not started.
package com.facebook.stetho;

import android.content.Context;

public class Stetho {

    public static void initializeWithDefaults(Context context) {
    }
}
