/*
 * Wraps the system Vibrator service for one-shot vibrations. The instance is created on the first
 * getInstance call and looks up the service once from the app context. vibrate returns early on
 * devices without a vibrator and cancels any running vibration first. It then uses an
 * amplitude-aware VibrationEffect on Android O and later, and the plain duration call on older
 * versions.
 */
package com.draratro.android.manager;

import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.draratro.android.app.AppContext;

/**
 * 震动
 * needs {@link android.Manifest.permission#VIBRATE}in AndroidManifest
 */
public class VibratorManager {

    private static VibratorManager instance;
    private Vibrator vibrator;

    private VibratorManager() {
        vibrator = (Vibrator) AppContext.getContext().getSystemService("vibrator");
    }

    public static VibratorManager getInstance() {
        if (instance == null) {
            instance = new VibratorManager();
        }
        return instance;
    }

    /**
     * 震动
     * <p>
     *
     * @param milliseconds 震动时间
     * @param amplitude    振动幅度，amplitude必须是从1到255的值，这里支持OREO及以上
     */
    public void vibrate(long milliseconds, int amplitude) {
        if (!hasVibrator()) {
            return;
        }
        // Cancelling first makes a new call replace an ongoing vibration instead of overlapping
        // it.
        cancelVibration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The range check runs only on O and later: amplitude 0 throws there, while on older
            // versions amplitude is ignored and the device vibrates for the given time.
            if (amplitude < 1 || amplitude > 255) {
                throw new IllegalArgumentException("Amplitude取值范围为[1, 255]");
            }
            VibrationEffect oneShotVibrationEffect = VibrationEffect.createOneShot(milliseconds, amplitude);
            vibrator.vibrate(oneShotVibrationEffect);
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * 取消震动
     */
    public void cancelVibration() {
        vibrator.cancel();
    }

    /**
     * 是否有自动震动器
     *
     * @return true表示有自动震动器，false表示没有
     */
    public boolean hasVibrator() {
        return vibrator.hasVibrator();
    }
}
