/*
 * Keeps one audio-article draft for the publish sheet. The constructor loads the last unpublished
 * audio draft or starts a new one with a fresh id, and each setter writes the change straight back
 * through saveDraft. onPublishClick saves once more and hands the same draft object to the publish
 * manager, so the edits made are what gets published.
 */
package com.draratro.android.edit.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;

import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.draft.DraftManager;
import com.draratro.android.edit.pojo.AudioArticleDraftInfo;
import com.melbelio.easylib.base.vm.BaseViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 音频文章草稿: title, anonymous flag and tags of the recorded audio; publishing hands the draft
 * to ArticlePublishManager (convert, upload, publishAudioArticle).
 */
public class AudioArticleViewModel extends BaseViewModel {

    private AudioArticleDraftInfo mDraftInfo;

    private boolean mSupportAnonymous;

    public AudioArticleViewModel(@NonNull Application application) {
        super(application);
        // 上次未发布的音频草稿
        mDraftInfo = DraftManager.getInstance().getLastAudioArticleDraft();
        // No saved audio draft: a new one takes its id from ArticlePublishManager.generateId.
        if (mDraftInfo == null) {
            mDraftInfo = new AudioArticleDraftInfo(ArticlePublishManager.getInstance().generateId());
        }
        // A loaded draft may lack data; filling it lets every getter and setter here read data
        // without null checks.
        if (mDraftInfo.data == null) {
            mDraftInfo.data = new AudioArticleDraftInfo.Data();
        }
    }

    public boolean isSupportAnonymous() {
        return mSupportAnonymous;
    }

    public AudioArticleDraftInfo.Data getAudioArticleDraftInfoData() {
        return mDraftInfo.data;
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
        // The list is created inside the draft and returned as is, so the sheet's removals change
        // the draft directly; it is stored on the next save.
        if (mDraftInfo.data.tags == null) {
            mDraftInfo.data.tags = new ArrayList<>();
        }
        return mDraftInfo.data.tags;
    }

    public void setSelectedTagList(List<HashTagInfo> tags) {
        // null is accepted; the next getSelectedTagList replaces it with an empty list.
        mDraftInfo.data.tags = tags;
        saveDraft();
    }

    /**
     * 发布: the draft goes into the publish queue.
     */
    public void onPublishClick() {
        // Saving first makes the stored draft match the one handed to the publish queue.
        saveDraft();
        ArticlePublishManager.getInstance().publish(mDraftInfo);
    }

    private void saveDraft() {
        // Runs on each edit, so every title, flag or tag change writes the whole draft and marks
        // it as last edited.
        DraftManager.getInstance().saveDraft(mDraftInfo);
        DraftManager.getInstance().updateLastEdit(mDraftInfo);
    }
}
