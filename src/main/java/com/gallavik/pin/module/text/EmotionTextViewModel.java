/*
 * Loads the emotion-text tab bar and the texts for position 0 in one request, and keeps tab
 * selection in step with clicks. The category list is bound both to the tab list and to the pager.
 * The texts for position 0 are cached in a SparseArray after dropping unknown ones, and
 * getEmotionTextList serves them from there. A tab click flips the selected flags of the old and
 * new tabs and fires VM_EVENT_SWITCH_CATEGORY with the chosen category.
 */
package com.gallavik.pin.module.text;

import android.app.Application;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.lib.base.SimplePageViewModel;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;
import com.gallavik.pin.module.text.pojo.EmotionText;
import com.gallavik.pin.module.text.pojo.EmotionTextCategory;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

/**
 * tab 滑动页面
 */
public class EmotionTextViewModel extends SimplePageViewModel<EmotionTextCategory> {

    static final String VIEW_EVENT_CLICK_CATEGORY = "view_event_click_category";
    static final String VM_EVENT_SWITCH_CATEGORY = "vm_event_switch_category";
    static final String KEY_EMOTION_TEXT_TAB_LIST = "key_emotion_text_tab_list";
    static final String KEY_EMOTION_TEXT_VIEW_PAGER = "key_emotion_text_view_pager";
    static final String KEY_EMOTION_TEXT_CATEGORY_SELECTED = "key_emotion_text_category_selected";

    /**
     * Preloaded pages keyed by tab position. Only position 0 is ever filled, by
     * loadEmotionTextTab, so other positions return null from getEmotionTextList.
     */
    SparseArray<ListData<EmotionText>> mEmotionTextListSparseArray = new SparseArray<>();
    /**
     * Position treated as the selected tab; it starts at 0 and is updated by the load and by
     * clicks.
     */
    private int mLastSelectPos;

    public EmotionTextViewModel(@NonNull Application application) {
        super(application);
        registerViewEventHandlers();
    }

    private void registerViewEventHandlers() {
        this.bindListItemViewEventHandler(VIEW_EVENT_CLICK_CATEGORY, new ListItemViewEventHandler() {
            @Override
            public void onListItemViewEvent(String evid, int pos, Object data, Object extra, Object view) {
                handleCategoryClick(evid, pos, (EmotionTextCategory.Category) data, extra, view);
            }

            public void handleCategoryClick(String evid, int pos, EmotionTextCategory.Category category, Object extra, Object view) {
                // Clicking the current tab again does nothing, so no duplicate switch event is
                // fired.
                if (mLastSelectPos == pos)
                    return;

                // Deselecting uses the old mLastSelectPos, so it must run before that field is
                // overwritten. With tab 0 selected, clicking tab 2 clears 0, sets 2, fires the
                // event and then stores 2.
                setBindingValue(KEY_EMOTION_TEXT_TAB_LIST, UpdateSingle.of(mLastSelectPos, KEY_EMOTION_TEXT_CATEGORY_SELECTED, (EmotionTextCategory.Category c) -> {
                    c.selected = false;
                    return false;
                }));

                setBindingValue(KEY_EMOTION_TEXT_TAB_LIST, UpdateSingle.of(pos, KEY_EMOTION_TEXT_CATEGORY_SELECTED, (EmotionTextCategory.Category c) -> {
                    c.selected = true;
                    return true;
                }));
                fireEvent(VM_EVENT_SWITCH_CATEGORY, category);
                mLastSelectPos = pos;
            }
        });

    }

    /**
     * 加载列表数据
     */
    @NonNull
    @Override
    protected Observable<EmotionTextCategory> loadDataImpl() {
        return loadEmotionTextTab();
    }

    /**
     * 加载文案 Tab 列表及第一个 Tab 的文案
     */
    Observable<EmotionTextCategory> loadEmotionTextTab() {
        // The request runs on the IO scheduler and results arrive on the main thread, so doOnNext
        // below can set binding values directly.
        return ApiManager.getInstance().getApiService()
                .getCategoryEmotionText(1, 10, 0)
                .compose(RxSchedulers.applySchedulers())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<EmotionTextCategory>() {
                    @Override
                    public void accept(EmotionTextCategory emotionTextCategory) throws Exception {
                        // A null body or an empty category list shows the empty state, and nothing
                        // else is bound.
                        if (emotionTextCategory == null || CollectionUtil.isEmpty(emotionTextCategory.emotionTextCategoryList)) {
                            setBindingValue("key_ui_state", "empty");
                            return;
                        }

                        // 选中 id 为 0 的 Tab
                        for (int i = 0, size = emotionTextCategory.emotionTextCategoryList.size(); i < size; ++i) {
                            EmotionTextCategory.Category category = emotionTextCategory.emotionTextCategoryList.get(i);
                            // If no category has id 0, none is marked selected and mLastSelectPos
                            // keeps its previous value.
                            if (category != null && category.id == 0) {
                                category.selected = true;
                                mLastSelectPos = i;
                                break;
                            }
                        }

                        // The same list instance backs the tab bar and the pager, so their
                        // positions line up.
                        setBindingValue(KEY_EMOTION_TEXT_TAB_LIST, emotionTextCategory.emotionTextCategoryList);

                        // set pager
                        setBindingValue(KEY_EMOTION_TEXT_VIEW_PAGER, emotionTextCategory.emotionTextCategoryList);

                        // 第一个 Tab 的文案随返回体一起下发
                        if (emotionTextCategory.emotionTextList != null && !CollectionUtil.isEmpty(emotionTextCategory.emotionTextList.list)) {
                            // Texts whose id EmotionTextManager cannot resolve are dropped before
                            // caching, so the list for position 0 may be shorter than the one
                            // received.
                            CollectionUtil.removeIf(emotionTextCategory.emotionTextList.list,
                                    emotionText -> EmotionTextManager.getInstance().getEmotionText(emotionText.id) == null);
                            mEmotionTextListSparseArray.put(0, emotionTextCategory.emotionTextList);
                        }
                    }
                });
    }

    ListData<EmotionText> getEmotionTextList(int position) {
        return mEmotionTextListSparseArray.get(position);
    }
}
