/*
 * Drives phone-number login on top of VerifyCodeViewModel. It supplies the server calls that
 * request and check a verify code, and adds a one-tap path where PhoneNumberAuthHelper gets a
 * login token that aliPhoneLogin exchanges with the server for a User. Both paths store the user
 * in UserSession and log the login under the page name given through setPageName. They report
 * progress to the view through "vm_event_request" and "vm_event_toast" events. The one-tap path
 * starts from the VIEW_EVENT_ALI_PHONE_LOGIN view event bound in the constructor.
 */
package com.gallavik.pin.module.user.login;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.event.ViewEventHandler;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.StringUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.module.user.login2.UserLoginUtil;
import com.gallavik.pin.module.user.userinfo.User;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class LoginViewModel extends VerifyCodeViewModel {
    public static final String VIEW_EVENT_ALI_PHONE_LOGIN = "view_event_ali_phone_login";
    private String mPageName;

    public LoginViewModel(@NonNull Application application) {
        super(application);
        // The click statistic is recorded before authentication starts, so it is sent even when
        // the token request later fails.
        bindViewEventHandler(VIEW_EVENT_ALI_PHONE_LOGIN, new ViewEventHandler() {
            @Override
            public void onViewEvent(Object data, Object extra) {
                clickAliPhoneStat();
                aliPhoneAuth();
            }
        });
    }

    @SuppressLint("CheckResult")
    @Override
    protected Observable<Response> getVerifyCodeObservable(String phone) {
        return ApiManager.getInstance().getApiService()
                .getLoginVerifyCode(phone)
                .compose(RxSchedulers.checkResponse())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @SuppressLint("CheckResult")
    @Override
    protected Observable<Response<User>> checkVerifyCodeObservable(String phone, String verifyCode) {
        // The "centre_next" click stat is sent while the observable is being built, not when it is
        // subscribed, so it fires once for each call of this method.
        clickNextClickStat();
        return ApiManager.getInstance().getApiService()
                .loginByPhone(phone, verifyCode)
                .compose(RxSchedulers.checkDataResponse())
                .doAfterNext(new Consumer<Response<User>>() {
                    @Override
                    public void accept(Response<User> response) throws Exception {
                        AppLogger.info("doAfterNext user = %s", response.data.toString());
                        UserSession.getInstance().setUser(response.data);
                        UserLoginUtil.logLoginSuccess(pageName(), null, response.data);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    @Override
    protected String pageName() {
        // Returns "" instead of null when setPageName was never called, so the stat and login-log
        // calls always get a non-null page name.
        return StringUtils.nullToEmpty(mPageName);
    }

    public void aliPhoneAuth() {
        // Tells the view a request has started. The failure paths below and in aliPhoneLogin fire
        // "vm_request_failure" to close that state.
        fireEvent("vm_event_request", "vm_request_start");
        PhoneNumberAuthHelper mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(AppContext.getInstance());

        // 5000 is passed as getLoginToken's timeout argument.
        mPhoneNumberAuthHelper.getLoginToken(5000, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                AppLogger.info("onTokenSuccess");
                aliPhoneAuthSucStat();
                // The token string from the helper is handed unchanged to the server exchange.
                aliPhoneLogin(s);
            }

            @Override
            public void onTokenFailed(String s) {
                AppLogger.error("onTokenFailed: %s", s);
                aliPhoneAuthFailStat(s);
                fireEvent("vm_event_request", "vm_request_failure");
                // Token failure shows the same fallback toast as a failed server exchange, sending
                // the user to another login method.
                fireEvent("vm_event_toast", "手机号验证异常，请选择其他登录方式");
            }
        });
    }


    @SuppressLint({"CheckResult", "AutoDispose"})
    public void aliPhoneLogin(final String token) {
        ApiManager.getInstance().getApiService()
                .aliPhoneLogin(token)
                .doOnNext(new Consumer<Response<User>>() {
                    @Override
                    public void accept(Response<User> response) throws Exception {
                        AppLogger.info("aliPhoneLogin code = %d", response.code);
                        // 40007: phone not registered yet, keep phone and code for the registration step
                        if (Response.CODE_PHONE_NOT_EXIST == response.code) {
                            setBindingValue("key_phone", response.data.phoneNum);
                            setBindingValue("code", response.data.verifyCode);
                        }
                    }
                })
                .compose(RxSchedulers.checkDataResponse())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindUntilDestroy())
                .subscribe(new Consumer<Response<User>>() {
                    @Override
                    public void accept(Response<User> response) throws Exception {
                        AppLogger.info("aliPhoneLogin user = %s", response.data);
                        UserSession.getInstance().setUser(response.data);
                        UserLoginUtil.logLoginSuccess(pageName(), null, response.data);
                        // After the user is stored and logged, the response goes to the inherited
                        // handleCheckVerityCode to finish the flow.
                        handleCheckVerityCode(response);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                        // A not-registered error does not end in a failure event or toast, because
                        // doOnNext has already kept the phone and code for registration. Only
                        // other errors close the request with the toast.
                        if (!isPhoneNotRegister(throwable)) {
                            fireEvent("vm_event_request", "vm_request_failure");
                            fireEvent("vm_event_toast", "手机号验证异常，请选择其他登录方式");
                        }
                    }
                });

    }

    private void clickNextClickStat() {
        StatUtil.clickEvent(pageName(), "centre_next").send();
    }

    private void clickAliPhoneStat() {
        StatUtil.clickEvent(pageName(), "one_login").send();
    }

    private void aliPhoneAuthSucStat() {
        StatUtil.customEvent(pageName(), "aliphone_auth")
                .putString("type", "suc")
                .send();
    }

    private void aliPhoneAuthFailStat(String msg) {
        StatUtil.customEvent(pageName(), "aliphone_auth")
                .putString("type", "fail")
                .putString("msg", msg)
                .send();
    }

}
