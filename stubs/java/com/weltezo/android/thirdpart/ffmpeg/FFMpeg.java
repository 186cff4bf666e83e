// Stand-in for the app's FFmpeg JNI wrapper: the native ffmpeg library is not part of the
// sources, so every command reports failure.
package com.weltezo.android.thirdpart.ffmpeg;

import android.util.Log;

public class FFMpeg {

    public static boolean runCommand(String command) {
        Log.w("FFMpeg", "native ffmpeg not available, command not run: " + command);
        return false;
    }
}
