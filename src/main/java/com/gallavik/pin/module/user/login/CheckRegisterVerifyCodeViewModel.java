/*
 * Sends and checks registration verification codes, choosing endpoints by the bound
 * RegisterInfo.type. Type 1 uses the social-registration endpoints with the social account data;
 * any other type uses the plain phone endpoints. A social check may answer with
 * CODE_FORWARD_LOGIN, meaning the phone already has an account. handleCheckVerityCode then builds
 * a User from the response map, puts it in UserSession, fires VM_EVENT_SOCIAL_LOGIN and logs the
 * login. A RegisterInfo must be bound under KEY_REGISTER_INFO before any request.
 */
package com.gallavik.pin.module.user.login;

import android.app.Application;

import androidx.annotation.NonNull;

import com.weltezo.android.manager.UserSession;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.polo.SocialInfo;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.HttpException;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.module.user.login2.UserLoginUtil;
import com.gallavik.pin.module.user.userinfo.User;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class CheckRegisterVerifyCodeViewModel extends VerifyCodeViewModel {

    /**
     * The same string is used as the bundle key by BindPhoneNumberFragment and as the binding key
     * on RegisterViewModel.
     */
    public static final String KEY_REGISTER_INFO = "key_register_info";

    public static final String VM_EVENT_SOCIAL_LOGIN = "vm_event_social_login";

    public CheckRegisterVerifyCodeViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected Observable<Response> getVerifyCodeObservable(String phone) {
        RegisterInfo registerInfo = (RegisterInfo) getBindingValue(KEY_REGISTER_INFO);
        Observable<Response> arg;
        if (1 == registerInfo.type) {
            arg = ApiManager.getInstance().getApiService().getSocialRegisterVerifyCode(phone, registerInfo.socialInfo.openType);
        } else {
            arg = ApiManager.getInstance().getApiService().getRegisterVerifyCode(phone);
        }
        return arg
                .compose(RxSchedulers.ioToMain())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    protected Observable<Response> checkVerifyCodeObservable(String phone, String code) {
        // The social branch uses its own map step instead of ioToMain. Any non-OK response becomes
        // an API exception except CODE_FORWARD_LOGIN, which reaches handleCheckVerityCode as a
        // normal result.
        if (1 == getRegisterType()) {
            RegisterInfo registerInfo = (RegisterInfo) getBindingValue(KEY_REGISTER_INFO);
            SocialInfo socialInfo = registerInfo.socialInfo;

            // The "centre_next" stat is sent when the check is requested, before its result is
            // known.
            clickNextClickStat(socialInfo);

            // buz code 303不会抛异常
            return ApiManager.getInstance().getApiService().checkVerifyCodeForSocialRegister(phone, code, socialInfo.openType, socialInfo.openId, socialInfo.accessToken)
                    .map(new Function<Response, Response>() {
                        @Override
                        public Response apply(Response response) throws Exception {
                            if (!response.isOK() && Response.CODE_FORWARD_LOGIN != response.code) {
                                throw HttpException.buildAPIException(response.code, response.message);
                            }
                            return response;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        } else {
            return ApiManager.getInstance().getApiService()
                    .checkRegisterVerifyCode(phone, code)
                    .compose(RxSchedulers.ioToMain())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }
    }

    /**
     * Reads the bound RegisterInfo on every call, so a value bound later is picked up.
     */
    private int getRegisterType() {
        RegisterInfo registerInfo = (RegisterInfo) getBindingValue(KEY_REGISTER_INFO);
        return registerInfo.type;
    }

    @Override
    protected void handleCheckVerityCode(Response result) {
        AppLogger.info("handleCheckVerityCode = %s", result);
        // All three conditions must hold: a social registration, the forward-login code and a map
        // payload. Anything else goes to the base handling.
        if (1 == getRegisterType() && Response.CODE_FORWARD_LOGIN == result.code && result.data instanceof Map) {
            // 社交手机号码登录
            User user = new User();
            Map<String, Object> map = (Map<String, Object>) result.data;
            AppLogger.info("map = %s", map);
            user.session = (String) map.get("session");
            Object userIdObj = map.get("userId");
            // The numeric id may arrive as a Double, for example 12345.0 becomes 12345. A Long is
            // used directly, and anything else is parsed from its string form, for example
            // "12345".
            if (userIdObj instanceof Double) {
                user.userId = ((Double) userIdObj).longValue();
            } else if (userIdObj instanceof Long) {
                user.userId = (long) userIdObj;
            } else {
                user.userId = Long.valueOf(String.valueOf(userIdObj));
            }
            user.nickName = (String) map.get("nickName");
            user.avatarUrl = (String) map.get("avatarUrl");

            AppLogger.info("handleCheckVerityCode user = " + user);
            // The session is set before the event fires, so handlers that close the activity leave
            // a logged-in user behind.
            UserSession.getInstance().setUser(user);

            // 事件
            fireEvent(CheckRegisterVerifyCodeViewModel.VM_EVENT_SOCIAL_LOGIN);

            RegisterInfo registerInfo = (RegisterInfo) getBindingValue(KEY_REGISTER_INFO);
            UserLoginUtil.logLoginSuccess("bind_phone", registerInfo.socialInfo, user);
        } else {
            super.handleCheckVerityCode(result);
        }
    }

    @Override
    protected String pageName() {
        return "bind_phone";
    }

    private void clickNextClickStat(SocialInfo socialInfo) {
        // The third_party parameter is the open type derived from the social account.
        int thirdParty = UserLoginUtil.getSocialOpenType(socialInfo);
        StatUtil.event("bind_phone", "centre_next")
                .addParam("third_party", thirdParty)
                .send();
    }
}
