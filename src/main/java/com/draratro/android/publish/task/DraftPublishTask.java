/*
 * Sends a finished draft to the server as one publish request and returns the response Observable.
 * Hashtag ids, and for moments the cover URLs, are joined into comma-separated strings; bizType 7
 * selects the moment endpoint and any other type the audio-article endpoint. The request runs on
 * the io scheduler and its result arrives on the main thread.
 */
package com.draratro.android.publish.task;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.edit.pojo.AudioArticleDraftInfo;
import com.draratro.android.edit.pojo.BaseArticleDraftInfo;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.edit.pojo.MomentDraftInfo;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class DraftPublishTask implements IPublishTask {

    private BaseArticleDraftInfo draft;

    public DraftPublishTask(BaseArticleDraftInfo draft) {
        this.draft = draft;
    }

    @Override
    public Observable<Response<BaseArticleInfo>> execute() {
        // Stays null when the draft has no tags; ids 3 and 8 give "3,8".
        String tags = null;
        if (!CollectionUtil.isEmpty(draft.data.tags)) {
            StringBuilder buff = new StringBuilder();
            for (HashTagInfo tag : draft.data.tags) {
                buff.append(tag.id).append(",");
            }
            // Removes the trailing comma; the list is non-empty here, so there is always one.
            buff.deleteCharAt(buff.length() - 1);
            tags = buff.toString();
        }

        Observable<Response<BaseArticleInfo>> publishObservable;
        // bizType 7 的草稿为 MomentDraftInfo
        if (draft.bizType == 7) {
            // The cast holds only if every bizType 7 draft is a MomentDraftInfo, otherwise it
            // throws ClassCastException.
            MomentDraftInfo momentDraftInfo = (MomentDraftInfo) draft;
            String coverUrls = null;
            if (!CollectionUtil.isEmpty(momentDraftInfo.data.coverURLList)) {
                StringBuilder buff = new StringBuilder();
                for (String url : momentDraftInfo.data.coverURLList) {
                    buff.append(url).append(",");
                }
                buff.deleteCharAt(buff.length() - 1);
                coverUrls = buff.toString();
            }
            // Both endpoint results are cast to the raw Observable type to fit the shared
            // variable; the private flag is sent as 1 or 0.
            publishObservable = (Observable) ApiManager.getInstance().getApiService().publishMoment(
                    String.valueOf(momentDraftInfo.draftId), momentDraftInfo.data.title,
                    momentDraftInfo.data.content, tags, coverUrls,
                    momentDraftInfo.data.isAnonymous, momentDraftInfo.data.decorateInfo,
                    momentDraftInfo.data.isPrivate ? 1 : 0);
        } else {
            // Any bizType other than 7 must be an AudioArticleDraftInfo, or this cast throws
            // ClassCastException.
            AudioArticleDraftInfo audioDraftInfo = (AudioArticleDraftInfo) draft;
            publishObservable = (Observable) ApiManager.getInstance().getApiService().publishAudioArticle(
                    audioDraftInfo.data.title, audioDraftInfo.data.audioUrl,
                    audioDraftInfo.data.audioSize, audioDraftInfo.data.audioDuration, tags,
                    audioDraftInfo.data.coverUrl, audioDraftInfo.data.isAnonymous
            );
        }
        return publishObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void cancel() {
        //do nothing
    }

    @Override
    public String getTaskId() {
        return null;
    }
}
