/*
 * Builds the three download engines from a ForegroundDetector: a foreground engine, a background
 * engine and, for keep-alive, a ForegroundTaskController. Each call creates a new instance, so
 * nothing is shared between the engines except the detector passed in.
 */
package com.draratro.android.download.glide;

import com.draratro.android.download.ForegroundDetector;
import com.draratro.android.download.engine.DownloadEngine;
import com.draratro.android.download.engine.DownloadEngineFactory;

public class GlideDownloadEngineFactory implements DownloadEngineFactory {
    @Override
    public DownloadEngine createForegroundEngine(ForegroundDetector foregroundDetector) {
        return new ForegroundDownloadEngine(foregroundDetector);
    }

    @Override
    public DownloadEngine createBackgroundEngine(ForegroundDetector foregroundDetector) {
        return new BackgroundDownloadEngine(foregroundDetector);
    }

    @Override
    public DownloadEngine createKeepAliveEngine(ForegroundDetector foregroundDetector) {
        return new ForegroundTaskController(foregroundDetector);
    }
}
