/*
 * Ties a KeyboardHeightProvider to a lifecycle. The observer is attached on start and detached on
 * stop, and the provider is started on each resume and closed on destroy. None of this happens
 * until the component is added as an observer to a lifecycle.
 */
package com.gallavik.pin.module.text;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.weltezo.android.widget.KeyboardHeightProvider;

public class KeyboardHeightComponent implements DefaultLifecycleObserver {
    private KeyboardHeightProvider mKeyboardHeightProvider;
    private KeyboardHeightProvider.KeyboardHeightObserver mObserver;

    public KeyboardHeightComponent(Activity activity, KeyboardHeightProvider.KeyboardHeightObserver observer) {
        mKeyboardHeightProvider = new KeyboardHeightProvider(activity);
        mObserver = observer;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        mKeyboardHeightProvider.setKeyboardHeightObserver(mObserver);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Because the observer is detached here, height changes are not delivered while the owner
        // is stopped.
        mKeyboardHeightProvider.setKeyboardHeightObserver(null);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        mKeyboardHeightProvider.start();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        if (mKeyboardHeightProvider != null) {
            mKeyboardHeightProvider.close();
        }
    }
}
