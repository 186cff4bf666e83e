/*
 * Builds the same tabbed emotion picker as EmotionCategoryFragment, but from view delegates
 * instead of fragments. initContent shows the loading state, finds the pager and tabs, and binds
 * the view model's three events to the empty, error and content states. On the loaded event, tab
 * titles are built from the category list, a private PagerAdapter creates page delegates on
 * demand, and tab custom views are restyled on selection. Both the adapter and the title list read
 * the view model's category list, so its size sets the page count.
 */
package com.draratro.android.comment.emotion;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.au.utils.collection.CollectionUtil;
import com.google.android.material.tabs.TabLayout;
import com.draratro.android.app.AppContext;
import com.draratro.android.pojo.EmotionCategoryInfo;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.R;

import java.util.ArrayList;
import java.util.List;

/** 表情分类页面 */
public class EmotionCategoryView extends BaseEmotionPageDelegate {
  private TabLayout tabLayout;
  private ViewPager viewPager;

  @Override
  protected BaseViewModel createViewModel() {
    // Routes the base class's view-model creation through createEmotionCategoryViewModel, which
    // subclasses may override.
    return createEmotionCategoryViewModel();
  }

  public EmotionCategoryView(View rootView) {
    super(rootView);
  }

  protected EmotionCategoryViewModel createEmotionCategoryViewModel() {
    // Building this view model starts the category request at once, because its constructor calls
    // the fetch.
    return new EmotionCategoryViewModel(AppContext.getApplication());
  }

  @Override
  protected void initContent() {
    getRootView().setBackgroundColor(Color.WHITE);
    getViewDelegate().showLoading();

    viewPager = getRootView().findViewById(R.id.viewpager);
    tabLayout = getRootView().findViewById(R.id.tab_layout);

    getViewModel().bindVmEventHandler(EmotionCategoryViewModel.VME_EMOTION_CATEGORY_EMPTY, this::onEmptyEvent);
    getViewModel().bindVmEventHandler(EmotionCategoryViewModel.VME_EMOTION_CATEGORY_ERROR, this::onErrorEvent);
    getViewModel().bindVmEventHandler(EmotionCategoryViewModel.VME_EMOTION_CATEGORY_LOADED, this::onLoadedEvent);
  }

  private void onEmptyEvent(Object param) {
    getViewDelegate().showEmpty();
  }

  private void onErrorEvent(Object param) {
    getViewDelegate().showError();
  }

  private void onLoadedEvent(Object param) {
    initContentView();
    getViewDelegate().showContent();
  }

  private void initContentView() {
    // The cast is needed because getViewModel returns the base type; the object is the one made by
    // createEmotionCategoryViewModel.
    List<EmotionCategoryInfo> categoryInfoList =
        ((EmotionCategoryViewModel) getViewModel()).getEmotionCategoryInfoList();
    List<String> titleList = new ArrayList<>();

    // This is page 0's title. Each category then adds its name, so title i matches adapter page i.
    titleList.add("表情");
    for (EmotionCategoryInfo categoryInfo : categoryInfoList) {
      titleList.add(categoryInfo.categoryName);
    }

    MyPagerAdapter pageAdapter = new MyPagerAdapter();
    viewPager.setAdapter(pageAdapter);
    // setupWithViewPager makes one tab per adapter page. For example, 3 categories give 4 tabs and
    // 4 titles.
    tabLayout.setupWithViewPager(viewPager);

    for (int i = 0; i < tabLayout.getTabCount(); i++) {
      TabLayout.Tab tab = tabLayout.getTabAt(i);
      if (tab != null) {
        View tabView = LayoutInflater.from(getRootView().getContext())
            .inflate(R.layout.view_emotion_tab, tabLayout, false);
        TextView textView = tabView.findViewById(R.id.name);
        textView.setText(titleList.get(i));
        tab.setCustomView(tabView);
      }
    }

    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    // Registered before tab 0 is selected below. Reselection routes to onTabSelected, so tab 0 is
    // styled bold even if it is already selected.
    tabLayout.addOnTabSelectedListener(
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
            onTabSelected(tab);
          }
        });

    TabLayout.Tab tab = tabLayout.getTabAt(0);
    if (tab != null) {
      tab.select();
    }
  }

  private void changeTabNameStyle(TextView textView, boolean selected) {
    if (selected) {
      textView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text1));
      textView.setTypeface(Typeface.DEFAULT_BOLD);
    } else {
      textView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text3));
      textView.setTypeface(null);
    }
  }

  /**
   * Pager over view delegates; each delegate is created once, cached in mSubViews by its page
   * position and reused when its page comes back.
   */
  private class MyPagerAdapter extends PagerAdapter {
    /**
     * Keyed by page position. The capacity of 3 is only an initial sizing hint.
     */
    private SparseArray<BaseEmotionPageDelegate> mSubViews = new SparseArray<>(3);

    @Override
    public int getCount() {
      // One emoji page plus one page per category; for example, 3 categories give 4 pages.
      return CollectionUtil.size(
          ((EmotionCategoryViewModel) getViewModel()).getEmotionCategoryInfoList()) + 1;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
      BaseEmotionPageDelegate view = mSubViews.get(position);

      if (view == null) {
        // Position 0 maps to the emoji page, and every other position maps to a category page.
        switch (position == 0 ? 0 : 1) {
          case 0:
            View rootView = LayoutInflater.from(container.getContext())
                .inflate(R.layout.fragment_emoji_list, container, false);
            view = new EmojiListDelegate(rootView);
            break;
          case 1:
          case 2:
            // Page position p shows category p-1, because page 0 is the emoji grid. For example,
            // position 2 shows the second category.
            EmotionCategoryInfo categoryInfo = ((EmotionCategoryViewModel) getViewModel())
                .getEmotionCategoryInfoList().get(position - 1);
            View contentView = LayoutInflater.from(container.getContext())
                .inflate(R.layout.fragment_emotion_list, container, false);
            view = new EmotionCategoryDelegate(contentView, categoryInfo);
            break;
          default:
            break;
        }

        if (view != null) {
          // The listener is set once, at creation. Cached delegates keep the listener they were
          // given.
          view.setEmotionClickListener(emotionClickListener);
          mSubViews.put(position, view);
        }
      }

      if (view != null) {
        // The root view is both added and returned as the page key, and isViewFromObject compares
        // it by identity.
        container.addView(view.getRootView());
        return view.getRootView();
      }
      return null;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
      BaseEmotionPageDelegate view = mSubViews.get(position);
      if (view != null) {
        // Only detaches the view. The delegate stays in mSubViews, so returning to the page
        // reattaches the same delegate instead of building a new one.
        container.removeView(view.getRootView());
      }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
      return view == object;
    }
  }
}
