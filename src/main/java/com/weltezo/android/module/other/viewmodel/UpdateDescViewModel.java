/*
 * Profile description update: plugs the updateUserDesc API call into the shared save flow of
 * UpdateUserTextViewModel, which validates, subscribes and reports the request status. The two
 * overrides below only call the base, so validation is the non-empty check and VIEW_EVENT_SAVE is
 * the one handler.
 */
package com.weltezo.android.module.other.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;

import com.weltezo.android.polo.event.UpdateUserInfoEvent;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.gallavik.pin.R;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

/**
 * 修改用户简介的逻辑放在这里
 */
public class UpdateDescViewModel extends UpdateUserTextViewModel {

    public static final String VIEW_EVENT_INPUT_CHANGED = "view_event_input_changed";

    public UpdateDescViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void registerViewEventHandlers() {
        super.registerViewEventHandlers();
    }

    @Override
    protected boolean checkInputValid(String input) {
        return super.checkInputValid(input);
    }

    /**
     * These toasts are side effects only; after doOnError the error still reaches the base
     * subscriber, which also sends "vm_request_failure".
     */
    @Override
    public Observable<Response> createUpdateUserInfoObservable(String input) {
        // The Response consumer posts UpdateUserInfoEvent and a success toast on isOK, and a
        // failure toast otherwise. The Throwable consumer shows a failure toast.
        return ApiManager.getInstance()
                .getApiService()
                .updateUserDesc(input)
                .doOnNext((Consumer<Response>) response -> {
                    if (response.isOK()) {
                        EventBus.getDefault().post(new UpdateUserInfoEvent());
                        fireEvent("vm_event_toast", getString(R.string.update_desc_success));
                    } else {
                        fireEvent("vm_event_toast", getString(R.string.update_desc_failure));
                    }
                })
                .doOnError((Consumer<Throwable>) throwable -> fireEvent("vm_event_toast", getString(R.string.update_desc_failure)));
    }
}
