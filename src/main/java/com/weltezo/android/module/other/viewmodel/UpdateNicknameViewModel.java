/*
 * Nickname update: the typed nickname is encrypted with SecurityGuardHelper and sent through
 * updateNickName, plugged into the save flow of UpdateUserTextViewModel. On an OK response it
 * posts UpdateUserInfoEvent and a success toast; otherwise it toasts the server message, or a
 * default failure text when that message is empty. Errors get no toast here and pass on to the
 * base subscriber, which reports "vm_request_failure".
 */
package com.weltezo.android.module.other.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.weltezo.android.manager.SecurityGuardHelper;
import com.weltezo.android.polo.event.UpdateUserInfoEvent;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.R;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

public class UpdateNicknameViewModel
        extends UpdateUserTextViewModel {

    public UpdateNicknameViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void registerViewEventHandlers() {
        super.registerViewEventHandlers();
    }

    @Override
    public Observable<Response> createUpdateUserInfoObservable(String input) {
        // 对用户昵称进行加密
        String encryptedNickName = SecurityGuardHelper.getInstance().encrypt(input);
        AppLogger.log("original nickName = %s", input);
        AppLogger.log("encrypt nickName = %s", encryptedNickName);

        return ApiManager
                .getInstance()
                .getApiService()
                .updateNickName(encryptedNickName)
                .doOnNext((Consumer<Response>) response -> {
                    if (response.isOK()) {
                        EventBus.getDefault().post(new UpdateUserInfoEvent());
                        fireEvent("vm_event_toast", getString(R.string.update_nickname_success));
                    } else {
                        // The server's message wins; a null or empty one falls back to the local
                        // failure text.
                        String showText = TextUtils.isEmpty(response.message)
                                ? getString(R.string.update_nickname_failure) : response.message;
                        fireEvent("vm_event_toast", showText);
                    }
                });
    }
}
