/*
 * Small RxJava timing helpers: a null-tolerant dispose and a countdown Observable that ticks once
 * per second.
 */
package com.draratro.android.utils;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class RXTimer {

    public interface Callback {
        void tick(long count);
    }

    public static void dispose(Disposable d) {
        // Skips null or already-disposed handles, so repeated calls do no harm.
        if (d != null && !d.isDisposed()) {
            d.dispose();
        }
    }

    // emits startTime, startTime - 1, ..., 0 once per second
    public static io.reactivex.Observable<Integer> countdown(final int startTime) {
        // interval emits 0 at once, then 1, 2 and so on; take(startTime + 1) stops after the value
        // reaches 0, e.g. 3 gives 3, 2, 1, 0 over three seconds.
        return io.reactivex.Observable.interval(0L, 1L, TimeUnit.SECONDS)
            .take(startTime + 1)
            .map(aLong -> startTime - aLong.intValue());
    }
}
