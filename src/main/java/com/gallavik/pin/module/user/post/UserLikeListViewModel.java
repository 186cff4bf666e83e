/*
 * Extends the photo-list view model to react to like and unlike events posted on the default
 * EventBus, handled on the main thread. It registers in the constructor and unregisters in
 * onCleared, so a cleared model stops getting events.
 */
package com.gallavik.pin.module.user.post;

import android.app.Application;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserLikeListViewModel extends UserPhotoListViewModel {
    public UserLikeListViewModel(Application application) {
        super(application);
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlikePhoto(CountHolder countHolder) {
        // Null holders and counts of zero or less are ignored.
        if (countHolder != null && countHolder.count > 0) {
            unlike(countHolder.count);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikePhoto(PositionHolder positionHolder) {
        if (positionHolder != null && positionHolder.index > 0) {
            like(positionHolder.index);
        }
    }

    @Override
    public void onCleared() {
        super.onCleared();
        EventBus.getDefault().unregister(this);
    }
}
