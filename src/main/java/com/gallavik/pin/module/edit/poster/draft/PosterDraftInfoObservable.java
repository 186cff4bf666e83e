/*
 * Bridges draft-info updates into RxJava. Subscribing wraps the observer in a DraftInfoDisposable
 * kept in emitter, and publishDraftInfo pushes each value through it until it is disposed. Only
 * the latest subscriber is held. The initial value comes from getDraftInfo, which returns null
 * unless a subclass overrides it.
 */
package com.gallavik.pin.module.edit.poster.draft;

import com.jakewharton.rxbinding2.InitialValueObservable;
import com.gallavik.pin.module.edit.poster.PosterDraftInfo;

import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;

public class PosterDraftInfoObservable extends InitialValueObservable<PosterDraftInfo> {

    private DraftInfoDisposable emitter;
    @Override
    protected PosterDraftInfo getInitialValue() {
        return getDraftInfo();
    }

    @Override
    protected void subscribeListener(Observer<? super PosterDraftInfo> observer) {
        emitter = new DraftInfoDisposable(observer);
        observer.onSubscribe(emitter);
    }

    public void publishDraftInfo(PosterDraftInfo info) {
        // Before any subscription emitter is null, so published values are dropped.
        if (emitter != null) {
            emitter.emitDraftInfo(info);
        }
    }

    protected PosterDraftInfo getDraftInfo() {
        return null;
    }

    static final class DraftInfoDisposable extends MainThreadDisposable {

        private final Observer<? super PosterDraftInfo> observer;

        DraftInfoDisposable(final Observer<? super PosterDraftInfo> observer) {
            this.observer = observer;
        }

        public void emitDraftInfo(final PosterDraftInfo draftInfo) {
            if (!isDisposed()) {
                observer.onNext(draftInfo);
            }
        }

        @Override
        protected void onDispose() {
        }

    }
}
