/*
 * Shows the social login buttons and an optional phone-login row, and drives SocialLoginViewModel.
 * Tapping a platform checks that its app is installed, records a stat and starts
 * SocialManager.login with the view model's listener. Activity results are forwarded back to
 * SocialManager. The fragment reacts to the view model's events: a loading dialog on start,
 * closing the activity on login, pushing BindPhoneNumberFragment when the account must register,
 * and dismissing the dialog on failure.
 */
package com.gallavik.pin.module.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.manager.social.SocialManager;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.polo.SocialInfo;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;

public class SocialLoginFragment extends WeltezoBaseFragment<SocialLoginViewModel> implements View.OnClickListener {

    public static final String EXTRA_PAGE_NAME = "extra_page_name";
    public static final String EXTRA_SHOW_PHONE_LOGIN = "extra_show_phone_login";
    private View.OnClickListener mPhoneClickListener;
    private AlertDialog mAlertDialog;

    public static SocialLoginFragment newInstance(String pageName) {
        // The phone-login row is hidden unless the two-argument factory is asked to show it.
        return newInstance(pageName, false);
    }

    public static SocialLoginFragment newInstance(String pageName, boolean showPhoneLoginOption) {
        SocialLoginFragment socialLoginFragment = new SocialLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_SHOW_PHONE_LOGIN, showPhoneLoginOption);
        bundle.putString(EXTRA_PAGE_NAME, pageName);
        socialLoginFragment.setArguments(bundle);
        return socialLoginFragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_social_login;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the flag newInstance stored and shows or hides the phone row from it.
        boolean showPhoneLoginOption = getArgumentsSafe().getBoolean(EXTRA_SHOW_PHONE_LOGIN);
        getViewDelegate().setVisibilityById(R.id.layout_phone, showPhoneLoginOption ? View.VISIBLE : View.GONE);
        getViewDelegate().setOnClickListener(R.id.layout_wechat, this);
        getViewDelegate().setOnClickListener(R.id.layout_qq, this);
        getViewDelegate().setOnClickListener(R.id.layout_weibo, this);
        getViewDelegate().setOnClickListener(R.id.layout_phone, this);

        // Hands the page name to the view model, where it chooses and labels the statistics
        // events.
        vm().setPageName(getArgumentsSafe().getString(EXTRA_PAGE_NAME));

        vm().bindVmEventHandler(SocialLoginViewModel.VM_EVENT_SOCIAL_LOGIN_START, new VmEventHandler() {
            @Override
            public void onEvent(Object value) {
                // The dialog is kept in mAlertDialog so each of the three outcome handlers below
                // can dismiss it.
                mAlertDialog = DialogUtils.showLoading(getContext());
            }
        });

        vm().bindVmEventHandler(SocialLoginViewModel.VM_EVENT_SOCIAL_LOGIN, new VmEventHandler() {
            @Override
            public void onEvent(Object value) {
                DialogUtils.dismissDialog(mAlertDialog);
                // A successful social login closes the host activity.
                ActivityNavigator.finishActivity(getActivity());
            }
        });
        vm().bindVmEventHandler(SocialLoginViewModel.VM_EVENT_SOCIAL_REGISTER, new VmEventHandler<SocialInfo>() {
            @Override
            public void onEvent(SocialInfo socialInfo) {
                DialogUtils.dismissDialog(mAlertDialog);
                // Wraps the social info in a new RegisterInfo. BindPhoneNumberFragment is pushed
                // only when the host implements IFragmentStack; otherwise nothing follows after
                // the dialog closes.
                RegisterInfo registerInfo = new RegisterInfo(socialInfo);
                AppLogger.info("registerInfo = %s ", registerInfo);
                if (getActivity() instanceof IFragmentStack) {
                    ((IFragmentStack) getActivity()).onPushFragment(BindPhoneNumberFragment.newInstance(registerInfo));
                }
            }
        });
        vm().bindVmEventHandler(SocialLoginViewModel.VM_EVENT_SOCIAL_FAILURE, new VmEventHandler() {
            @Override
            public void onEvent(Object value) {
                DialogUtils.dismissDialog(mAlertDialog);
                // Failure only closes the dialog and logs; there is no toast or navigation, so the
                // user stays on this screen.
                AppLogger.info("VM_EVENT_SOCIAL_FAILURE");
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SocialManager gets every activity result, whatever its request code, which lets it
        // complete the platform login started in socialLogin.
        SocialManager.getInstance(AppContext.getInstance()).onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_wechat:
                socialLogin(Platform.WECHAT);
                break;
            case R.id.layout_qq:
                socialLogin(Platform.QQ);
                break;
            case R.id.layout_weibo:
                socialLogin(Platform.WEIBO);
                break;
            case R.id.layout_phone:
                // Without a listener set through setPhoneLogin, a tap on the phone row does
                // nothing, not even the stat.
                if (mPhoneClickListener != null) {
                    vm().clickNormalPhoneLoginStat();
                    mPhoneClickListener.onClick(v);
                }
                break;
        }
    }

    public void setPhoneLogin(View.OnClickListener listener) {
        mPhoneClickListener = listener;
    }

    private void socialLogin(Platform platform) {
        SocialManager socialManager = SocialManager.getInstance(AppContext.getInstance());
        // Asks the platform's handler whether its app is installed. If not, only a toast is shown,
        // with no stat and no login attempt.
        boolean hasInstalled = socialManager.getHandler(platform).isInstalled(AppContext.getInstance());
        if (hasInstalled) {
            vm().socialLoginClickStat(platform);
            socialManager.login(getActivity(), platform, vm().getSocialListener());
        } else {
            ToastUtils.showShortRes(R.string.social_app_not_installed);
        }
    }

}
