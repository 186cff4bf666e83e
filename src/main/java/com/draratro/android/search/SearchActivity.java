/*
 * Hosts the search screen as one SearchMainFragment in the action_container of an empty layout
 * that has no default header. onCreate reuses a fragment that is already attached, for example
 * after the activity is recreated, and adds a new one only when none exists. Back presses go to
 * the fragment first, and the activity handles them only when the fragment does not consume them.
 */
package com.draratro.android.search;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.draratro.android.stat.utextend.PageStatTracker;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

/**
 * 搜索页面会有两个状态。一个就是搜索的推荐界面，一个就是搜索结果页面。
 * 这两个page的内容，由{@link SearchMainFragment}通过FragmentController进行管理。
 */
@ParallaxBack(edgeMode = ParallaxBack.EdgeMode.EDGE)
public class SearchActivity extends WeltezoBaseActivity {

  private SearchMainFragment mFragment;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    PageStatTracker.getInstance().attach(this);

    // After recreation the fragment manager has already restored the fragment, so looking it up
    // first prevents a second copy from being added.
    mFragment = (SearchMainFragment) getSupportFragmentManager().findFragmentById(R.id.action_container);
    if (mFragment == null) {
      FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
      mFragment = new SearchMainFragment();
      trans.add(R.id.action_container, mFragment);
      // Commits even if the activity state has already been saved, at the risk of losing this
      // transaction if that state is restored later.
      trans.commitAllowingStateLoss();
    }
  }

  @Override
  public void onBackPressed() {
    // A true result means the fragment consumed the back press, so the activity stays open.
    if (mFragment.onBackPressed()) {
      return;
    }

    super.onBackPressed();
  }

  @Override
  protected int getLayoutResID() {
    return R.layout.activity_empty;
  }

  @Override
  protected boolean showDefaultHeaderView() {
    return false;
  }

}
