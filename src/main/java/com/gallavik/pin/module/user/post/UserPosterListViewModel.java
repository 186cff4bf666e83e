/*
 * Adds two behaviours to the user photo list view model. A newly published photo is placed at the
 * top of the signed-in user's own list without a reload. An event is also raised once paging has
 * run out.
 */
package com.gallavik.pin.module.user.post;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.IncrementalUpdates;

import com.weltezo.android.manager.UserSession;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.lib.base.ListPageViewModel;

import java.util.ArrayList;
import java.util.List;

public class UserPosterListViewModel extends UserPhotoListViewModel {
    static final String VME_HAS_NO_MORE_DATA = "vme_has_no_more_data";
    public UserPosterListViewModel(Application application) {
        super(application);
    }

    public void onPublishSuccess(UserPhoto publishedPhoto) {
        // Only the signed-in user's own page takes the new photo; anyone else's page logs both ids
        // and ignores it.
        if (mUserId != UserSession.getInstance().getUserId()) {
            AppLogger.log("--------onPublishSuccess, mUserId: " + mUserId + "    , userId: " + UserSession.getInstance().getUserId());
            return;
        }
        if (publishedPhoto != null) {
            // With nothing loaded there is no list to insert into, so a one-item list replaces the
            // data and loading is marked finished.
            if (mTotalCount == 0) {
                List<UserPhoto> list = new ArrayList<>();
                list.add(publishedPhoto);
                setValue("dataList", list);
                setLoadingState(ListPageViewModel.State.STATE_NO_MORE_DATA);
            } else {
                setValue("dataList", IncrementalUpdates.insertFirst(publishedPhoto));
            }

            mTotalCount++;
            // The cached photo list gets the same item at the front, keeping it in the displayed
            // order; the events then scroll to the top and refresh the count.
            mAllPhotos.add(0, publishedPhoto);
            fireEvent("vm_event_scroll_to_position", 0);
            fireEvent("vme_update_total_count");
        }
    }

    @Override
    protected void onDataListLoaded(List<UserPhoto> list) {
        super.onDataListLoaded(list);
        // Checked after the base class has handled the page, so the event fires only once the
        // model reports no further pages.
        if (!model().isHasMore()) {
            fireEvent(VME_HAS_NO_MORE_DATA);
        }
    }
}
