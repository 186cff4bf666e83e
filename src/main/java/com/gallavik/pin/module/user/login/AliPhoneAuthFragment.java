/*
 * Shows a one-tap phone login screen: the phone number from the arguments, a notice with tappable
 * protocol links, and a login button whose clicks are forwarded to the LoginViewModel as a view
 * event. It also hosts a social-login child fragment, whose phone-login action pushes
 * LoginFragment onto the host activity's stack. A successful code check closes the activity. If
 * the phone has no account, its phone and code go to the activity-scoped RegisterViewModel for
 * registration, and that model's login event also closes the activity. All wiring runs in
 * onActivityCreated, once the view exists.
 */
package com.gallavik.pin.module.user.login;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.module.other.view.WebViewActivity;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.stat.PageName;
import com.gallavik.pin.R;
import com.gallavik.pin.component.LoadingDialogBinder;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.user.login2.UserLoginUtil;

@PageName("ali_phone")
public class AliPhoneAuthFragment extends WeltezoBaseFragment<LoginViewModel> {
    /**
     * Fetched from the activity's provider, so it is shared with the other login fragments of the
     * same activity; its "vm_event_login" handler below finishes the activity.
     */
    private RegisterViewModel mRegisterViewModel;
    private TextView mTvProtocol;

    /**
     * The bundle should carry "number" (the phone shown), "protocolName" and "protocolURL" (the
     * first link in the notice). LoginActivity passes its whole intent extras here.
     */
    public static AliPhoneAuthFragment newInstance(Bundle extra) {
        AliPhoneAuthFragment instance = new AliPhoneAuthFragment();
        instance.setArguments(extra);
        return instance;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_ali_phone_auth;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRegisterViewModel = VmProviders.of(getActivity()).get(RegisterViewModel.class);

        // 社交登录
        SocialLoginFragment socialLoginFragment
                = (SocialLoginFragment) getChildFragmentManager().findFragmentByTag("SocialLoginFragment");
        // On recreation the child manager has restored it; only its click listener is set again.
        final boolean restored = socialLoginFragment != null;
        if (!restored) {
            socialLoginFragment = SocialLoginFragment.newInstance(pageName(), true);
        }
        // The lambda uses this captured reference to reach the fragment's current activity when
        // the child's phone-login button is clicked.
        final AliPhoneAuthFragment self = this;
        socialLoginFragment.setPhoneLogin(v -> {
            // If the host activity does not implement IFragmentStack, the click does nothing.
            if (self.getActivity() instanceof IFragmentStack) {
                ((IFragmentStack) self.getActivity()).onPushFragment(LoginFragment.newInstance());
            }
        });
        if (!restored) {
            // commitAllowingStateLoss lets the add go through without throwing even if the
            // activity's state has already been saved.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.action_container, socialLoginFragment, "SocialLoginFragment").commitAllowingStateLoss();
        }

        getViewDelegate().setTextById(R.id.tv_phone, getArgumentsSafe().getString("number"));
        mTvProtocol = getViewDelegate().findViewById(R.id.tv_protocol);
        initProtocolTextView();

        TextView tvLogin = getViewDelegate().findViewById(R.id.tv_login);
        vm().setPageName(pageName());
        // A click on the login button reaches the view model as "view_event_ali_phone_login"; the
        // login request itself is made there.
        vm().bindViewEvent("view_event_ali_phone_login", tvLogin, cn.uc.android.lib.valuebinding.event.view.ViewEvents.CLICK);
        new LoadingDialogBinder(vm(), getActivity()).bindEvents();

        // 绑定数据
        vm().bind("key_phone", "");
        vm().bind("code", "");

        // 注册事件
        vm().bindVmEventHandler("vm_event_toast", new VmEventHandler<String>() {

            @Override
            public void onEvent(String s) {
                ToastUtils.showShort(s);
            }
        });


        vm().bindVmEventHandler("vm_event_check_code_success", new VmEventHandler() {
            @Override
            public void onEvent(Object o) {
                // Success closes the whole activity, not just this fragment.
                ActivityNavigator.finishActivity(getActivity());
            }
        });

        vm().bindVmEventHandler("vm_event_phone_not_exist",
                new VmEventHandler<Object>() {

                    @Override
                    public void onEvent(Object o) {
                        // Phone and code come from the view model rather than from input views,
                        // unlike LoginFragment, which reads its edit fields.
                        String phone = vm().getPhone();
                        String code = vm().getCode();
                        RegisterInfo registerInfo = new RegisterInfo(phone, code);
                        mRegisterViewModel.bind("key_register_info", registerInfo);
                        // The result of registration arrives through the "vm_event_login" handler
                        // bound just below.
                        mRegisterViewModel.register();
                    }
                }
        );

        // Because the register model is activity-scoped, this finishes the activity whichever
        // fragment started the registration.
        mRegisterViewModel.bindVmEventHandler(
                "vm_event_login",
                o -> ActivityNavigator.finishActivity(self.getActivity())
        );

        // 切换服务器
        UserLoginUtil.bindDomainSwitch(getView().findViewById(R.id.btn_switch_dev_domain));
    }

    /**
     * Builds the notice as fixed lead text, then three links separated by "、": the carrier
     * protocol named in the arguments, the user agreement and the privacy policy. Each span covers
     * exactly its title text.
     */
    private void initProtocolTextView() {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append("点击登录或完成账号注册表示您已阅读并同意图钉 ");

        String cmccTitle = getArgumentsSafe().getString("protocolName");
        String cmccUrl = getArgumentsSafe().getString("protocolURL");
        stringBuilder.append(cmccTitle, getLinkSpannable(cmccTitle, cmccUrl), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.append("、");

        String agreementTitle = getString(R.string.setting_user_agreement);
        String agreementUrl = "https://www.app.example/app/userSLA";
        stringBuilder.append(agreementTitle, getLinkSpannable(agreementTitle, agreementUrl), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.append("、");

        String privacyTitle = getString(R.string.setting_privacy_policy);
        String privacyUrl = "https://www.app.example/app/privacy";
        stringBuilder.append(privacyTitle, getLinkSpannable(privacyTitle, privacyUrl), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the ClickableSpans would not receive taps; the transparent
        // highlight removes the coloured background shown while a link is pressed.
        mTvProtocol.setMovementMethod(LinkMovementMethod.getInstance());
        mTvProtocol.setHighlightColor(Color.TRANSPARENT);
        mTvProtocol.setText(stringBuilder);
    }

    /**
     * Each span opens its own title and URL in WebViewActivity. super.updateDrawState applies the
     * default link styling, and then the text colour is replaced with the theme colour.
     */
    private ClickableSpan getLinkSpannable(String linkText, String linkUrl) {
        return new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                WebViewActivity.openWebViewActivity(getContext(), linkText, linkUrl);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(AppContext.getInstance(), R.color.primarytheme1));
            }
        };
    }
}
