/*
 * Hosts the login flow as a stack of fragments in action_container. It starts with
 * AliPhoneAuthFragment when the quick-login extra is true, handing it all the extras, and
 * otherwise with LoginFragment. Fragments push further screens through IFragmentStack. The header
 * back button pops and refreshes its icon: a close icon for LoginFragment and a back arrow for
 * anything else. Activity results are passed to SocialManager so third-party logins get their
 * callbacks.
 */
package com.gallavik.pin.module.user.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.weltezo.android.manager.social.SocialManager;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.app.AppContext;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.lib.fragmentstack.FragmentStack;

public class LoginActivity extends WeltezoBaseActivity implements IFragmentStack {

    static {
        // Registration happens once, when the class loads, before any instance is created.
        ParallaxBackHelper.getInstance().register(LoginActivity.class);
    }

    public static final String EXTRA_ALI_PHONE_QUICK_LOGIN = "extra_ali_phone_quick_login";
    private FragmentStack mFragmentStackManager;

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra reads as false, which starts with LoginFragment.
        boolean isShowAliPhoneQuickLogin = getExtraSafe().getBoolean(EXTRA_ALI_PHONE_QUICK_LOGIN);
        mFragmentStackManager = new FragmentStack(this, R.id.action_container);
        if (isShowAliPhoneQuickLogin) {
            mFragmentStackManager.push(AliPhoneAuthFragment.newInstance(getExtraSafe()));
        } else {
            mFragmentStackManager.push(LoginFragment.newInstance());
        }

        // The first screen shows the close icon whichever fragment was pushed.
        getHeaderView().getBackView().setImageResource(R.drawable.ic_close);
        final LoginActivity self = this;
        getHeaderView().setBackClickListener(v -> {
            self.mFragmentStackManager.pop();
            // peek after pop returns the new top fragment, whose type picks the icon.
            self.setIvBackImageResource(mFragmentStackManager.peek());
        });
        getHeaderView().setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SocialManager receives every activity result after the base class has handled it.
        SocialManager.getInstance(AppContext.getInstance()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPushFragment(Fragment nextFragment) {
        mFragmentStackManager.push(nextFragment);
        setIvBackImageResource(nextFragment);
    }

    @Override
    public void onBackPressed() {
        // The back key is handled by the fragment stack alone; super.onBackPressed is not called.
        mFragmentStackManager.popSafely();
    }

    private void setIvBackImageResource(Fragment fragment) {
        // LoginFragment gets the close icon; any other fragment, including AliPhoneAuthFragment,
        // gets the back arrow.
        if (fragment instanceof LoginFragment) {
            getHeaderView().getBackView().setImageResource(R.drawable.ic_close);
        } else {
            getHeaderView().getBackView().setImageResource(R.drawable.svg_icon_back);
        }
    }
}
