/*
 * Loads the list of template emotion categories and publishes it under KEY_EMOTION_LIST. When any
 * recently used templates exist, a "recent" category with id -1 is inserted first. That id is the
 * one the list fragment and its view model treat as the local recent list.
 */
package com.gallavik.pin.module.edit.poster.template;

import android.app.Application;

import androidx.annotation.NonNull;

import com.au.utils.collection.CollectionUtil;
import com.gallavik.pin.lib.base.SimplePageViewModel;
import com.gallavik.pin.module.edit.poster.manager.TemplateManager;
import com.gallavik.pin.module.edit.poster.pojo.Emotion;
import com.gallavik.pin.module.edit.poster.pojo.Template;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.List;

public class TemplateCategoryViewModel extends SimplePageViewModel<List<Emotion>> {

    static final String KEY_EMOTION_LIST = "emotion_list";

    private EmotionRepository mTemplateCategoryListModel;

    /**
     * Changed only when recent templates are found, so it keeps its previous value (initially 0)
     * if a later load finds none.
     */
    private int mRecentUsedTemplateListCount = 0;

    public TemplateCategoryViewModel(Application application) {
        super(application);
        mTemplateCategoryListModel = new EmotionRepository();
    }

    @NonNull
    @Override
    protected Observable<List<Emotion>> loadDataImpl() {
        return mTemplateCategoryListModel.fetchTemplateEmotions()
                .doOnNext(new Consumer<List<Emotion>>() {
                    @Override
                    public void accept(List<Emotion> emotions) throws Exception {
                        // Runs for each emitted list before subscribers see it. The publish
                        // happens here, inside the stream, not in a subscriber.
                        List<Template> recentUsedTemplateList = TemplateManager.getInstance().loadRecentTemplates();
                        if (!CollectionUtil.isEmpty(recentUsedTemplateList)) {
                            mRecentUsedTemplateListCount = recentUsedTemplateList.size();
                            Emotion recentEmotion = new Emotion();
                            recentEmotion.id = -1;
                            recentEmotion.name = "最近";
                            // Inserts into the fetched list itself at index 0, so every category
                            // after it shifts by one position.
                            emotions.add(0, recentEmotion);
                        }
                        setBindingValue(KEY_EMOTION_LIST, emotions);
                    }
                });
    }

    int getRecentUsedTemplateListCount() {
        return mRecentUsedTemplateListCount;
    }

}
