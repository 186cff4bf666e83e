package com.draratro.android.edit.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;

import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.draft.DraftManager;
import com.draratro.android.edit.listener.ArticlePublishListenerAdapter;
import com.draratro.android.edit.listener.OnArticlePublishListener;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.AudioArticleDraftInfo;
import com.melbelio.easylib.base.vm.BaseViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 音频文章草稿: title, anonymous flag and tags of the recorded audio; publishing hands the draft
 * to ArticlePublishManager (convert, upload, publishAudioArticle).
 */
public class AudioArticleViewModel extends BaseViewModel {

    /**
     * event, 开始发布
     */
    public static final String VME_PUBLISH_START = "vme_publish_start";

    private AudioArticleDraftInfo mDraftInfo;

    private boolean mSupportAnonymous;

    private OnArticlePublishListener mPublishListener = new ArticlePublishListenerAdapter() {
        @Override
        public void onStart(ArticlePublishInfo info) {
            super.onStart(info);
            fireEvent(VME_PUBLISH_START, info);
        }
    };

    public AudioArticleViewModel(@NonNull Application application) {
        super(application);
        // 上次未发布的音频草稿
        mDraftInfo = DraftManager.getInstance().getLastAudioArticleDraft();
        if (mDraftInfo == null) {
            mDraftInfo = new AudioArticleDraftInfo(ArticlePublishManager.getInstance().generateId());
        }
        if (mDraftInfo.data == null) {
            mDraftInfo.data = new AudioArticleDraftInfo.Data();
        }
    }

    /**
     * The recorded file: a new audio replaces the one of the draft.
     */
    public void setAudio(String audioPath, long audioSize, long audioDuration) {
        mDraftInfo.data.audioPath = audioPath;
        mDraftInfo.data.audioSize = audioSize;
        mDraftInfo.data.audioDuration = audioDuration;
        mDraftInfo.data.audioUrl = null;
        saveDraft();
    }

    public void setSupportAnonymous(boolean supportAnonymous) {
        mSupportAnonymous = supportAnonymous;
    }

    public boolean isSupportAnonymous() {
        return mSupportAnonymous;
    }

    public AudioArticleDraftInfo.Data getAudioArticleDraftInfoData() {
        return mDraftInfo.data;
    }

    public AudioArticleDraftInfo getAudioArticleDraftInfo() {
        return mDraftInfo;
    }

    public String getTitle() {
        return mDraftInfo.data.title;
    }

    public void updateTitle(String title) {
        mDraftInfo.data.title = title;
        saveDraft();
    }

    public void updateAnonymous(int isAnonymous) {
        mDraftInfo.data.isAnonymous = isAnonymous;
        saveDraft();
    }

    /**
     * Never null, so the sheet can remove from it.
     */
    public List<HashTagInfo> getSelectedTagList() {
        if (mDraftInfo.data.tags == null) {
            mDraftInfo.data.tags = new ArrayList<>();
        }
        return mDraftInfo.data.tags;
    }

    public void setSelectedTagList(List<HashTagInfo> tags) {
        mDraftInfo.data.tags = tags;
        saveDraft();
    }

    /**
     * 发布: the draft goes into the publish queue; VME_PUBLISH_START follows once it runs.
     */
    public void onPublishClick() {
        saveDraft();
        ArticlePublishManager.getInstance().addListener(mDraftInfo.draftId, mPublishListener);
        ArticlePublishManager.getInstance().publish(mDraftInfo);
    }

    private void saveDraft() {
        DraftManager.getInstance().saveDraft(mDraftInfo);
        DraftManager.getInstance().updateLastEdit(mDraftInfo);
    }

    @Override
    public void onCleared() {
        super.onCleared();
        ArticlePublishManager.getInstance().removeListener(mDraftInfo.draftId, mPublishListener);
    }
}
