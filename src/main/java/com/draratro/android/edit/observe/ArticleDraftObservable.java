/*
 * Bridges draft updates into an RxJava stream: each subscription wraps its observer in a
 * main-thread disposable, and emit forwards a draft to that wrapper until it is disposed.
 */
package com.draratro.android.edit.observe;

import com.jakewharton.rxbinding2.InitialValueObservable;
import com.draratro.android.edit.pojo.BaseArticleDraftInfo;

import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;

public class ArticleDraftObservable extends InitialValueObservable<BaseArticleDraftInfo> {
    /**
     * Replaced on every subscription, so only the most recent subscriber receives emit calls;
     * while it is still null, emit does nothing.
     */
    private DraftObserver currentObserver;

    @Override
    protected BaseArticleDraftInfo getInitialValue() {
        return getInitialDraft();
    }

    @Override
    protected void subscribeListener(Observer<? super BaseArticleDraftInfo> observer) {
        currentObserver = new DraftObserver(observer);
        observer.onSubscribe(currentObserver);
    }

    public void emit(BaseArticleDraftInfo info) {
        if (currentObserver != null) {
            currentObserver.dispatch(info);
        }
    }

    /**
     * Supplies the value handed out on subscription; here it is always null.
     */
    protected BaseArticleDraftInfo getInitialDraft() {
        return null;
    }

    static final class DraftObserver extends MainThreadDisposable {
        private final Observer<? super BaseArticleDraftInfo> downstream;

        DraftObserver(Observer<? super BaseArticleDraftInfo> observer) {
            downstream = observer;
        }

        public void dispatch(BaseArticleDraftInfo info_) {
            if (!isDisposed()) downstream.onNext(info_);
        }

        @Override
        protected void onDispose() {
        }
    }
}
