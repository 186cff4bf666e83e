/*
 * Lifecycle observer that registers its owner with the default EventBus on create and unregisters
 * it on destroy. The owner therefore receives events only between those two callbacks.
 */
package com.gallavik.pin.component;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import org.greenrobot.eventbus.EventBus;

public class EventBusComponent implements DefaultLifecycleObserver {
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        EventBus.getDefault().register(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        EventBus.getDefault().unregister(owner);
    }
}
