/*
 * Lets a user who is registering, social accounts included, bind a phone number with a
 * verification code. The VerifyCodeFragment base sends and checks the code through
 * CheckRegisterVerifyCodeViewModel. On a successful check, the RegisterInfo from the arguments is
 * filled with the typed phone and code and registered through the activity-scoped
 * RegisterViewModel. A social direct-login event and the register model's login event both finish
 * the activity.
 */
package com.gallavik.pin.module.user.login;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.util.ActivityNavigator;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.PageName;
import com.gallavik.pin.R;

@PageName("bind_phone")
public class BindPhoneNumberFragment extends VerifyCodeFragment<CheckRegisterVerifyCodeViewModel> {
    private RegisterViewModel mRegisterViewModel;

    /**
     * Stored under "key_register_info", the same string as KEY_REGISTER_INFO, so onActivityCreated
     * reads it back.
     */
    public static Fragment newInstance(RegisterInfo registerInfo) {
        BindPhoneNumberFragment bindPhoneNumberFragment = new BindPhoneNumberFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_register_info", registerInfo);
        bindPhoneNumberFragment.setArguments(bundle);
        return bindPhoneNumberFragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_bind_phone_num;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRegisterViewModel = VmProviders.of(getActivity()).get(RegisterViewModel.class);

        phoneEditRequestFocus();

        // Binding this into the view model matters because the view model reads it to choose
        // between the social and plain registration endpoints.
        final RegisterInfo registerInfo = getArgumentsSafe().getParcelable(CheckRegisterVerifyCodeViewModel.KEY_REGISTER_INFO);
        if (registerInfo != null) {
            AppLogger.info("registerInfo = %s", registerInfo);
            vm().bind(CheckRegisterVerifyCodeViewModel.KEY_REGISTER_INFO, registerInfo);
        }

        final BindPhoneNumberFragment self = this;
        vm().bindVmEventHandler("vm_event_check_code_success",
                o -> {
                    // Phone and code are read from the edit fields when the check succeeds and
                    // written into the argument object itself before it is bound for registration.
                    registerInfo.phone = String.valueOf(mEtPhone.getText());
                    registerInfo.code = String.valueOf(mEtCode.getText());
                    mRegisterViewModel.bind("key_register_info", registerInfo);
                    mRegisterViewModel.register();
                }
        );

        // Fired when a social registration's check reports the phone already has an account; the
        // user is already in the session, so only the activity needs closing.
        vm().bindVmEventHandler(CheckRegisterVerifyCodeViewModel.VM_EVENT_SOCIAL_LOGIN,
                new VmEventHandler() {
                    @Override
                    public void onEvent(Object data) {
                        ActivityNavigator.finishActivity(getActivity());
                    }
                }
        );

        mRegisterViewModel.bindVmEventHandler(
                "vm_event_login",
                o -> ActivityNavigator.finishActivity(self.getActivity())
        );
    }
}
