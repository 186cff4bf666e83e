/*
 * View model for the follow feed that supplies ten placeholder items before real data arrives and
 * changes the first placeholder when loading fails.
 */
package com.draratro.android.follow.feed;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.draratro.android.module.home.viewmodel.ContentListViewModel;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.ContentPlaceHolderItem;
import com.gallavik.pin.lib.base.ListPageModel;

import java.util.ArrayList;
import java.util.List;

public class FollowFeedViewModel extends ContentListViewModel<ContentItem> {

    public FollowFeedViewModel(Application application) {
        super(application);
    }

    FollowFeedModel mModel;

    @Override
    protected ListPageModel<ContentItem> model() {
        // The model is created lazily on first access and then reused, so the paging cursor it
        // holds carries over between calls.
        if (mModel == null) {
            mModel = new FollowFeedModel();
        }
        return mModel;
    }

    @Override
    public String pageName() {
        return "home_follow";
    }


    @Override
    public List<ContentItem> getDefaultContentItemList() {
        List<ContentItem> list = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            list.add(new ContentPlaceHolderItem());
        }
        return list;
    }

    @Override
    protected void onThrowableOccur(Throwable throwable) {
        super.onThrowableOccur(throwable);
        // On failure while isPlaceHolder() is true, only item 0 gets itemType 2, and it is pushed
        // as a single-item update at index 0 instead of replacing the whole list.
        if (isPlaceHolder()) {
            ContentItem ContentItem = getData(0);
            ContentItem.itemType = 2;
            setBindingValue("dataList",
                    UpdateSingle.of(0, ContentItem));
        }
    }

}
