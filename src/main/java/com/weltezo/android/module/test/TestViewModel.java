/*
 * Runs a timed RxJava demo in a view model and logs lifecycle events. testDelayObservable zips a
 * value emitted after one second with one emitted after two seconds. The combined result therefore
 * appears only once both have arrived, and it is stored as a binding value under KEY_DELAY.
 * onCreate and onDestroy log; onDestroy also lists the keys of the base class's binding map, read
 * by reflection.
 */
package com.weltezo.android.module.test;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.au.utils.reflect.ReflectUtils;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TestViewModel extends BaseViewModel {

    /**
     * Binding key under which testDelayObservable stores the zipped value.
     */
    public static final String KEY_DELAY = "key_delay";

    public TestViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
        AppLogger.log("onCreate");
    }

    @SuppressLint("CheckResult")
    public void testDelayObservable() {
        // zip pairs the n-th item of each source. With "A" at about 1000 ms and "B" at about 2000
        // ms, the single pair fires near 2000 ms and only "B" is passed on. Both helpers are
        // called here, so the "start" log prints at call time, before any subscription.
        Observable.zip(firstObservable(), secondObservable(), new BiFunction<String, String, String>() {
            @Override
            public String apply(String s, String s2) throws Exception {
                AppLogger.log("zip s = %s,s2 = %s", s, s2);
                return s2;
            }
        })
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        AppLogger.log("doOnDispose");
                    }
                })
                .as(bindUntilDestroy())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        AppLogger.log("setBindingValue:" + s);
                        // No observeOn is applied, so this runs on the thread that delivered the
                        // later of the two delayed items.
                        setBindingValue(KEY_DELAY, s);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.logError(Log.getStackTraceString(throwable));
                    }
                });
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);

        AppLogger.log("onDestroy");
        // The field is read after super.onDestroy, so the logged keys are those left after the
        // base class's own teardown.
        Map<String, ?> mBindingMap = (Map<String, ?>) ReflectUtils.getFieldValue(this, "mBindings");
        for (String key : mBindingMap.keySet()) {
            AppLogger.log("mBindingMap = " + key);
        }
    }

    private Observable<String> firstObservable() {
        AppLogger.log("firstObservable start...");
        return Observable.just("A")
                .delay(1000, TimeUnit.MILLISECONDS)
                .doOnNext(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        AppLogger.log("firstObservable doOnNext " + s);
                    }
                });
    }

    private Observable<String> secondObservable() {
        return Observable.just("B")
                .delay(2000, TimeUnit.MILLISECONDS)
                .doOnNext(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        AppLogger.log("secondObservable doOnNext " + s);
                    }
                });
    }

}
