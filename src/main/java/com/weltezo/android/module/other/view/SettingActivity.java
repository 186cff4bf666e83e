/*
 * Builds the settings screen, and which rows it shows depends on login state, build type and
 * whether an update is available. The logout button appears only for a logged-in user. Non-release
 * builds get a debug entry, and debug builds also get a domain switch. A pending update adds a row
 * that opens the update dialog. Taps are routed by view id: to the About, feedback and test
 * screens, to copying the QQ group number, or to a confirm dialog that leads to the logout
 * request.
 */
package com.weltezo.android.module.other.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.weltezo.android.manager.UserSession;
import com.weltezo.android.module.test.TestActivity;
import com.weltezo.android.polo.UpdateInfo;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.AppInfo;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.MiscUtils;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.update.UpdateManager;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.module.user.login2.UserLoginUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SettingActivity extends WeltezoBaseActivity implements View.OnClickListener {

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getHeaderView().setBackClickListener(v -> finish());

        // A gray background with a corner radius of 20 dp is set whether or not the button is
        // shown.
        int gray = ContextCompat.getColor(AppContext.getContext(), R.color.colorGray);
        View btnLogOut = findViewById(R.id.tv_login_out);
        btnLogOut.setBackground(DrawableUtils.createSolidDrawable(gray, DensityUtil.dp2px(20f)));
        // Visibility is checked once in onCreate, so a later login or logout does not change it on
        // this screen.
        if (UserSession.getInstance().isLoggedIn()) {
            btnLogOut.setVisibility(View.VISIBLE);
        } else {
            btnLogOut.setVisibility(View.GONE);
        }

        // Non-release builds show the debug entry, and only debug builds also show the domain
        // switch. Release builds hide both rows.
        if (!AppContext.isRelease()) {
            if(AppContext.isDebug()){
                findViewById(R.id.layout_dev_domain).setVisibility(View.VISIBLE);
                UserLoginUtil.bindDomainSwitch((TextView) findViewById(R.id.tv_switch_dev_domain));
            }
            findViewById(R.id.layout_debug).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_debug).setOnClickListener(this);
        } else {
            findViewById(R.id.layout_debug).setVisibility(View.GONE);
            findViewById(R.id.layout_dev_domain).setVisibility(View.GONE);
        }
        getViewDelegate().setText(R.id.tv_version, getString(R.string.setting_version, AppInfo.getVersionName(this)));
        // Fills the same group number that the tv_contact_qq click copies to the clipboard.
        getViewDelegate().setText(R.id.tv_contact_qq, getString(R.string.setting_contact_qq, getQQGroup()));
        findViewById(R.id.layout_about).setOnClickListener(this);
        findViewById(R.id.layout_help).setOnClickListener(this);

        btnLogOut.setOnClickListener(this);
        findViewById(R.id.tv_contact_qq).setOnClickListener(this);

        // 版本更新
        UpdateInfo info = UpdateManager.getInstance().getAvailableUpdate();
        if (info != null) {
            // The flag is set on the shared UpdateInfo object before the row is shown.
            info.isShowAlertDialog = 1;
            View updateLayout = findViewById(R.id.layout_check_update);
            updateLayout.setVisibility(View.VISIBLE);
            TextView tvNewVersion = findViewById(R.id.tv_new_version);
            // Falls back to the numeric version when the name is empty. For example, an empty name
            // with version 120 shows "120".
            tvNewVersion.setText(TextUtils.isEmpty(info.versionName) ? String.valueOf(info.version) : info.versionName);
            // The same info instance is passed to the dialog on every tap.
            updateLayout.setOnClickListener(v -> UpdateManager.getInstance().showUpdateDialog(this, info));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_about:
                ActivityNavigator.startAboutActivity(this);
                break;
            case R.id.layout_debug:
                // 页面入口
                TestActivity.openTestActivity(this);
                break;
            case R.id.layout_help:
                ActivityNavigator.startFeedbackActivity(this);
                break;
            case R.id.tv_contact_qq:
                // The clipboard gets the raw group string, not the formatted contact line.
                MiscUtils.copyToClipboard(this, getString(R.string.setting_qq_group));
                ToastUtils.showShort("QQ群号已复制至粘贴板");
                break;
            case R.id.tv_login_out:
                showLogoutDialog();
                break;
        }
    }

    @SuppressLint({"CheckResult", "AutoDispose"})
    private void logout() {
        // The dialog is shown before the request starts, and both result paths dismiss it.
        final AlertDialog loadingDialog = DialogUtils.showLoading(this);
        ApiManager.getInstance().getApiService().logout()
                .compose(RxSchedulers.responseTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The order is: dismiss the dialog, clear the local session, then go to the
                    // main screen on the home tab.
                    DialogUtils.dismissDialog(loadingDialog);
                    UserSession.getInstance().logout();
                    ActivityNavigator.startMainActivityForLogout(SettingActivity.this, "tab_home");
                }, throwable -> {
                    // On failure the local session stays as it was, so the user remains logged in.
                    DialogUtils.dismissDialog(loadingDialog);
                    ToastUtils.showShort("退出登录失败，请稍后重试");
                });
    }

    /**
     * The logout request runs only after the user confirms with the positive button.
     */
    private void showLogoutDialog() {
        DialogUtils.newCommonDialog(this)
                .setMessageRes(R.string.logout_dialog_title)
                .setPositiveListener((dialog, which) -> logout()).create().show();
    }

    /**
     * Same string resource as the one copied in onClick.
     */
    private String getQQGroup() {
        return getString(R.string.setting_qq_group);
    }
}
