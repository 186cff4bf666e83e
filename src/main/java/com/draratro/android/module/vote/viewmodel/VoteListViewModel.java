/*
 * Drives the vote feed list by owning a VoteListModel, registering it in ListModelCache under
 * "model_vote_list", and turning the model's change notifications into incremental "dataList"
 * updates. Refresh results are inserted at the top of the model and loaded pages appended, and the
 * registered listener then updates the binding. EventBus handlers keep vote results in sync and
 * follow the position of the pager named "model_vote_list", loading more near its end.
 */
package com.draratro.android.module.vote.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListPrependList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.pattern.collection.ListObserver;
import com.au.utils.check.Preconditions;
import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.module.home.viewmodel.ContentListViewModel;
import com.draratro.android.module.vote.event.VoteUpdateEvent;
import com.draratro.android.module.vote.model.VoteListModel;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.slidelist.ListModelCache;
import com.draratro.android.slidelist.PageSelectEvent;
import com.gallavik.pin.lib.base.ListPageModel;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoteListViewModel extends ContentListViewModel {

    public static final String VM_ON_PREPEND_LIST = "vme_on_prepend_list";
    public static final String VME_SCROLL_TO = "vme_scroll_to";

    public ListPageModel mModel;

    public VoteListViewModel(Application application) {
        super(application);
        mModel = new VoteListModel();
        ListModelCache.getInstance().put("model_vote_list", mModel);

        ((VoteListModel) mModel).getListChanges().register((ListObserver<VoteContentItem>) (source, change) -> {
            if (change.getType() != 0) {
                Preconditions.checkArgument(false, "暂时只有add的操作");
            } else if (change.getPosition() == 0) {
                setBindingValue("dataList",
                        ListPrependList.of(change.getItems()));
                fireEvent(VM_ON_PREPEND_LIST, change.getCount());
            } else {
                setBindingValue("dataList",
                        ListUpdate.of(change.getItems()));
            }
        });
    }

    @Override
    protected ListPageModel<ContentItem> model() {
        return mModel;
    }

    @Override
    public int getCount() {
        return mModel.getItemCount();
    }

    @Override
    protected void onRefreshList(List rawDataList) {
        // An empty refresh only shows a toast, and only when items already exist; otherwise new
        // items go to the top of the model and reach the binding through the change listener.
        if (CollectionUtil.isEmpty(rawDataList)) {
            if (getCount() > 0) {
                ToastUtils.showShort("没有更多内容啦~");
            }
        } else {
            mModel.insertItems(0, rawDataList);
        }
    }

    @Override
    protected void onLoadMoreList(List rawDataList) {
        mModel.addItems(rawDataList);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoteSuccess(VoteUpdateEvent event) {
        if (event == null) {
            return;
        }
        List<ContentItem> dataList = getDataList();
        if (CollectionUtil.isEmpty(dataList)) {
            return;
        }
        // Assumes every item is a VoteContentItem; only the first item with the event's vote id
        // gets the new vote info and a single-item update.
        for (ContentItem contentItem : dataList) {
            VoteContentItem voteContentItem = (VoteContentItem) contentItem;
            if (voteContentItem.voteInfo.id == event.voteId) {
                voteContentItem.voteInfo = event.voteInfo;
                setBindingValue("dataList",
                        UpdateSingle.of(contentItem));
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDetailListPageSelectEvent(PageSelectEvent event) {
        // Events for other lists or out-of-range positions are ignored.
        if (!"model_vote_list".equalsIgnoreCase(event.name)) {
            return;
        }
        if (event.position < 0 || event.position >= getCount()) {
            return;
        }

        fireEvent(VME_SCROLL_TO, event.position);

        int count = getCount();
        // Loads more once the pager is within the last three items, but never at positions 0 to 3.
        // Example: with 10 items, position 7 triggers (7 >= 7) and 6 does not; with 5 items,
        // position 3 is near the end but is still skipped.
        if (event.position > 3 && event.position >= count - 3) {
            ((VoteListModel) mModel)
                    .setDetailSource("vote_detail");
            loadMore();
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        // Removes the shared model entry registered in the constructor.
        ListModelCache.getInstance().remove("model_vote_list");
    }

    @Override
    public String pageName() {
        return "vote_list";
    }
}
