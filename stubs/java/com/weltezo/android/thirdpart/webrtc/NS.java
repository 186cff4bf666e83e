// Stand-in for the app's WebRTC noise-suppression JNI wrapper: the native library is not part of
// the sources, so process leaves the audio as it is and reports failure (-1).
package com.weltezo.android.thirdpart.webrtc;

import android.util.Log;

public class NS {

    public NS(int mode, int sampleRate, int channels) {
        Log.w("NS", "native noise suppression not available (mode " + mode + ", " + sampleRate + " Hz, "
                + channels + " ch): audio passes unchanged");
    }

    public int process(byte[] data) {
        return -1;
    }

    public void release() {
    }
}
