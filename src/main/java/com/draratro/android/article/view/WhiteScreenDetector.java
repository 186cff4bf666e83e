/*
 * Checks whether a view renders entirely white and calls a handler when it does. startDetection
 * schedules one check after the configured interval; the check captures the view's visible area
 * scaled so its shorter side is at most 20 px, then scans every pixel on an IO thread and reports
 * on the main thread. From Android O it captures the window with PixelCopy; below that it draws
 * the view into a bitmap. stopDetection cancels both the pending check and any running scan.
 */
package com.draratro.android.article.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.PixelCopy;
import android.view.View;

import com.weltezo.android.util.ViewUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/**
 * 检测页面是否白屏
 */
public class WhiteScreenDetector {

    /**
     * Called on the main thread when every sampled pixel equals opaque white.
     */
    public interface WhiteScreenHandler {
        void onWhiteScreen();
    }

    /**
     * Held weakly so the detector does not keep the activity or view alive; a check quietly stops
     * if either is gone.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<View> viewRef;

    private WhiteScreenHandler whiteScreenHandler;

    /**
     * Non-null while a check is scheduled. It stays set after the check runs, so calling
     * startDetection again does nothing until stopDetection clears it.
     */
    private Runnable detectTask;

    /**
     * The running pixel scan; cleared when it finishes or fails, and disposed by stopDetection.
     */
    private Disposable disposable;

    public WhiteScreenDetector(Activity activity, View view) {
        activityRef = new WeakReference<>(activity);
        viewRef = new WeakReference<>(view);
    }

    public void setWhiteScreenHandler(WhiteScreenHandler whiteScreenHandler) {
        this.whiteScreenHandler = whiteScreenHandler;
    }

    public void startDetection() {
        if (detectTask == null) {
            detectTask = this::onDetectTick;
            AppContext.postDelayed(detectTask, AppContext.getInitConfig().whiteScreenDetectInterval);
        }
    }

    private void onDetectTick() {
        checkWhiteScreen();
    }

    public void stopDetection() {
        if (detectTask != null) {
            AppContext.removeCallbacks(detectTask);
            detectTask = null;
        }

        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    private void checkWhiteScreen() {
        // Skips the check if the activity is finishing or either reference has been cleared.
        if (activityRef.get() == null || viewRef.get() == null || activityRef.get().isFinishing()) {
            return;
        }

        View view = viewRef.get();

        // 尺寸未就绪时，等布局完成后再检测
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            // A view with no size yet is checked once, after its next layout pass.
            ViewUtils.addOneShotGlobalLayoutListener(view, () -> detectView(view));
        } else {
            captureAndDetect(activityRef.get(), view);
        }
    }

    private void detectView(View view) {
        captureAndDetect(activityRef.get(), view);
    }

    private void captureAndDetect(Activity activity, View view) {
        Rect rect = new Rect();
        // The visible part of the view in window coordinates, which also serves as PixelCopy's
        // source area.
        view.getGlobalVisibleRect(rect);

        // d is the shorter visible side; it is 0 when nothing of the view is on screen.
        int d = Math.min(rect.width(), rect.height());
        if (d == 0) {
            return;
        }

        // For a 1080x1920 area, scale = 20/1080, giving width 20 and height 35; areas whose
        // shorter side is 20 or less keep scale 1.
        float scale = Math.min(20f / d, 1f);
        final int width = (int) (rect.width() * scale);
        final int height = (int) (rect.height() * scale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppLogger.debug("Prepare copy pixel, width:" + width + ", height:" + height);

            final Bitmap copyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            try {
                // PixelCopy scales the source area into the small bitmap and delivers the result
                // on the main handler. If the request throws, no callback will use the bitmap, so
                // it is recycled.
                PixelCopy.request(activity.getWindow(), rect, copyBitmap, copyResult -> onPixelCopyResult(copyBitmap, copyResult), AppContext.getMainHandler());
            } catch (Throwable ignored) {
                ignored.printStackTrace();
                copyBitmap.recycle();
            }

        } else {
            Bitmap bitmap = null;
            try {
                // Draws at full size, then scales down; the full-size bitmap is recycled in
                // finally, and only the scaled one goes to the scan.
                bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.RGB_565);
                view.draw(new Canvas(bitmap));

                Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                detectAsync(scaleBitmap, 0xFFFFFFFF);
            } catch (Throwable ignored) {

            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    }

    private void onPixelCopyResult(final Bitmap copyBitmap, int copyResult) {
        // A failed copy is only logged; the bitmap is not scanned.
        if (copyResult == PixelCopy.SUCCESS) {
            // 开始检测颜色
            detectAsync(copyBitmap, 0xFFFFFFFF);
        } else {
            AppLogger.warn("Pixel copy failed, reason:" + copyResult);
        }
    }

    @SuppressLint("CheckResult")
    private void detectAsync(Bitmap bitmap, int testColor) {
        // The scan runs on the IO scheduler and the result comes back on the main thread; the
        // handle is kept so stopDetection can cancel it.
        disposable = Observable.fromCallable((Callable<Boolean>) () -> isAllWhite(bitmap, testColor))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<Boolean>) this::onDetectResult, this::onDetectError);
    }

    /**
     * Scans column by column and stops at the first pixel not exactly equal to testColor, alpha
     * included. The bitmap is recycled on both return paths, so callers must not use it
     * afterwards.
     */
    private static Boolean isAllWhite(Bitmap bitmap, int testColor) throws Exception {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        int color;
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                color = bitmap.getPixel(i, j);
                if (color != testColor) {
                    AppLogger.debug("Detect non white color:" + color
                            + ", test color:" + testColor
                            + ", i:" + i + ", j:" + j);
                    bitmap.recycle();
                    return false;
                }
            }
        }
        bitmap.recycle();
        return true;
    }

    private void onDetectResult(Boolean result) throws Exception {
        if (result) {
            AppLogger.warn("检测到白屏");

            if (whiteScreenHandler != null) {
                whiteScreenHandler.onWhiteScreen();
            }
        } else {
            AppLogger.debug("没有检测到白屏");
        }
        disposable = null;
    }

    /**
     * A failed scan only clears the handle; the handler is not called.
     */
    private void onDetectError(Throwable throwable) throws Exception {
        disposable = null;
    }

}
