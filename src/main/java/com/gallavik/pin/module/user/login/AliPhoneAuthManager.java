/*
 * Keeps a process-wide singleton around the gateway PhoneNumberAuthHelper, which is used for
 * one-tap phone login. When READ_PHONE_STATE is granted, construction checks whether the auth
 * environment is usable. checkEnvAndPreLogin later repeats that check if it never ran and starts
 * pre-login when 4G auth is possible. Each failure reason is stored in authType (and errorMsg for
 * pre-login failures) and sent as an "ali_phone" stat event. LoginFragment reads these values to
 * tag its page-show stat.
 */
package com.gallavik.pin.module.user.login;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.InitResult;
import com.weltezo.android.manager.UserSession;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;

import io.reactivex.annotations.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 阿里云上网关一键登陆
 */
public class AliPhoneAuthManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile AliPhoneAuthManager instance;
    private PhoneNumberAuthHelper authHelper;
    private TokenResultListener tokenListener;
    /**
     * Stays null until the environment check has run, which needs READ_PHONE_STATE; null means
     * "not checked yet", not "failed".
     */
    private InitResult initResult;

    /**
     * Source-only annotation: the constants are plain ints stored in authType and sent as the
     * qe_auth_type stat value.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface ErrorType {
        int NO_PERMISSION = 1;                  // 没有手机权限
        int MOBILE_NETWORK_FAILED = 2;          // 切换到移动网络失败
        int PRE_LOGIN_FAILED = 3;               // 预登录失败
        int LOGIN_TOKEN_FAILED = 4;             // 获取运营服务授权失败
    }

    // 1：没有手机权限，2：切换到移动网络
    // 3：预登录失败，4：获取运营服务授权失败
    private int authType;
    /**
     * Holds "vendor_ret" from the latest pre-login failure; stays null until one happens.
     */
    private String errorMsg;

    public static AliPhoneAuthManager getInstance() {
        if (instance == null) {
            synchronized (AliPhoneAuthManager.class) {
                if (instance == null) {
                    instance = new AliPhoneAuthManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs init with the application context, so the singleton never holds an Activity.
     */
    private AliPhoneAuthManager() {
        init(AppContext.getInstance());
    }

    // 初始化
    private void init(Context context) {
        AppLogger.info("init...");
        tokenListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                AppLogger.info("onTokenSuccess: %s", s);
            }

            @Override
            public void onTokenFailed(String s) {
                Log.e("onTokenFailed: %s", s);
            }
        };

        authHelper = PhoneNumberAuthHelper.getInstance(context);
        authHelper.setDebugMode(AppContext.isDebug());

        // Without the permission the check is skipped and initResult stays null, leaving the retry
        // to checkEnvAndPreLogin.
        boolean hasPhonePermission = EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE);
        if (hasPhonePermission) {
            initResult = authHelper.checkAuthEnvEnable();
        }

        AppLogger.info("mAutInitResult = %s", initResult);
        // Here this is only logged; the stat for it is sent from checkEnvAndPreLogin.
        if (initResult != null && !initResult.isCan4GAuth()) {
            AppLogger.info("请开启移动网络后重试！");
        }
    }

    /**
     * Does nothing for a logged-in user. Both failures can be reported in one call if permission
     * was revoked after a successful check. In that case NO_PERMISSION is assigned last and ends
     * up in authType. Pre-login starts only when the check says 4G auth is possible.
     */
    public void checkEnvAndPreLogin() {
        boolean isLoggedIn = UserSession.getInstance().isLoggedIn();
        if (isLoggedIn) {
            return;
        }
        boolean hasPhonePermission = EasyPermissions.hasPermissions(AppContext.getInstance(), Manifest.permission.READ_PHONE_STATE);

        // 兜底处理
        if (initResult == null && hasPhonePermission) {
            initResult = authHelper.checkAuthEnvEnable();
        }
        if (initResult != null && !initResult.isCan4GAuth()) {
            authType = ErrorType.MOBILE_NETWORK_FAILED;
            reportAuthType(ErrorType.MOBILE_NETWORK_FAILED);
        }

        if (!hasPhonePermission) {
            authType = ErrorType.NO_PERMISSION;
            reportAuthType(ErrorType.NO_PERMISSION);
        }

        if (initResult != null && initResult.isCan4GAuth()) {
            AppLogger.info("preLogin start");
            // The predicate caps attempts at two: the first call uses count 1, a failure tests 2
            // and retries, and a second failure tests 3 and stops. Each failure is still reported.
            preLogin(1, new Predicate<Integer>() {
                @Override
                public boolean test(@NonNull Integer count) {
                    return count <= 2;
                }
            });
        }
    }

    private void preLogin(final int attemptCount, final Predicate<Integer> onFailListener) {
        authHelper.preLogin(30, new PreLoginResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                AppLogger.info("onTokenSuccess vendor = %s", s);
            }

            @Override
            public void onTokenFailed(String vendor, String ret) {
                AppLogger.error("vendor = %s,ret = %s", vendor, ret);
                authType = ErrorType.PRE_LOGIN_FAILED;
                // For example, vendor "A" and ret "B" give "A_B"; the same text goes out as
                // qe_auth_msg.
                errorMsg = vendor + "_" + ret;
                reportAuthStat(ErrorType.PRE_LOGIN_FAILED, errorMsg);

                final int newAttemptCount = attemptCount + 1;
                // With a null predicate a failure is reported but never retried.
                if (onFailListener != null && onFailListener.test(newAttemptCount)) {
                    preLogin(newAttemptCount, onFailListener);
                }
            }
        });
    }

    public int getAuthType() {
        return authType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * A single-method test that decides, from the next attempt number, whether a failed pre-login
     * is tried again.
     */
    public interface Predicate<T> {

        /**
         * Evaluates this predicate on the given argument.
         *
         * @param t the input argument
         * @return {@code true} if the input argument matches the predicate,
         * otherwise {@code false}
         */
        boolean test(@NonNull T t);
    }

    private void reportAuthType(int authType) {
        reportAuthStat(authType, null);
    }

    /**
     * Every event carries qe_auth_type. qe_auth_msg is added only for a non-empty message, so
     * events from reportAuthType carry the type alone.
     */
    private void reportAuthStat(int authType, String msg) {
        StatUtil.StatEventBuilder event = StatUtil.event("ali_phone").addParam("qe_auth_type", String.valueOf(authType));
        if (!TextUtils.isEmpty(msg)) {
            event.addParam("qe_auth_msg", msg);
        }
        event.send();
    }
}
