/*
 * Shared save flow for single-text user edits: the constructor registers a VIEW_EVENT_SAVE handler
 * that reads KEY_INPUT, validates it, announces "vm_request_start" and subscribes to the
 * subclass's request. Subclasses supply the request through createUpdateUserInfoObservable and may
 * tighten checkInputValid. The outcome comes back as a "vm_request_success" or
 * "vm_request_failure" status on "vm_event_request".
 */
package com.weltezo.android.module.other.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public abstract class UpdateUserTextViewModel extends BaseViewModel {
    public static final String KEY_INPUT = "key_input";
    public static final String KEY_MAX_COUNT = "key_max_count";

    public static final String VIEW_EVENT_SAVE = "view_event_save";

    public UpdateUserTextViewModel(@NonNull Application application) {
        super(application);
        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initialisers.
        registerViewEventHandlers();
    }

    protected void registerViewEventHandlers() {
        bindViewEventHandler(VIEW_EVENT_SAVE,
                (model, source) -> updateUserInfo());
    }

    @SuppressLint({"CheckResult", "AutoDispose"})
    public void updateUserInfo() {
        // KEY_INPUT must hold a non-null string; trimming turns "  " into empty, which
        // checkInputValid rejects with no event sent.
        String input = ((String) getBindingValue(KEY_INPUT)).trim();
        if (!checkInputValid(input)) {
            return;
        }
        // Subclass callbacks such as toasts are part of the created stream; this subscriber only
        // turns the outcome into a status, with every error, from the request or the transformer,
        // becoming failure.
        fireEvent("vm_event_request", "vm_request_start");

        // do update
        createUpdateUserInfoObservable(input)
                .compose(RxSchedulers.responseTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Response>) response -> fireEvent("vm_event_request",
                        "vm_request_success"),
                        (Consumer<Throwable>) throwable -> fireEvent("vm_event_request",
                                "vm_request_failure"));
    }

    protected boolean checkInputValid(String input) {
        return !TextUtils.isEmpty(input);
    }

    public abstract Observable<Response> createUpdateUserInfoObservable(String input);

    /**
     * Returns the KEY_MAX_COUNT binding, or 0 when it was never set; e.g. a bound 20 returns 20.
     */
    public int getMaxCount() {
        Integer maxNicknameCount = (Integer) getBindingValue(KEY_MAX_COUNT);
        if (null == maxNicknameCount) {
            return 0;
        }
        return maxNicknameCount;
    }

}
