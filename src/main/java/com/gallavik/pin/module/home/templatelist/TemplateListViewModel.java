/*
 * Holds the template list's paged rows under the "dataList" key, with loading handled by a
 * TemplateByEmotionModel created for "homepage" and an optional emotion id. Item-view clicks on
 * users and hash tags are turned into VME_CLICK_USER and VME_CLICK_HASH_TAG events that carry the
 * tapped TemplateData. updateViewState writes a scroll-derived top offset into TemplateItem rows
 * as single-item updates.
 */
package com.gallavik.pin.module.home.templatelist;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.module.edit.poster.pojo.TemplateData;
import com.gallavik.pin.module.edit.poster.pojo.TemplateItem;

import java.util.List;

public class TemplateListViewModel extends ListPageViewModel<TemplateData> {

    /**
     * Item-view event names that doBinding maps to the VME_ events the fragment subscribes to.
     */
    static final String VM_ITEM_CLICK_USER = "vm_item_click_user";
    static final String VM_ITEM_CLICK_HASH_TAG = "vm_item_click_hash_tag";

    static final String VME_CLICK_COVER = "vme_click_cover";
    static final String VME_CLICK_USER = "vme_click_user";
    static final String VME_CLICK_HASH_TAG = "vme_click_hash_tag";
    /**
     * Update key for the single-item change pushed by updateViewState.
     */
    public static final String KEY_UPDATE_VIEW_STATE = "key_locations_in_window";

    private String mPageName;
    /**
     * Returned by model(); setEmotionId forwards to it.
     */
    private TemplateByEmotionModel mModel = new TemplateByEmotionModel("homepage");
    protected int mCurrentSelectedPosition = -1;

    public TemplateListViewModel(Application application) {
        super(application);
        // Handlers are bound in the constructor, so they exist before any list binding dispatches
        // events.
        doBinding();
    }

    private void doBinding() {

        // 处理 VM_ITEM_CLICK_USER 类事件
        bindListItemViewEventHandler(
                VM_ITEM_CLICK_USER,
                new ListItemViewEventHandler<TemplateData>() {
                    @Override
                    public void onListItemViewEvent(String event, int position, TemplateData item, Object extra, Object view) {
                        fireEvent(VME_CLICK_USER, item);
                    }
                }
        );

        // 处理 VM_ITEM_CLICK_HASH_TAG 类事件
        bindListItemViewEventHandler(
                VM_ITEM_CLICK_HASH_TAG,
                new ListItemViewEventHandler<TemplateData>() {
                    @Override
                    public void onListItemViewEvent(String event, int itemPosition, TemplateData item, Object extra, Object view) {
                        fireEvent(VME_CLICK_HASH_TAG, item);
                    }
                }
        );
    }

    public void setPageName(String pageName) {
        this.mPageName = pageName;
    }

    public String pageName() {
        return  this.mPageName;
    }

    @Override
    protected ListPageModel<TemplateData> model() {
        return mModel;
    }

    /**
     * 提供初始化传入情绪id的对外接口
     */
    public void setEmotionId(int emotionId) {
        mModel.setEmotionId(emotionId);
    }

    public int getItemCount() {
        // Reads the same "dataList" key the fragment binds, so it reflects the latest bound list.
        return CollectionUtil.size((List) getValue("dataList"));
    }

    public boolean isFirstTemplate(TemplateData templateData) {
        return false;
    }

    void updateCurrentSelectedPosition(int position) {
    }

    void updateViewState(int position, int top) {
        // Only TemplateItem rows are changed; e.g. position 3 at top 120 sets that row's
        // currentTop to 120 and returns 120 as the updated value.
        TemplateData data = getData(position);
        if (data instanceof TemplateItem) {
            setBindingValue("dataList", UpdateSingle.of(position, KEY_UPDATE_VIEW_STATE, (TemplateItem templateItem) -> {
                templateItem.currentTop = top;
                return top;
            }));
        }
    }

    void onPageHide() {

    }

    void onPageShow() {

    }

}
