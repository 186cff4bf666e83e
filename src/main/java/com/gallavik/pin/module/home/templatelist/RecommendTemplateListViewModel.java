/*
 * Featured page view model. It lazily takes its list model from ListModelCache under "recommend",
 * or creates a new one. It either publishes cached templates directly or triggers a refresh when
 * nothing is cached and no request is running. It remembers the first type-2 item of each list for
 * isFirstTemplate. It tracks one selected position and flips isSelected only on ad items, pushing
 * single-item binding updates for each change.
 */
package com.gallavik.pin.module.home.templatelist;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.pattern.collection.ObservableList;
import com.au.utils.collection.CollectionUtil;
import com.draratro.android.slidelist.ListModelCache;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.module.edit.poster.pojo.EmotionTabData;
import com.gallavik.pin.module.edit.poster.pojo.TemplateAdItem;
import com.gallavik.pin.module.edit.poster.pojo.TemplateData;
import com.gallavik.pin.module.edit.poster.pojo.TemplateItem;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;

import java.util.List;

/**
 * 描述:
 * 精选页ViewModel
 */
public class RecommendTemplateListViewModel extends TemplateListViewModel {

    /**
     * Binding key whose value is pushed again every time the loading state changes.
     */
    public static final String VME_LOADING_STATE = "vme_loading_state";
    private RecommendTemplateListModel mModel;
    /**
     * First type-2 entry of the latest list. It is recomputed both when cached templates are
     * published and on refresh.
     */
    @Nullable
    private TemplateItem mFirstTemplateItem;

    public RecommendTemplateListViewModel(@NonNull Application application) {
        super(application);
    }

    @Nullable
    @Override
    protected ListPageModel<TemplateData> model() {
        // Reuses the cached model when present. The cast assumes the cache entry under "recommend"
        // has this type.
        if (mModel == null) {
            mModel = (RecommendTemplateListModel) ListModelCache.getInstance().get("recommend");
            if (mModel == null) {
                mModel = new RecommendTemplateListModel();
            }
        }
        return mModel;
    }

    public void initTabList() {
        // tabList() runs first in this condition and calls model(), so mModel is set before
        // isRequesting is read.
        if (CollectionUtil.isEmpty(tabList()) && !mModel.isRequesting()) {
            refresh();
        }
    }

    public ObservableList<EmotionTabData> tabList() {
        model();
        return mModel.getEmotionTabs();
    }

    public void initListData() {
        model();
        List<TemplateData> templateDataList = mModel.takeCachedTemplates();
        // Three cases: empty and idle triggers a refresh; empty while a request runs does nothing
        // and waits; a non-empty cache is published directly. The first item is computed here
        // because onRefreshList is not called on this path.
        if (CollectionUtil.isEmpty(templateDataList) && !mModel.isRequesting()) {
            refresh();
        } else if (!CollectionUtil.isEmpty(templateDataList)) {
            mFirstTemplateItem = findFirstTemplateItem(templateDataList);
            setValue("dataList", templateDataList);
        }
        // Runs on every call, whichever branch was taken.
        EmotionTextManager.getInstance().load();
    }

    @Nullable
    private TemplateItem findFirstTemplateItem(List<TemplateData> dataList) {
        if (CollectionUtil.isEmpty(dataList)) {
            return null;
        }
        for (TemplateData templateData : dataList) {
            // type 2 为模板项
            if (templateData.type == 2) {
                return (TemplateItem) templateData;
            }
        }
        return null;
    }

    @Nullable
    public EmotionTabData getTabData(int position) {
        try {
            // An out-of-range position, or any other failure, is printed and yields null.
            return tabList().get(position);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }

    @Override
    protected void setLoadingState(ListPageViewModel.State loadingState) {
        super.setLoadingState(loadingState);
        // Mirrors the state into the binding under VME_LOADING_STATE so bound views see every
        // change.
        setBindingValue(VME_LOADING_STATE, getLoadingState());
    }

    @Override
    protected void onRefreshList(List<TemplateData> result) {
        // Set before the list is passed on, so isFirstTemplate already reflects the new list.
        mFirstTemplateItem = findFirstTemplateItem(result);
        super.onRefreshList(result);
    }

    @Override
    public boolean isFirstTemplate(TemplateData templateData) {
        if (templateData == null || templateData.type != 2) {
            return false;
        }
        // Matches by template id, so an equal item in a different instance still counts as first.
        return mFirstTemplateItem != null && mFirstTemplateItem.data.templateId == templateData.id();
    }

    @Override
    void onPageShow() {
        // -1 means nothing has been selected yet. An empty list is also skipped.
        if (mCurrentSelectedPosition == -1 || getItemCount() <= 0) {
            return;
        }
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    void onPageHide() {
        if (mCurrentSelectedPosition == -1) {
            return;
        }
        unSelectItem(mCurrentSelectedPosition);
    }

    @Override
    void updateCurrentSelectedPosition(int position) {
        // Moving from 1 to 3 unselects 1, selects 3, then stores 3. Repeating the same position
        // does nothing.
        if (mCurrentSelectedPosition == position) {
            return;
        }
        if (mCurrentSelectedPosition != -1) {
            // 处理上一个选中项
            unSelectItem(mCurrentSelectedPosition);
        }
        selectItem(position);
        mCurrentSelectedPosition = position;
    }

    private void unSelectItem(int position) {
        TemplateData oldSelectedData = getData(position);
        // Only ad items carry selection. An update is pushed only when the flag actually changes,
        // so repeated calls send nothing.
        if (oldSelectedData instanceof TemplateAdItem && oldSelectedData.isSelected) {
            oldSelectedData.isSelected = false;
            setBindingValue("dataList", UpdateSingle.of(position, oldSelectedData));
        }
    }

    // 立即更新选中状态。
    private void selectItem(int position) {
        TemplateData selectedData = getData(position);
        if (selectedData instanceof TemplateAdItem && !selectedData.isSelected) {
            selectedData.isSelected = true;
            setBindingValue("dataList", UpdateSingle.of(position, selectedData));
        }
    }
}
