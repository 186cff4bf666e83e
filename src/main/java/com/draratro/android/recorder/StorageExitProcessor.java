/*
 * Ends recording when free space at storagePath drops below minStorage, and otherwise falls back
 * to the base exit check; setStoragePath must be called before the first check.
 */
package com.draratro.android.recorder;

import com.weltezo.android.util.FileUtils;
import com.draratro.android.log.AppLogger;
import com.draratro.recorder.processor.AudioProcessor;

public class StorageExitProcessor extends AudioProcessor {

    String storagePath;
    double minStorage;

    public StorageExitProcessor(double minStorage) {
        this.minStorage = minStorage;
    }

    public void setStoragePath(String path) {
        storagePath = path;
    }

    @Override
    public boolean needExit() {
        long storageAvailable = FileUtils.getAvailableStorage(storagePath);
        AppLogger.log("availableStorage: " + storageAvailable + "   " + minStorage);
        // For example, 900 available against a minimum of 1000.0 returns true, while equal values
        // fall through to the base check.
        if (storageAvailable < minStorage) {
            return true;
        }
        return super.needExit();
    }
}
