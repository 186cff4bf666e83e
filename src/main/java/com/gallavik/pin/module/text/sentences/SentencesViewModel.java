/*
 * Fetches suggested sentences for a piece of text from the API service and publishes them under
 * DATA_LIST, with LOADING true while a request runs. Each call to loadSentences cancels any
 * request still pending, so only the latest text can fill the list. Both handlers dispose the
 * request when it finishes and clear mDisposable, so later calls can tell a finished request from
 * one still running.
 */
package com.gallavik.pin.module.text.sentences;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.module.edit.poster.pojo.Sentence;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

public class SentencesViewModel extends BaseViewModel {

    /**
     * Keys shared with SentencesFragment's bindings; ITEM_BG_COLOR is only used as a per-item
     * binding key.
     */
    static final String DATA_LIST = "data_list";
    static final String LOADING = "loading";
    static final String ITEM_BG_COLOR = "item_bg_color";

    /**
     * Text of the last request started, compared against new text to skip repeats.
     */
    private String mCurrentText = "";

    /**
     * Null before the first request and after a request ends; otherwise the current or
     * just-cancelled request.
     */
    private Disposable mDisposable;

    public SentencesViewModel(@NonNull Application application) {
        super(application);
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    void loadSentences(String text) {
        // Cancelling first keeps a slower, older response from replacing the list built for newer
        // text.
        if (null != mDisposable && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }

        if (null == text) {
            text = "";
        }

        // Repeats are skipped case-insensitively, e.g. "Hi" after "hi", once their request has
        // finished. Empty text is never skipped.
        if (mCurrentText.equalsIgnoreCase(text) && !TextUtils.isEmpty(text) && mDisposable == null) {
            return;
        }

        mCurrentText = text;

        // 清空当前列表
        setValue(DATA_LIST, Collections.<Sentence>emptyList());

        // The list is emptied and LOADING set before the request, so the fragment shows the
        // loading view over an empty list.
        setValue(LOADING, true);

        final SentencesViewModel model = this;

        // The request runs on the io scheduler and delivers on the main thread, so setValue is
        // called on the UI thread.
        mDisposable = ApiManager.getInstance().getApiService().getSimilarSentenceList(text)
                .compose(RxSchedulers.transformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Sentence>>() {
                    @Override
                    public void accept(List<Sentence> list) throws Exception {
                        model.setValue(DATA_LIST, list);
                        model.setValue(LOADING, false);
                        // Clearing mDisposable marks the request as finished, which lets the
                        // repeat check skip the same text next time.
                        model.mDisposable.dispose();
                        model.mDisposable = null;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // On error only LOADING is reset; the list stays empty from before the
                        // request.
                        model.setValue(LOADING, false);
                        model.mDisposable.dispose();
                        model.mDisposable = null;
                    }
                });
    }

}
