/*
 * Shows emotion pickers as swipeable pages under a scrollable tab strip. The view model fetches
 * the categories, and onViewCreated shows the loading state and maps each of its three events to
 * the empty, error or content state. On the loaded event, initContentView builds one emoji-grid
 * page followed by one EmotionListFragment per category, in list order, with a title list kept
 * parallel to the pages. It then gives every tab a custom view whose name is restyled on
 * selection. Tapping the error view shows loading again and asks the view model to fetch anew.
 */
package com.draratro.android.comment.emotion;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.weltezo.android.util.StateViewFinder;
import com.draratro.android.pojo.EmotionCategoryInfo;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;

import java.util.ArrayList;
import java.util.List;

public class EmotionCategoryFragment extends WeltezoBaseFragment<EmotionCategoryViewModel> {
  private TabLayout mTabLayout;
  private ViewPager mViewPager;
  /**
   * Pages in tab order: index 0 is the emoji grid and index n is category n-1. The adapter is
   * handed this same list.
   */
  private List<WeltezoBaseFragment> mFragments = new ArrayList<>(2);
  /**
   * Copied into each child page when initContentView creates it, so it must be set before the
   * loaded event. A later call does not reach pages already built.
   */
  private OnEmotionClickListener mEmotionClickListener;

  public static EmotionCategoryFragment newInstance() {
    return new EmotionCategoryFragment();
  }

  public void setOnEmotionClickListener(OnEmotionClickListener mEmotionClickListener) {
    this.mEmotionClickListener = mEmotionClickListener;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    view.setBackgroundColor(Color.WHITE);
    getViewDelegate().showLoading();
    super.onViewCreated(view, savedInstanceState);

    mViewPager = view.findViewById(R.id.viewpager);
    mTabLayout = view.findViewById(R.id.tab_layout);

    vm().bindVmEventHandler(EmotionCategoryViewModel.VME_EMOTION_CATEGORY_EMPTY,
        (Object o) -> getViewDelegate().showEmpty());
    vm().bindVmEventHandler(EmotionCategoryViewModel.VME_EMOTION_CATEGORY_ERROR,
        (Object o) -> getViewDelegate().showError());
    vm().bindVmEventHandler(EmotionCategoryViewModel.VME_EMOTION_CATEGORY_LOADED, (Object o) -> {
      initContentView();
      getViewDelegate().showContent();
    });
  }

  private void initContentView() {
    List<EmotionCategoryInfo> categoryInfoList = vm().getEmotionCategoryInfoList();
    List<String> titleList = new ArrayList<>();

    EmojiListFragment emojiListFragment = new EmojiListFragment();
    emojiListFragment.setOnEmotionClickListener(mEmotionClickListener);
    mFragments.add(emojiListFragment);
    titleList.add("表情");

    // Titles stay index-aligned with mFragments. For example, categories [A, B] give pages [emoji,
    // A, B] and titles [the fixed first title, A's name, B's name].
    for (EmotionCategoryInfo categoryInfo : categoryInfoList) {
      EmotionListFragment emotionListFragment = EmotionListFragment.newInstance(categoryInfo);
      emotionListFragment.setOnEmotionClickListener(mEmotionClickListener);
      mFragments.add(emotionListFragment);
      titleList.add(categoryInfo.categoryName);
    }

    EmotionListPageAdapter pageAdapter = newFragmentPagerAdapter(EmotionListPageAdapter.class);
    pageAdapter.setData(mFragments, titleList);
    mViewPager.setAdapter(pageAdapter);
    // setupWithViewPager creates one tab per adapter page, so the loop below can index titleList
    // by tab position.
    mTabLayout.setupWithViewPager(mViewPager);

    for (int i = 0; i < mTabLayout.getTabCount(); i++) {
      TabLayout.Tab tab = mTabLayout.getTabAt(i);
      if (tab != null) {
        // The custom view replaces the default tab label. Only its name text is set here; colour
        // and weight come from changeTabNameStyle through the listener.
        View tabView = getLayoutInflater().inflate(R.layout.view_emotion_tab, mTabLayout, false);
        TextView textView = tabView.findViewById(R.id.name);
        textView.setText(titleList.get(i));
        tab.setCustomView(tabView);
      }
    }

    mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    // Registered before tab 0 is selected below, so the first tab gets the selected style through
    // this listener.
    mTabLayout.addOnTabSelectedListener(
        new TabLayout.OnTabSelectedListener() {
          @Override
          public void onTabSelected(TabLayout.Tab tab) {
            View tabView = tab.getCustomView();
            if (tabView != null) {
              TextView textView = tabView.findViewById(R.id.name);
              changeTabNameStyle(textView, true);
            }
          }

          @Override
          public void onTabUnselected(TabLayout.Tab tab) {
            View tabView = tab.getCustomView();
            if (tabView != null) {
              TextView textView = tabView.findViewById(R.id.name);
              changeTabNameStyle(textView, false);
            }
          }

          @Override
          public void onTabReselected(TabLayout.Tab tab) {
            // Reselection restyles too. If tab 0 is already selected when select() runs below, the
            // call arrives here and the tab still turns bold.
            onTabSelected(tab);
          }
        });

    TabLayout.Tab tab = mTabLayout.getTabAt(0);
    if (tab != null) {
      tab.select();
    }
  }

  /**
   * Selected names use default_text1 and bold. Unselected names use default_text3 and a null
   * typeface, which TextView treats as its default typeface.
   */
  private void changeTabNameStyle(TextView textView, boolean selected) {
    if (selected) {
      textView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text1));
      textView.setTypeface(Typeface.DEFAULT_BOLD);
    } else {
      textView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text3));
      textView.setTypeface(null);
    }
  }

  @Override
  protected void onEmptyViewShown(View emptyView) {
    super.onEmptyViewShown(emptyView);
    // Replaces the empty-state info text and hides the empty view's other text view.
    StateViewFinder.findEmptyInfoView(emptyView).setText("暂无资源");
    StateViewFinder.findEmptyTextView(emptyView).setVisibility(View.GONE);
  }

  @Override
  protected void onErrorViewShown(View errorView) {
    super.onErrorViewShown(errorView);
    // Hides only the error view's text view; the rest of the error view stays visible.
    StateViewFinder.findErrorTextView(errorView).setVisibility(View.GONE);
  }

  @Override
  public void onErrorClick(View view) {
    super.onErrorClick(view);
    // Shows loading before the new request. The view model's next event then moves the page to
    // empty, error or content.
    getViewDelegate().showLoading();
    vm().refresh();
  }

  @Override
  protected int getContentLayoutResId() {
    return R.layout.fragment_emotion_category;
  }
}
