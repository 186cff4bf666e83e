/*
 * Shows a vertical list of emotion-text category tabs next to a container that holds one child
 * list fragment per category. doBinding wires the view model: the tab list arrives under
 * "key_emotion_text_tab_list", tab clicks go back to the view model, and a
 * "vm_event_switch_category" event shows the fragment for that category. When the category list
 * arrives under "key_emotion_text_view_pager", one EmotionTextListFragment is added per category
 * and the first is shown. The FragmentController is created in onActivityCreated, before
 * vm().loadData() is called. The loading, error and empty state views are each shifted 50dp
 * upward.
 */
package com.gallavik.pin.module.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.airbnb.lottie.LottieAnimationView;
import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.ResourceColorUtils;
import com.weltezo.android.util.StateViewFinder;
import com.melbelio.easylib.base.view.FragmentController;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.lib.base.component.StateViewBinder;
import com.gallavik.pin.module.text.pojo.EmotionTextCategory;

import java.util.Collection;
import java.util.List;

public class EmotionTextFragment extends WeltezoBaseFragment<EmotionTextViewModel> {

  // fragment的tag前缀，加上分类ID，就形成了最终tag
  private static final String PREFIX_FRAGMENT_TAG = "prefix_emotion_text_fragment_";

  /**
   * Category tabs. Each row is rendered by CategoryTabBinder through the RecyclerViewBinding built
   * in doBinding.
   */
  private RecyclerView mRvEmotionTextTab;
  /**
   * Manages the child list fragments in R.id.fl_fragment_container, looked up by the tag from
   * fragmentTag. It stays null until onActivityCreated.
   */
  private FragmentController mFragmentController;

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mRvEmotionTextTab = view.findViewById(R.id.rv_emotion_text_tab);
    doBinding();
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Must run before vm().loadData(), because the switch-category handler and the category-list
    // observer registered in doBinding both call mFragmentController.
    initFragmentController();
    setStateViewClickListener(new StateViewBinder(getViewDelegate(), vm()));
    vm().loadData();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Child fragments belong to the child fragment manager, so the hint is forwarded only once
    // this fragment is added. Only children that are added and whose hint differs are updated, so
    // unchanged children get no redundant call.
    if (isAdded()) {
      // keep all children fragment in sync with this fragment
      Collection<Fragment> fragments = mFragmentController.getAllFragments();
      for (Fragment fragment : fragments) {
        if (fragment.isAdded()) {
          if (fragment.getUserVisibleHint() != isVisibleToUser) {
            fragment.setUserVisibleHint(isVisibleToUser);
          }
        }
      }
    }
  }

  private void initFragmentController() {
    mFragmentController =
        new FragmentController(R.id.fl_fragment_container, getChildFragmentManager());
  }

  /**
   * For example, a category with id 7 gives "prefix_emotion_text_fragment_7". The same category
   * always yields the same tag, which is how showFragment finds the fragment that
   * addFragmentWithArgs registered for it.
   */
  private String fragmentTag(@NonNull EmotionTextCategory.Category category) {
    return PREFIX_FRAGMENT_TAG + category.id;
  }

  private void doBinding() {
    mRvEmotionTextTab.setLayoutManager(
        new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    // Tab clicks are passed to the view model under "view_event_click_category". The view model
    // then decides whether to send the switch-category event.
    RecyclerViewBinding binding =
        new RecyclerViewBinding.Builder()
            .setRecyclerView(mRvEmotionTextTab)
            .addItemBinder(new CategoryTabBinder())
            .setClickHandler("view_event_click_category", vm())
            .build();
    vm().bind("key_emotion_text_tab_list", binding);

    vm().bindVmEventHandler(
        "vm_event_switch_category",
        new VmEventHandler<EmotionTextCategory.Category>() {

          @Override
          public void onEvent(EmotionTextCategory.Category data) {
            switchCategory(data);
          }

          public void switchCategory(EmotionTextCategory.Category category) {
            // A null category is ignored and the currently shown child fragment stays.
            if (category != null) {
              String tag = fragmentTag(category);
              mFragmentController.showFragment(tag);
            }
          }
        });

    vm().bind(
        "key_emotion_text_view_pager",
        new ValueObserver<List<EmotionTextCategory.Category>>() {
          @Override
          protected void onValueChanged(List<EmotionTextCategory.Category> categories) {
            // A null or empty list adds and shows nothing; this check also keeps categories.get(0)
            // below from being reached on an empty list.
            if (CollectionUtil.isEmpty(categories)) {
              return;
            }
            // Each child gets its category id and that category's text list, fetched from the view
            // model at this moment, as arguments.
            for (EmotionTextCategory.Category category : categories) {
              mFragmentController.addFragmentWithArgs(
                  fragmentTag(category),
                  EmotionTextListFragment.class,
                  EmotionTextListFragment.newBundle(
                      category.id, vm().getEmotionTextList(category.id)));
            }
            // The first category is shown only after every category's fragment has been added.
            mFragmentController.showFragment(fragmentTag(categories.get(0)));
          }
        });
  }

  @Override
  protected String customPageName() {
    return "emotion_text_fragment";
  }

  @Override
  protected int getLoadingLayoutId() {
    return R.layout.layout_simple_loading;
  }

  @Override
  protected int getEmptyLayoutId() {
    return R.layout.layout_simple_empty;
  }

  @Override
  protected int getErrorLayoutId() {
    return R.layout.layout_simple_error;
  }

  @Override
  public void onEmptyClick(View view) {
    super.onEmptyClick(view);
    // Both the empty and the error state views retry by calling loadData again.
    vm().loadData();
  }

  @Override
  public void onErrorClick(View view) {
    super.onErrorClick(view);
    vm().loadData();
  }

  @Override
  protected void onLoadingViewShown(View view) {
    super.onLoadingViewShown(view);
    LottieAnimationView progressLottie = StateViewFinder.findProgressLottie(view);
    // The LayoutParams cast is only valid when the parent is a FrameLayout. For any other parent,
    // the 50dp upward shift (a negative top margin) is skipped.
    if (progressLottie.getParent() instanceof FrameLayout) { // 向上移
      FrameLayout.LayoutParams layoutParams =
          (FrameLayout.LayoutParams) progressLottie.getLayoutParams();
      layoutParams.topMargin = -DensityUtil.dp2px(50.0F);
      progressLottie.setLayoutParams(layoutParams);
    }
  }

  @Override
  protected void onErrorViewShown(View view) {
    super.onErrorViewShown(view);
    View button = StateViewFinder.findErrorButton(view);
    // Same upward shift for the error button, applied only when its parent is a LinearLayout so
    // the cast holds.
    if (button.getParent() instanceof LinearLayout) { // 向上移
      LinearLayout.LayoutParams layoutParams =
          (LinearLayout.LayoutParams) button.getLayoutParams();
      layoutParams.topMargin = -DensityUtil.dp2px(50.0F);
      button.setLayoutParams(layoutParams);
    }
  }

  @Override
  protected void onEmptyViewShown(View view) {
    super.onEmptyViewShown(view);
    View tv = StateViewFinder.findEmptyTextView(view);
    // Same upward shift for the empty-state text.
    if (tv.getParent() instanceof LinearLayout) {
      LinearLayout.LayoutParams layoutParams =
          (LinearLayout.LayoutParams) tv.getLayoutParams();
      layoutParams.topMargin = -DensityUtil.dp2px(50.0F);
      tv.setLayoutParams(layoutParams);
    }
  }

  @Override
  protected int getContentLayoutResId() {
    return R.layout.fragment_text_emotion_text;
  }

  /**
   * Binds each tab row's R.id.tv_name. The full category sets both the title and the style. A
   * separate boolean value restyles the selection without touching the text.
   */
  private static class CategoryTabBinder
      extends ItemBinder<EmotionTextCategory.Category> {

    @Override
    public int getLayoutResId() {
      return R.layout.item_emotion_text_tab;
    }

    /**
     * Selected tabs get a white background, the default_text1 color and bold type. Unselected tabs
     * get no background, default_text3 and normal type.
     */
    private void setSelectedStyle(TextView textView, boolean selected) {
      if (selected) {
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextColor(ResourceColorUtils.getColor(R.color.default_text1));
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
      } else {
        textView.setBackground(null);
        textView.setTextColor(ResourceColorUtils.getColor(R.color.default_text3));
        // TextView.setTypeface(tf, NORMAL) applies tf unchanged, so an already bold typeface would
        // stay bold. Typeface.create(..., NORMAL) first derives the non-bold variant of the same
        // family.
        textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
      }
    }

    @Override
    protected void bindItemView(
        RecyclerView parent, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
      itemViewBinding.bind(
          R.id.tv_name,
          new ValueBinding<TextView, EmotionTextCategory.Category>(
              itemViewBinding.getView(R.id.tv_name),
              (tv, category) -> {
                // A null category leaves the row's current text and style untouched.
                if (category == null) {
                  return;
                }
                tv.setText(category.title);
                setSelectedStyle(tv, category.selected);
              }));

      // Lets a selection change under "key_emotion_text_category_selected" update only the style,
      // leaving the title as it is.
      itemViewBinding.bind(
          "key_emotion_text_category_selected",
          new ValueBinding<TextView, Boolean>(
              itemViewBinding.getView(R.id.tv_name),
              (tv, selected) -> setSelectedStyle(tv, selected)));
    }

    @Override
    protected void bindItemData(
        RecyclerView parent,
        RecyclerViewBinding.ItemDataBinding itemDataBinding,
        EmotionTextCategory.Category dataItem,
        int adapterPosition) {
      // The category becomes the value for R.id.tv_name, which feeds the ValueBinding registered
      // in bindItemView.
      itemDataBinding.setData(R.id.tv_name, dataItem);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
      return null;
    }
  }
}
