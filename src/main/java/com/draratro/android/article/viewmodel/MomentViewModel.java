/*
 * Reuses all of ArticleViewModel's audio and sentence behaviour, replacing only the like request
 * with MomentRepository.likeMoment, keyed by mArticleId rather than mArticle.id.
 */
package com.draratro.android.article.viewmodel;

import android.app.Application;

import com.draratro.android.edit.tag.MomentRepository;
import com.draratro.android.http.Response;

import io.reactivex.Observable;

public class MomentViewModel extends ArticleViewModel {

    private MomentRepository mMomentModel = new MomentRepository();


    public MomentViewModel(Application application) {
        super(application);
    }

    @Override
    protected Observable<Response> likeObservable(boolean isLike) {
        return mMomentModel.likeMoment(mArticleId, isLike);
    }
}
