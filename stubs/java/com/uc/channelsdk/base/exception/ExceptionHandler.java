// Stand-in for the UC channel SDK: where the SDK reports exceptions it caught (logcat).
package com.uc.channelsdk.base.exception;

import com.uc.channelsdk.base.util.Logger2;

public final class ExceptionHandler {

    private ExceptionHandler() {
    }

    public static void processFatalException(Throwable t) {
        Logger2.error("ChannelSDK", "caught exception", t);
    }

    public static void processSilentException(Throwable t) {
        Logger2.debug("ChannelSDK", "ignored exception: " + t);
    }
}
