/*
 * Home screen that shows child list fragments in a ViewPager under a TabLayout. onViewCreated
 * finds the views and sets the header double-click; onActivityCreated runs later and fills the
 * fragment list, attaches the adapter and page listener, then builds and styles the tabs. Page
 * scrolls blend the indicator color, page selection widens preloading and tab selection animates
 * the title. Main-tab clicks and header double-clicks reach the current child fragment by pager
 * index.
 */
package com.draratro.android.module.home.view;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.module.base.ContentListFragment;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.player.global.GlobalPlayController;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.home.TuDingHomeFragment.HomePageAdapter;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends WeltezoBaseFragment implements MainTabClickListener {
   public static final String TAB_NEWEST = "tab_newest";
   private TabLayout mTabLayout;
   private ViewPager mViewPager;
   /**
    * Pager pages by index; scrollCurrentPage and the header handler look fragments up by that same
    * index.
    */
   private List<WeltezoBaseFragment> mFragments = new ArrayList<>(2);

   @Override
   protected int getLayoutResId() {
      return R.layout.fragment_home;
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      initView(view);
   }

   @Override
   public void onHandleNewIntent(Intent intent) {
      super.onHandleNewIntent(intent);
      Bundle args = intent.getExtras();
      if (args == null) {
         return;
      }

      // Only a child_tab extra equal to TAB_NEWEST has an effect, moving the pager to index 2; any
      // other value leaves it where it is.
      String tabName = args.getString("child_tab");
      if (TAB_NEWEST.equals(tabName)) {
         mViewPager.setCurrentItem(2);
      }
   }

   @Override
   public void onActivityCreated(@Nullable Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Cleared first so that a recreated view does not add the fragment a second time.
      mFragments.clear();
      mFragments.add(NewestFragment.newInstance());
      // 设置预加载一页
      mViewPager.setOffscreenPageLimit(1);
      HomePageAdapter adapter = newFragmentPagerAdapter(HomePageAdapter.class);
      adapter.setFragments(mFragments);
      mViewPager.setAdapter(adapter);
      mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
         // One indicator color per page position; the blend reads position and position + 1, so
         // page indices must stay within these three entries.
         private int[] mColors = new int[]{getResources().getColor(R.color.secondary_background3),
               getResources().getColor(R.color.secondary_background4),
               getResources().getColor(R.color.secondary_background5),
         };

         @Override
         public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The last tab has no next color and keeps its own. Otherwise the indicator blends
            // toward the next page by positionOffset, e.g. 0.5 between pages 0 and 1 gives the
            // midpoint of background3 and background4.
            if (position == mTabLayout.getTabCount() - 1) {
               mTabLayout.setSelectedTabIndicatorColor(mColors[position]);
            } else {
               int color = DrawableUtils.evaluateArgb(mColors[position],
                     mColors[position + 1],
                     positionOffset);
               mTabLayout.setSelectedTabIndicatorColor(color);
            }
         }

         @Override
         public void onPageSelected(int position) {
            // 在切换的时候， 判断预加载的数量，及时调整
            int preloadPage = position + 1;
            // Example: selecting position 2 gives 3, which is above the limit of 1, so three pages
            // are kept on each side; the limit only grows.
            if (preloadPage > mViewPager.getOffscreenPageLimit()) {
               mViewPager.setOffscreenPageLimit(preloadPage);
            }
         }

         @Override
         public void onPageScrollStateChanged(int state) {

         }
      });
      // setupWithViewPager creates the tabs from the adapter, so initTabLayout must run after it
      // to find them.
      mTabLayout.setupWithViewPager(mViewPager);
      initTabLayout();
   }

   protected void initView(View v) {
      mTabLayout = v.findViewById(R.id.tab_layout);
      mViewPager = v.findViewById(R.id.view_pager);

      // header click scrolls the current list to top.
      ViewUtils.setDoubleClickListener(v.findViewById(R.id.fl_home_header), it -> {
         try {
            // Throwable is caught so that a double-click before the list is filled, where get
            // fails on the empty list, does not crash.
            int index = mViewPager.getCurrentItem();
            WeltezoBaseFragment frag = mFragments.get(index);
            if (frag instanceof ContentListFragment) {
               ((ContentListFragment) frag).scrollToTop();
            }
         } catch (Throwable e) {
            e.printStackTrace();
         }
      });
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Audio still playing when the home view goes hands over to the notification controls.
      if (GlobalPlayController.getInstance().isPlaying()) {
         GlobalPlayController.getInstance().activate();
      }
   }

   private void animateTabView(TextView textView, boolean isSelected) {
      // A measured view animates by scale; a view not yet laid out has no height to place the
      // pivot, so it gets its final size directly.
      if (textView.getHeight() > 0) {
         // Base size is 16; selection scales it by 1.3125, which matches 21, the size the
         // unmeasured branch sets.
         textView.setTextSize(16);
         if (isSelected) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
         } else {
            // A null typeface resets to the default and drops bold.
            textView.setTypeface(null);
         }
         float scaleFrom;
         float scaleTo;
         if (isSelected) {
            scaleFrom = 1;
            scaleTo = 1.3125f;
         } else {
            scaleFrom = 1.3125f;
            scaleTo = 1;
         }
         // The pivot sits half a text size below the vertical center, e.g. height 100 px and text
         // 48 px give 148 / 200 = 0.74 of the height.
         float posY = ((float) textView.getHeight() + textView.getTextSize()) / (2f * textView.getHeight());
         ScaleAnimation scaleAnimation = new ScaleAnimation(scaleFrom, scaleTo, scaleFrom, scaleTo,
               Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, posY);
         scaleAnimation.setDuration(400);
         scaleAnimation.setInterpolator(input -> EaseInterpolators.scaleInterpolator.getInterpolation(input));
         scaleAnimation.setFillBefore(true);
         // Fill flags hold the start scale before the animation begins and keep the end scale
         // after it ends, because ScaleAnimation does not change the view's real size.
         scaleAnimation.setFillAfter(true);
         textView.startAnimation(scaleAnimation);
      } else {
         if (isSelected) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
         } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTypeface(null);
         }
      }
   }

   private void initTabLayout() {
      // One title per tab; the loop reads titles[i], so the tab count must not exceed the array
      // length.
      String[] titles = new String[]{getResources().getString(com.au.vm.R.string.app_name)};
      int count = mTabLayout.getTabCount();
      for (int i = 0; i < count; i++) {
         View view = getLayoutInflater().inflate(R.layout.tab_user, mTabLayout, false);
         ((TextView) view.findViewById(R.id.text1)).setText(titles[i]);
         TabLayout.Tab tab = mTabLayout.getTabAt(i);
         // Tab padding is cleared so the custom view fills the whole tab.
         ViewCompat.setPaddingRelative(tab.view, 0, 0, 0, 0);
         tab.setCustomView(view);
      }
      mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
         @Override
         public void onTabSelected(TabLayout.Tab tab) {
            View v = tab.getCustomView();
            if (v != null) {
               TextView textView = v.findViewById(R.id.text1);
               animateTabView(textView, true);
            }
         }

         @Override
         public void onTabUnselected(TabLayout.Tab tab) {
            View v = tab.getCustomView();
            if (v != null) {
               TextView textView = v.findViewById(R.id.text1);
               animateTabView(textView, false);
            }
         }

         @Override
         public void onTabReselected(TabLayout.Tab tab) {
            // Reselecting replays the selected style, which also covers select() on a tab that is
            // already current.
            onTabSelected(tab);
         }
      });

      // The listener is added before this call so the first tab gets its selected style; if tab 0
      // is already selected, select() arrives through onTabReselected.
      TabLayout.Tab tab = mTabLayout.getTabAt(0);
      if (tab != null) {
         tab.select();
      }
   }

   /**
    * forward the tab click to the current page
    */
   private void scrollCurrentPage() {
      try {
         int index = mViewPager.getCurrentItem();
         WeltezoBaseFragment frag = mFragments.get(index);
         // Only pages that implement MainTabClickListener get the click; any failure is printed
         // and swallowed.
         if (frag instanceof MainTabClickListener) {
            ((MainTabClickListener) frag).onTabClick();
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onTabClick() {
      scrollCurrentPage();
   }
}
