/*
 * Holds the list model shown by DetailListFragment's pager, optionally preceded by extra items,
 * and maps pager positions onto both. init, which must run before anything else here, fixes the
 * model, the start position and whether this view model drives refresh and load-more itself. When
 * it does not, refresh and loadMore only raise assertions. It also enables and toggles the shared
 * slide guide as the page is shown and hidden.
 */
package com.draratro.android.slidelist;

import android.app.Application;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.au.pattern.collection.ObservableList;
import com.au.utils.check.Preconditions;
import com.au.utils.collection.CollectionUtil;
import com.au.vm.view.utils.ViewProperty;
import com.weltezo.android.shuoshuo.SlideGuideManager;
import com.draratro.android.pojo.ContentItem;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DetailListVM<T extends ContentItem> extends ListPageViewModel<T> {

    /**
     * Current pager page, bound to the ViewPager in DetailListFragment and set to the initial
     * position in init.
     */
    ViewProperty.PagerIndex mPagerIndex = new ViewProperty.PagerIndex(0);
    /**
     * Replaced by the fragment with the model's own list when that list is non-null.
     */
    ObservableList<T> mList = new ObservableList<>(new ArrayList<>());
    private ListPageModel<T> mModel;
    private boolean mIsOwner;
    private boolean mResponseForLoad;
    private boolean mEnableSlideGuide;
    private List<T> mExtraList;

    public DetailListVM(Application app) {
        super(app);
    }

    @Override
    protected ListPageModel<T> model() {
        return mModel;
    }

    /**
     * True once init has stored a model.
     */
    boolean isInited() {
        return null != mModel;
    }

    boolean isOwner() {
        return mIsOwner;
    }

    // 初始化的时候需要初始position
    @MainThread
    void init(ListPageModel<T> model, List<T> extraList, int initPosition, boolean isOwner) {
        mModel = model;
        mIsOwner = isOwner;
        mExtraList = extraList;
        Preconditions.checkState(null != mModel);
        mEnableSlideGuide = true;
        SlideGuideManager.getInstance().setGuideEnabled(mEnableSlideGuide);
        mPagerIndex.set(initPosition);
        // Loads by itself only when owner, not single mode and holding at most one item, e.g. an
        // owned cached list of one item triggers a refresh, while a list of ten never loads.
        if (!isSingleMode() && getItemCount() <= 1 && mIsOwner) {
            mResponseForLoad = true;
            refresh();
        } else {
            mResponseForLoad = false;
        }
    }

    void onPageSelected(int position) {
        // 滑到接近最后几页则加载更多。
        if (mResponseForLoad && position > 3 && position >= getItemCount() - 3) {
            loadMore();
        }
    }

    void onPageShow() {
        SlideGuideManager.getInstance().setGuideEnabled(mEnableSlideGuide);
        SlideGuideManager.getInstance().setActive(true);
    }

    void onPageHide() {
        SlideGuideManager.getInstance().setActive(false);
    }

    @Override
    public void refresh() {
        if (mResponseForLoad) {
            super.refresh();
        } else {
            Preconditions.assertTrue(false, "列表页不会出发刷新操作");
        }
    }

    @Override
    public void loadMore() {
        if (mResponseForLoad) {
            super.loadMore();
        } else {
            Preconditions.assertTrue(false, "列表页不会出发loadMore操作");
        }
    }

    @Override
    protected void onRefreshList(List<T> list) {
        mModel.addItems(list);
    }

    @Override
    protected void onLoadMoreList(List<T> list) {
        mModel.addItems(list);
    }

    @Override
    protected boolean isListEmpty() {
        // Empty before init, or when both the model list and the extras are empty.
        return null == mModel || (CollectionUtil.isEmpty((Collection) mModel.getList()) && CollectionUtil.isEmpty((Collection) mExtraList));
    }

    public T getItemInfo(int position) {
        // Extras come first: with 2 extras, position 3 reads model item 1.
        if (!CollectionUtil.isEmpty((Collection) mExtraList)) {
            int extraCount = CollectionUtil.size(mExtraList);
            if (position < extraCount) {
                return mExtraList.get(position);
            }

            position -= extraCount;
        }

        return mModel.getItem(position);
    }

    public int getItemCount() {
        // 0 before init, so the adapter shows no pages until a model exists.
        return (null != mModel) ? (mModel.getItemCount() + CollectionUtil.size(mExtraList)) : 0;
    }

    boolean isSingleMode() {
        // True for the SingleListPageModel built from a URI.
        return mModel instanceof SingleListPageModel;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        // Unbinds the pager index from its bound views.
        mPagerIndex.unbindAll();
    }
}
