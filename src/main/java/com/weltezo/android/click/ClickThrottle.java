/*
 * Counts taps that come less than 600 ms apart and runs the action on the sixth such tap. A slower
 * tap resets the count. After the action fires, the count keeps rising, so it runs only once per
 * burst.
 */
package com.weltezo.android.click;

import android.os.SystemClock;

import com.melbelio.easylib.functions.Action;

public class ClickThrottle {
    private long lastClickTime;
    private int clickCount = 0;

    public ClickThrottle() {
    }

    /**
     * runnable 会在连续6次点击间隔都在600毫秒以内时才执行
     */
    public void onThrottledClick(Action runnable) {
        long time = SystemClock.uptimeMillis();
        long diff = time - lastClickTime;
        lastClickTime = time;
        if (diff < 600) {
            clickCount++;
            if (6 == clickCount) {
                runnable.run();
                return;
            }
        } else {
            clickCount = 0;
        }
    }

}
