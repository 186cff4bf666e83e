/*
 * Submits a registration when the view fires VIEW_EVENT_REGISTER, reading the RegisterInfo the
 * view bound under KEY_REGISTER_INFO. createRegisterObservable picks social or phone-only
 * registration by RegisterInfo.type and encrypts the phone with SecurityGuardHelper before sending
 * it. On success, the user goes into UserSession, the registration is logged, VM_EVENT_LOGIN fires
 * and a chat session is added. On failure, a message for the server error code is shown as a
 * toast, or a generic string if there is none.
 */
package com.gallavik.pin.module.user.login;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.event.ViewEventHandler;

import com.weltezo.android.manager.SecurityGuardHelper;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.message.service.Messenger;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.polo.SocialInfo;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.HttpException;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.R;
import com.gallavik.pin.module.user.login2.UserLoginUtil;
import com.gallavik.pin.module.user.userinfo.User;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RegisterViewModel extends BaseViewModel {
    public static final String VIEW_EVENT_REGISTER = "vm_view_event_register";
    public static final String VM_EVENT_LOGIN = "vm_event_login";
    public static final String KEY_REGISTER_INFO = "key_register_info";

    public RegisterViewModel(@NonNull Application application) {
        super(application);
        registerViewEventHandlers();
    }

    private void registerViewEventHandlers() {
        bindViewEventHandler(VIEW_EVENT_REGISTER, new ViewEventHandler() {
            @Override
            public void onViewEvent(Object view, Object data) {
                // The stat is sent before the request starts, so it is counted whether or not
                // registration succeeds.
                clickNextStat();
                register();
            }
        });
    }

    @SuppressLint({"CheckResult", "AutoDispose"})
    public void register() {
        // register expects the RegisterInfo binding to be set before the event fires.
        // getSocialInfo is the only reader that allows it to be null.
        AppLogger.info(getRegisterInfo().toString());
        createRegisterObservable()
                .compose(RxSchedulers.extractData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (User user) -> {
                            fireEvent("vm_event_request", "vm_request_success");
                            UserSession.getInstance().setUser(user);
                            // The registration is logged under the "user_login" page name, with
                            // the bound social info, which is null when the binding carries none.
                            UserLoginUtil.logRegisterSuccess("user_login", getSocialInfo(), user);
                            fireEvent(VM_EVENT_LOGIN);
                            // Adds a chat session for MessageConstant.CHAT_WORKGROUP_ID only after
                            // a successful registration.
                            Messenger.getInstance().addChatSession(new ChatSessionMinimal(1, MessageConstant.CHAT_WORKGROUP_ID));
                        },
                        e -> {
                            AppLogger.error(Log.getStackTraceString(e));
                            fireEvent("vm_event_request", "vm_request_failure");
                            // Maps the throwable's API error code to a message. TextUtils.isEmpty
                            // treats both null and "" as no message, so either falls back to the
                            // generic error string.
                            String errorMsg = UserLoginUtil.getErrorMessage(HttpException.getAPIErrorCode(e)) ;
                            if (!TextUtils.isEmpty(errorMsg)) {
                                fireEvent("vm_event_toast", errorMsg);
                            } else {
                                fireEvent("vm_event_toast", getString(R.string.error_sth_wrong));
                            }
                        });
    }

    private Observable<Response<User>> createRegisterObservable() {
        // The phone is encrypted before the branch, so both endpoints get the encrypted form while
        // the code is sent as entered.
        String encryptedPhone = SecurityGuardHelper.getInstance().encrypt(getRegisterInfo().phone);
        RegisterInfo registerInfo = getRegisterInfo();
        // type 1: registering with a social account
        if (registerInfo.type == 1) {
            SocialInfo socialInfo = registerInfo.socialInfo;
            // A null nickname or avatar becomes "", so the social request always carries both
            // fields.
            String nickname = socialInfo.nickname != null ? socialInfo.nickname : "";
            String iconUrl = socialInfo.avatar != null ? socialInfo.avatar : "";
            return ApiManager.getInstance().getApiService().registerBySocial(encryptedPhone,
                    getRegisterInfo().code,
                    socialInfo.openType,
                    socialInfo.openId,
                    socialInfo.accessToken,
                    nickname,
                    iconUrl);
        } else {
            // Any type other than 1 takes the phone-only registration path.
            return ApiManager.getInstance().getApiService().registerByPhone(encryptedPhone,
                    getRegisterInfo().code);
        }
    }

    private RegisterInfo getRegisterInfo() {
        return (RegisterInfo) getBindingValue(KEY_REGISTER_INFO);
    }

    private SocialInfo getSocialInfo() {
        // Returns null when either the binding or its socialInfo is absent. clickNextStat uses
        // this to decide whether to add third_party.
        return getRegisterInfo() == null ? null : getRegisterInfo().socialInfo;
    }

    private void clickNextStat() {
        StatUtil.StatEventBuilder statEventBuilder = StatUtil.clickEvent("sex_choice", "top_next");
        SocialInfo socialInfo = getSocialInfo();
        if (socialInfo != null) {
            // third_party is added only for a social registration; a phone-only registration sends
            // the click without it.
            statEventBuilder.putInt("third_party", UserLoginUtil.getSocialOpenType(socialInfo));
        }

        statEventBuilder.send();
    }

}
