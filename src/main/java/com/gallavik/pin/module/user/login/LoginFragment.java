/*
 * Handles phone and verification-code login on the VerifyCodeFragment base, with a social-login
 * child fragment added once. A successful code check hides the keyboard and closes the activity.
 * If the phone has no account, the typed phone and code are registered through the activity-scoped
 * RegisterViewModel, and its login event closes the activity. Page-show stats also carry the
 * one-tap auth failure reason recorded by AliPhoneAuthManager.
 */
package com.gallavik.pin.module.user.login;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;
import android.os.Bundle;

import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.KeyboardUtils;
import com.draratro.android.stat.PageName;
import com.gallavik.pin.R;

import java.util.Map;

@PageName("user_login")
public class LoginFragment extends VerifyCodeFragment<LoginViewModel> {
    private RegisterViewModel mRegisterViewModel;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_login;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRegisterViewModel = VmProviders.of(getActivity()).get(RegisterViewModel.class);

        // 第三方登录
        if (getChildFragmentManager().findFragmentByTag("SocialLoginFragment") == null) {
            SocialLoginFragment socialLoginFragment = SocialLoginFragment.newInstance(pageName());
            getChildFragmentManager().beginTransaction()
                    .add(R.id.action_container, socialLoginFragment, "SocialLoginFragment").commitAllowingStateLoss();
        }

        final LoginFragment self = this;
        vm().setPageName(pageName());
        vm().bindVmEventHandler("vm_event_check_code_success", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                KeyboardUtils.hideKeyboard(getActivity());
                ActivityNavigator.finishActivity(getActivity());
            }
        });

        vm().bindVmEventHandler("vm_event_phone_not_exist",
                new VmEventHandler<Object>() {

                    @Override
                    public void onEvent(Object data) {
                        // Phone and code are read from the edit fields when the event fires, not
                        // from view-model bindings.
                        String phone = String.valueOf(mEtPhone.getText());
                        String code = String.valueOf(mEtCode.getText());
                        KeyboardUtils.hideKeyboard(getActivity());

                        RegisterInfo registerInfo = new RegisterInfo(phone, code);
                        mRegisterViewModel.bind("key_register_info", registerInfo);
                        mRegisterViewModel.register();
                    }
                }
        );

        mRegisterViewModel.bindVmEventHandler(
                "vm_event_login",
                o -> ActivityNavigator.finishActivity(self.getActivity())
        );
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        Map<String, String> params = super.statPageShowPublicParams();
        // getInstance may construct the manager here and run its environment check. authType reads
        // 0 when no failure has been recorded, and qe_auth_msg is null until a pre-login has
        // failed.
        params.put("qe_auth_type", String.valueOf(AliPhoneAuthManager.getInstance().getAuthType()));
        params.put("qe_auth_msg", AliPhoneAuthManager.getInstance().getErrorMsg());
        return params;
    }
}
