package com.draratro.android.download.engine;

import com.draratro.android.download.ForegroundDetector;

/**
 * Makes the engines of the three task types: foreground, background and keep-alive.
 */
public interface DownloadEngineFactory {
    DownloadEngine createForegroundEngine(ForegroundDetector foregroundDetector);

    DownloadEngine createBackgroundEngine(ForegroundDetector foregroundDetector);

    DownloadEngine createKeepAliveEngine(ForegroundDetector foregroundDetector);
}
