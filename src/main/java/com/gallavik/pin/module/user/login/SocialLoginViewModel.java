/*
 * Turns a finished third-party authorization into a server login. The fragment passes
 * getSocialListener to SocialManager. onComplete with non-null info records a stat and calls
 * socialLogin, which exchanges openType, openId and accessToken for a User. Results go back to the
 * view as events: VM_EVENT_SOCIAL_LOGIN_START before the request, then VM_EVENT_SOCIAL_LOGIN,
 * VM_EVENT_SOCIAL_REGISTER carrying the SocialInfo, or VM_EVENT_SOCIAL_FAILURE. The page name set
 * by the fragment labels every statistic and decides which click event socialLoginClickStat sends.
 */
package com.gallavik.pin.module.user.login;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.weltezo.android.manager.UserSession;
import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.manager.social.SocialListener;
import com.weltezo.android.polo.SocialInfo;
import com.weltezo.android.util.StringUtils;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.HttpException;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.module.user.login2.UserLoginUtil;
import com.gallavik.pin.module.user.userinfo.User;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class SocialLoginViewModel extends BaseViewModel {

    public static final String VM_EVENT_SOCIAL_REGISTER = "vm_event_social_register";
    public static final String VM_EVENT_SOCIAL_LOGIN = "vm_event_social_login";
    public static final String VM_EVENT_SOCIAL_FAILURE = "vm_event_social_failure";
    public static final String VM_EVENT_SOCIAL_LOGIN_START = "vm_event_social_login_start";
    private String mPageName;
    /**
     * Created once in the constructor; getSocialListener returns this same instance on every call.
     */
    private SocialListener<SocialInfo> mSocialListener;

    /**
     * Page names compared in socialLoginClickStat. ALI_PHONE is also the fixed page for
     * clickNormalPhoneLoginStat.
     */
    static final String USER_LOGIN = "user_login";
    static final String ALI_PHONE = "ali_phone";

    public SocialLoginViewModel(@NonNull Application application) {
        super(application);
        initSocialListener();
    }

    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    protected String pageName() {
        return StringUtils.nullToEmpty(mPageName);
    }

    @SuppressLint({"CheckResult", "AutoDispose"})
    public void socialLogin(SocialInfo socialInfo) {
        // Fired on the calling thread before the request is built, so the view can show its
        // loading dialog before any network work.
        fireEvent(VM_EVENT_SOCIAL_LOGIN_START);
        ApiManager.getInstance().getApiService()
                .socialLogin(socialInfo.openType, socialInfo.openId, socialInfo.accessToken)
                .compose(RxSchedulers.extractData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        AppLogger.info("user = %s", user);
                        fireEvent(VM_EVENT_SOCIAL_LOGIN);
                        UserSession.getInstance().setUser(user);
                        UserLoginUtil.logLoginSuccess(pageName(), socialInfo, user);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                        // 40008: the social account has no user yet, go on to registration
                        if (Response.CODE_OPEN_ID_NOT_EXIST == HttpException.getAPIErrorCode(throwable)) {
                            // The SocialInfo travels with the event so the view can build a
                            // RegisterInfo for the bind-phone step.
                            fireEvent(VM_EVENT_SOCIAL_REGISTER, socialInfo);
                        } else {
                            fireEvent(VM_EVENT_SOCIAL_FAILURE);
                        }
                    }
                });
    }

    private void initSocialListener() {
        mSocialListener = new SocialListener<SocialInfo>() {
            @Override
            public void onComplete(Platform platform, SocialInfo socialInfo) {
                AppLogger.info("onComplete platform = %s,socialInfo = %s", platform, socialInfo);
                // A null socialInfo ends the flow with only the log line: no stat, no login and no
                // event.
                if (socialInfo != null) {
                    socialAuthSucStat(platform);
                    socialLogin(socialInfo);
                }
            }

            @Override
            public void onError(Platform platform, String errMsg) {
                // An error records a stat and logs, but fires no event, and onCancel below only
                // logs, so the view gets no signal in either case.
                socialAuthFailStat(platform, errMsg);
                AppLogger.error("onError platform = %s,errMsg = %s", platform, errMsg);
            }

            @Override
            public void onCancel(Platform platform) {
                AppLogger.info("onCancel platform = %s", platform);
            }
        };
    }

    public SocialListener<SocialInfo> getSocialListener() {
        return mSocialListener;
    }


    public void socialLoginClickStat(Platform platform) {
        int platformType = UserLoginUtil.getPlatformType(platform);
        // Only the two known page names send a click stat: "user_login" sends "bottom_choice" and
        // "ali_phone" sends "other_login". Any other name, including the empty default, sends
        // nothing.
        if (USER_LOGIN.equals(pageName())) {
            StatUtil.clickEvent(pageName(), "bottom_choice").putInt("third_party", platformType).send();
        } else if (ALI_PHONE.equals(pageName())) {
            StatUtil.clickEvent(pageName(), "other_login").putInt("third_party", platformType).send();
        }
    }


    private void socialAuthSucStat(Platform platform) {
        StatUtil.customEvent(pageName(), "social_auth")
                .putString("type", "suc")
                .putInt("third_party", UserLoginUtil.getPlatformType(platform))
                .send();
    }

    private void socialAuthFailStat(Platform platform, String msg) {
        StatUtil.customEvent(pageName(), "social_auth")
                .putString("type", "fail")
                .putString("msg", msg)
                .putInt("third_party", UserLoginUtil.getPlatformType(platform))
                .send();
    }

    public void clickNormalPhoneLoginStat() {
        // Always reported under ALI_PHONE whatever mPageName holds, with a fixed third_party value
        // of 4 rather than one from getPlatformType.
        StatUtil.clickEvent(ALI_PHONE, "other_login").putInt("third_party", 4).send();
    }


}
