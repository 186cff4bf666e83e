// Stand-in for the packer-ng channel reader (com.mcxiaoke.packer-ng:helper is not on Maven
// Central), shrunk name: a.a(Context) reads the channel written into the APK signing block. The
// host has no packed APK, so no channel is found and null comes back; callers use their fallback.
package com.mcxiaoke.packer.b;

import android.content.Context;

import java.io.IOException;

public class a {

    public static String a(Context context) throws IOException {
        return null;
    }
}
