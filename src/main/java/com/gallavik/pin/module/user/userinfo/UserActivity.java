/*
 * Hosts a single UserFragment, built from the launch extras, inside the layout container. The
 * activity shows no default header and uses an edge-only parallax swipe-back.
 */
package com.gallavik.pin.module.user.userinfo;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

/**
 * 用户主页
 */
@ParallaxBack(edgeMode = ParallaxBack.EdgeMode.EDGE)
public class UserActivity extends WeltezoBaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the FragmentManager has already restored the fragment.
        if (getSupportFragmentManager().findFragmentByTag("tag_user_fragment") == null) {
            UserFragment userFragment = UserFragment.newInstance(getExtraSafe());
            // commitAllowingStateLoss lets the add proceed even after state has been saved,
            // accepting that the transaction may then be lost.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_container, userFragment, "tag_user_fragment")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_user;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }
}
