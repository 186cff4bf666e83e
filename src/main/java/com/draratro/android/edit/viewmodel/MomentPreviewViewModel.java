/*
 * Holds one moment draft for the preview screen and passes it on to publishing. setMomentDraftId
 * loads the draft from DraftManager and registers a publish listener under the same id, which
 * turns the publish manager's start callback into a VME_PUBLISH_START event for the view.
 * updateMomentInfoData and publish read and save that loaded draft, so setMomentDraftId must run
 * first and must find a draft. publish reports how many covers come from the image-link cache and
 * then hands the saved draft to ArticlePublishManager. onCleared unregisters the listener.
 */
package com.draratro.android.edit.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.au.utils.collection.CollectionUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.draft.DraftManager;
import com.draratro.android.edit.listener.ArticlePublishListenerAdapter;
import com.draratro.android.edit.listener.OnArticlePublishListener;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.MomentDraftInfo;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.widget.imagelink.ImageLinkFilter;
import com.melbelio.easylib.base.vm.BaseViewModel;

import java.util.Map;

public class MomentPreviewViewModel extends BaseViewModel {

    /**
     * Event names sent to the view through fireEvent; VME_PUBLISH_START carries the
     * ArticlePublishInfo given to onStart.
     */
    public static final String VME_PUBLISH_START = "vme_publish_start";
    public static final String VME_PUBLISH_ERROR = "vme_publish_error";

    private MomentDraftInfo mMomentDraftInfo;

    /**
     * Boxed so that null means setMomentDraftId never ran and there is no listener to remove.
     */
    private Long mListenerDraftId;

    /**
     * Only onStart is overridden, so every other publish callback keeps the adapter's own
     * behaviour.
     */
    private OnArticlePublishListener onArticlePublishListener = new ArticlePublishListenerAdapter() {
        @Override
        public void onStart(ArticlePublishInfo articlePublishInfo) {
            super.onStart(articlePublishInfo);
            fireEvent(VME_PUBLISH_START, articlePublishInfo);
        }
    };

    private Gson mGson = new Gson();

    public MomentPreviewViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * The draft is loaded and the listener registered under the same id. onCleared removes the
     * listener by that same id, so it is removed even if no draft is found.
     */
    public void setMomentDraftId(long momentDraftId) {
        // The cast assumes that whatever DraftManager stores under this id is a MomentDraftInfo;
        // if nothing is found, the field stays null.
        mMomentDraftInfo = (MomentDraftInfo) DraftManager.getInstance()
                .getDraft(Long.valueOf(momentDraftId));

        mListenerDraftId = Long.valueOf(momentDraftId);
        ArticlePublishManager.getInstance()
                .addListener(mListenerDraftId, onArticlePublishListener);
    }

    public MomentDraftInfo getMomentDraftInfo() {
        return mMomentDraftInfo;
    }

    /**
     * Replaces the whole data block and saves at once, so the stored draft always matches what the
     * preview last applied.
     */
    public void updateMomentInfoData(MomentDraftInfo.Data data) {
        mMomentDraftInfo.data = data;
        DraftManager.getInstance().saveDraft(mMomentDraftInfo);
    }

    public void publish() {
        // 埋点
        if (mMomentDraftInfo.data != null && !CollectionUtil.isEmpty(mMomentDraftInfo.data.coverURLList)) {
            // A cover counts as a keyboard GIF when its path starts with the cache directory's
            // absolute path. For example, 3 covers with 2 under that directory report img_count 3
            // and ime_gif_count 2; null entries are skipped but still count toward img_count.
            String imeGifCachePath = ImageLinkFilter.getImageCacheDir().getAbsolutePath();
            int count = 0;
            for (String cover : mMomentDraftInfo.data.coverURLList) {
                if (cover != null && cover.startsWith(imeGifCachePath)) {
                    count++;
                }
            }

            StatUtil.event("post_edit", "ime_gif_pub")
                    .param("img_count", CollectionUtil.size(mMomentDraftInfo.data.coverURLList))
                    .param("ime_gif_count", count)
                    .report();
        }

        // The draft is saved before it is handed to the publish manager, so the stored copy holds
        // the final state if publishing is interrupted.
        DraftManager.getInstance().saveDraft(mMomentDraftInfo);
        ArticlePublishManager.getInstance().publish(mMomentDraftInfo);
    }

    public Map<String, Object> getDecorateInfo() {
        // Returns null when the preference is empty or missing. Otherwise Gson parses the JSON
        // into a map, and JSON numbers become Double because the value type is Object.
        String spInfo = SpUtils.getString(AppContext.getContext(), "key_decorate");
        Map<String, Object> decorateInfoMap;
        if (TextUtils.isEmpty(spInfo)) {
            decorateInfoMap = null;
        } else {
            // The anonymous TypeToken subclass keeps the generic Map<String, Object> type for
            // Gson.
            decorateInfoMap = mGson.fromJson(spInfo, new TypeToken<Map<String, Object>>() {
            }.getType());
        }
        return decorateInfoMap;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // The listener was registered under this same boxed id, so the same id removes it.
        if (null != mListenerDraftId) {
            ArticlePublishManager.getInstance().removeListener(mListenerDraftId,
                    onArticlePublishListener);
        }
    }
}
