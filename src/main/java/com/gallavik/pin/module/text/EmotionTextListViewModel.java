/*
 * Backs the paged list of one emotion-text tab. The fragment sets the category id, then either
 * seeds a preloaded page through initListData or refreshes, and the lazily built
 * EmotionTextListPageModel does the work. While its owner is alive, it listens on the default
 * EventBus for TextHolder events and pushes an edit-id update for each loaded item into the
 * "dataList" binding.
 */
package com.gallavik.pin.module.text;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.draratro.android.http.ListData;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.module.edit.poster.EditIdUpdate;
import com.gallavik.pin.module.edit.poster.TextHolder;
import com.gallavik.pin.module.text.pojo.EmotionText;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EmotionTextListViewModel extends ListPageViewModel<EmotionText> {
    private int mEmotionTextCategoryId;

    private EmotionTextListPageModel mModel;

    public EmotionTextListViewModel(Application application) {
        super(application);
    }

    /**
     * Created on first use with the id set at that moment; a later setEmotionTextCategoryId does
     * not reach a model that already exists.
     */
    @Override
    protected ListPageModel<EmotionText> model() {
        if (mModel == null) {
            mModel = new EmotionTextListPageModel(mEmotionTextCategoryId);
        }
        return mModel;
    }

    public void setEmotionTextCategoryId(int mEmotionTextCategoryId) {
        this.mEmotionTextCategoryId = mEmotionTextCategoryId;
    }

    /**
     * model() is called to create mModel, which the next line reads directly.
     */
    public void initListData(ListData<EmotionText> listData) {
        this.model();
        this.mModel.checkHasMore(listData);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditIdUpdate(TextHolder textHolder) {
        List<EmotionText> emotionTextList = getDataList();
        // One update per index: three loaded items give updates for positions 0, 1 and 2.
        for (int i = 0; i < emotionTextList.size(); ++i) {
            setBindingValue("dataList", EditIdUpdate.createEditIdUpdate(i, emotionTextList.get(i)));
        }
    }
}
