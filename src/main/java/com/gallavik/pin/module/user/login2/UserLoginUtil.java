/*
 * Static helpers for the login screens: error codes mapped to string resources, social platforms
 * and openType values mapped to numeric types, login and register analytics events, and a
 * debug-only switch between the two API domains. The domain switch reads ApiManager's test mode
 * both to decide the toggle and to set the label, so the label always follows the mode in force
 * after a click.
 */
package com.gallavik.pin.module.user.login2;

import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.polo.SocialInfo;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.ApiManager;
import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.R;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.Map;

public class UserLoginUtil {

    /**
     * Builds a new map on every call, mapping four server error codes to string resource ids.
     */
    public static Map<Integer, Integer> errorMessages() {
        Map<Integer, Integer> errorMsg = new ArrayMap<>();
        errorMsg.put(40002, R.string.phone_has_register);
        errorMsg.put(40003, R.string.verify_code_invalid);
        errorMsg.put(40007, R.string.phone_not_register);
        errorMsg.put(40010, R.string.phone_already_bind);
        return errorMsg;
    }

    /**
     * Returns null for any code not in the map, e.g. 40002 yields phone_has_register's text and
     * 40001 yields null.
     */
    public static String getErrorMessage(int code) {
        Integer resId = errorMessages().get(code);
        return resId == null ? null : AppContext.getContext().getString(resId);
    }

    /**
     * WECHAT gives 1, QQ 2 and WEIBO 3; any other platform keeps the default 0.
     */
    public static int getPlatformType(Platform platform) {
        int type = 0;
        switch (platform) {
            case QQ:
                type = 2;
                break;
            case WECHAT:
                type = 1;
                break;
            case WEIBO:
                type = 3;
                break;
        }
        return type;
    }

    /**
     * A null SocialInfo gives 0; otherwise its openType is returned unchanged.
     */
    public static int getSocialOpenType(SocialInfo socialInfo) {
        return socialInfo == null ? 0 : socialInfo.openType;
    }

    /**
     * Sends a "user_login"/"login_suc" event, adding the third_party field only when social info
     * is present.
     */
    public static void logLoginSuccess(String phone, SocialInfo info, User user) {
        StatUtil.StatEventBuilder builder = StatUtil.newEvent("user_login", "login_suc");
        if (info != null) builder.put("third_party", getSocialOpenType(info));
        builder.send();
    }

    /**
     * Same as logLoginSuccess but with the "register_suc" action.
     */
    public static void logRegisterSuccess(String phone, SocialInfo info, User user) {
        StatUtil.StatEventBuilder builder = StatUtil.newEvent("user_login", "register_suc");
        if (info != null) builder.put("third_party", getSocialOpenType(info));
        builder.send();
    }

    /**
     * Only in debug builds is the label shown and given a throttled click listener; otherwise the
     * view is left untouched.
     */
    public static void bindDomainSwitch(TextView tvDomainSwitch) {
        if (AppContext.isDebug()) {
            tvDomainSwitch.setVisibility(View.VISIBLE);
            updateDomainLabel(tvDomainSwitch);
            ViewUtils.setThrottledClickListener(tvDomainSwitch, v -> onDomainSwitchClick(tvDomainSwitch, v));
        }
    }

    /**
     * Toggles the mode: release() in test mode, init() otherwise, then relabels from the mode
     * after the switch.
     */
    private static void onDomainSwitchClick(TextView tvDomainSwitch, View v) {
        if (ApiManager.getInstance().isTestMode()) {
            ApiManager.getInstance().release();
        } else {
            ApiManager.getInstance().init();
        }
        updateDomainLabel(tvDomainSwitch);
    }

    private static void updateDomainLabel(TextView tvDomainSwitch) {
        if (ApiManager.getInstance().isTestMode()) {
            tvDomainSwitch.setText("当前开发域名，点击切换备用域名");
        } else {
            tvDomainSwitch.setText("当前备用域名，点击切换开发域名");
        }
    }

}
