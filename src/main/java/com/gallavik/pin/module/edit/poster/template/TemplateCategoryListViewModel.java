/*
 * Holds one category's template list as CategoryTemplate items under the "dataList" binding key.
 * It converts each page the list model delivers and drops templates that cannot be shown. It
 * tracks one selected position and marks items as downloading through single-item updates.
 * Download outcomes are reported to the fragment as named events. After the first refresh it also
 * listens on EventBus for TextHolder posts and then refreshes every item.
 */
package com.gallavik.pin.module.edit.poster.template;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.utils.collection.CollectionUtil;
import com.evroza.android.poster.model.PosterData;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.GsonListStore;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.module.edit.poster.EditIdUpdate;
import com.gallavik.pin.module.edit.poster.TextHolder;
import com.gallavik.pin.module.edit.poster.element.AbsResourceDownload;
import com.gallavik.pin.module.edit.poster.element.TemplateDownload;
import com.gallavik.pin.module.edit.poster.manager.TemplateManager;
import com.gallavik.pin.module.edit.poster.pojo.Emotion;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.home.templatelist.EmotionTemplateListModel;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;
import com.gallavik.pin.module.text.pojo.EmotionText;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TemplateCategoryListViewModel extends ListPageViewModel<Template> {

    static final String VM_EVENT_HAS_NO_MORE_DATA = "vm_event_has_no_more_data";

    static final String VM_EVENT_DOWNLOAD_TEMPLATE_SUCCESS = "vm_event_download_template_success";
    static final String VM_EVENT_DOWNLOAD_TEMPLATE_FAILURE = "vm_event_download_template_failure";
    static final String VM_EVENT_DOWNLOAD_TEMPLATE_PROGRESS = "vm_event_download_template_progress";

    static final String KEY_SELECT_STATE = "key_select_state";
    static final String KEY_DOWNLOAD_STATE = "key_download_state";
    static final String KEY_UPDATE_EDIT_ID = "key_update_edit_id";

    private EmotionTemplateListModel mTemplateListModel;

    private Emotion mEmotion;
    /**
     * Position of the selected item in "dataList", or -1 for none. It is reset whenever the whole
     * list is replaced, because old positions no longer apply.
     */
    private int mPreSelectedPosition;

    public TemplateCategoryListViewModel(Application application) {
        super(application);
        mTemplateListModel = new EmotionTemplateListModel("templateEditor");
        this.mPreSelectedPosition = -1;
    }

    @Override
    protected ListPageModel<Template> model() {
        return mTemplateListModel;
    }

    @Override
    protected void onRefreshList(List<Template> list) {
        setBindingValue("dataList", convertTemplateList(list));
        mPreSelectedPosition = -1;
        // Every refresh lands here; the view model subscribes once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onLoadMoreList(List<Template> list) {
        // Load-more results are wrapped in ListUpdate so the binding gets them as an incremental
        // change, not as a new list.
        setBindingValue("dataList", ListUpdate.of(convertTemplateList(list)));
    }

    /**
     * Skips null templates and those with empty meta. An emotion-text template is dropped when the
     * first emotion id in its sprites is -1 or that emotion's text cannot be found. If its meta
     * parses to no sprites, it is kept without firstEmotionText. The result is never null: null or
     * empty input gives an empty list.
     */
    private List<CategoryTemplate> convertTemplateList(List<Template> templateList) {
        List<CategoryTemplate> list = new ArrayList<>();

        if (CollectionUtil.isEmpty(templateList)) {
            return list;
        }

        for (Template template : templateList) {
            if (template != null && !TextUtils.isEmpty(template.meta)) {
                CategoryTemplate categoryTemplate = new CategoryTemplate(template);
                if (template.isEmotionText()) {
                    PosterData posterData = GsonListStore.gson.fromJson(template.meta, PosterData.class);
                    if (posterData != null && !CollectionUtil.isEmpty(posterData.sprites)) {
                        int firstEmotionId = EmotionTextManager.findFirstEmotionId(posterData.sprites);
                        if (firstEmotionId == -1) {
                            continue;
                        }
                        // cache first emotion image text
                        EmotionText emotionText = EmotionTextManager.getInstance().getEmotionText(firstEmotionId);
                        if (emotionText == null) {
                            continue;
                        }
                        categoryTemplate.firstEmotionText = emotionText;
                    }
                }
                list.add(categoryTemplate);
            }
        }
        return list;
    }

    void setEmotion(Emotion emotion) {
        mEmotion = emotion;
        // The emotion id doubles as the model's page index, so the recent category passes -1.
        mTemplateListModel.setPageIndex(emotion.id);
    }

    int getCount() {
        List<CategoryTemplate> list = getBindingValue("dataList");
        return list != null ? list.size() : 0;
    }

    private void updateDownloadState(Template template, final boolean downloading) {
        List<CategoryTemplate> list = getValue("dataList");
        if (list == null) {
            return;
        }
        // The item's index comes from indexOf, and only that item's download flag is changed under
        // KEY_DOWNLOAD_STATE.
        setBindingValue("dataList", UpdateSingle.of(list.indexOf(template), KEY_DOWNLOAD_STATE, (CategoryTemplate t) -> {
            t.isDownloading = downloading;
            return t;
        }));
    }

    private void updateSelectState(int position, final boolean isSelected) {
        List<CategoryTemplate> value = getValue("dataList");
        if (value == null) {
            return;
        }
        setBindingValue("dataList", UpdateSingle.of(position, KEY_SELECT_STATE, (CategoryTemplate t) -> {
            t.isSelected = isSelected;
            return t;
        }));
    }

    /**
     * Marks the item as downloading right after start. Failure and success both clear the flag and
     * fire their events. Progress fires a percent without touching the list.
     */
    void downloadTemplate(CategoryTemplate template) {
        TemplateDownload templateDownload = new TemplateDownload(template);
        templateDownload.setListener(new AbsResourceDownload.IDownloadListener<Template>() {
            @Override
            public void onDownloadFailed(Template data, Throwable t) {
                AppLogger.error("------download template error: " + Log.getStackTraceString(t));
                fireEvent(VM_EVENT_DOWNLOAD_TEMPLATE_FAILURE);
                updateDownloadState(template, false);
            }

            @Override
            public void onDownloadSuccess(Template data) {
                fireEvent(VM_EVENT_DOWNLOAD_TEMPLATE_SUCCESS, template);
                updateDownloadState(template, false);
            }

            @Override
            public void onProgress(Template data, float percent) {
                fireEvent(VM_EVENT_DOWNLOAD_TEMPLATE_PROGRESS, percent);
            }
        });
        templateDownload.start();
        updateDownloadState(template, true);
    }

    /**
     * For example, selecting 5 while 2 is selected sends two updates: item 2 deselected, then item
     * 5 selected.
     */
    void updateSelectedItem(int position) {
        clearSelectedItem();
        updateSelectState(position, true);
        mPreSelectedPosition = position;
    }

    int getCurrentSelectedItemPosition() {
        return mPreSelectedPosition;
    }

    /**
     * Returns 0 when nothing is selected; otherwise reads the template id at the stored position.
     */
    int getCurrentSelectedItemId() {
        if (mPreSelectedPosition == -1) {
            return 0;
        }
        List<CategoryTemplate> templateList = getBindingValue("dataList");
        return templateList.get(mPreSelectedPosition).templateId;
    }

    /**
     * The stored position is left as is. Only updateSelectedItem or a list replacement changes it.
     */
    void clearSelectedItem() {
        if (mPreSelectedPosition != -1) {
            updateSelectState(mPreSelectedPosition, false);
        }
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    void getRecentUsedTemplateList() {
        // Reads and converts the recent templates on the io scheduler, then publishes on the main
        // thread. The state is set to no-more-data, which makes the fragment show content and
        // prevents paging. Any error switches the page to its error state.
        Observable
                .create(new ObservableOnSubscribe<List<CategoryTemplate>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<CategoryTemplate>> emitter) throws Exception {
                        List<Template> recentUsedTemplateList = TemplateManager.getInstance().loadRecentTemplates();
                        List<CategoryTemplate> categoryTemplateList = convertTemplateList(recentUsedTemplateList);
                        emitter.onNext(categoryTemplateList);
                        emitter.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<CategoryTemplate>>() {
                    @Override
                    public void accept(List<CategoryTemplate> categoryTemplateList) throws Exception {
                        setBindingValue("dataList", categoryTemplateList);
                        mPreSelectedPosition = -1;
                        setLoadingState(State.STATE_NO_MORE_DATA);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        setLoadingState(State.STATE_ERROR);
                    }
                });
    }

    @Override
    protected void onDataListLoaded(List<Template> list) {
        super.onDataListLoaded(list);
        // Fires only when the model reports no further pages after this load.
        if (!model().isHasMore()) {
            fireEvent(VM_EVENT_HAS_NO_MORE_DATA);
        }
    }

    /**
     * Runs on the main thread. For each index it pushes an EditIdUpdate built from the item at
     * that index, so every visible item gets refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditIdUpdate(TextHolder holder) {
        List<CategoryTemplate> dataList = getValue("dataList");
        for (int i = 0; i < dataList.size(); i++) {
            setBindingValue("dataList", EditIdUpdate.createEditIdUpdate(i, dataList.get(i)));
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        EventBus.getDefault().unregister(this);
    }
}
