/*
 * Shows a tag picker dialog where the user moves hashtags from a recommended list into a selected
 * list and can remove them again. The static factories store the biz type, the maximum number of
 * selections and the back-icon flag in the arguments bundle, and setSelectedTags adds preselected
 * tags to that same bundle. onViewCreated reads these arguments, sets up the views, starts
 * ArticleTagViewModel with them and then binds both RecyclerViews, the loading state and the click
 * handlers to the view model. Callers read the result through getSelectTags.
 */
package com.draratro.android.edit.tags;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.au.vm.Binding;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ParcelableBundleUtils;
import com.draratro.android.widget.recycler.AutoLineFeedLayoutManager;
import com.draratro.android.widget.recycler.MaxLinesLinearLayoutManager;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;

import java.util.List;

public class ArticleTagDialogFragment extends WeltezoBaseDialogFragment<ArticleTagViewModel> {

  private static final String ARG_BIZ_TYPE = "arg_biz_type";
  private static final String ARG_MAX_SELECT_COUNT = "arg_max_select_count";
  private static final String ARG_SHOW_BACK_ICON = "arg_show_back_icon";
  private static final String SELECTED_TAGS = "selected_tags";
  private RecyclerView mRvRecommend;
  private RecyclerView mRvSelected;
  /**
   * Overwritten in onViewCreated from the arguments, where getInt falls back to 0 if no biz type
   * was stored, so this 7 only holds before the view exists.
   */
  private int mBizType = 7;
      /**
       * Has to be read before initViews runs, because initViews uses it to decide which header
       * icons are visible.
       */
      private boolean showBackIcon = false;

  public static ArticleTagDialogFragment newInstance(int bizType) {
    ArticleTagDialogFragment dialog = new ArticleTagDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(ARG_BIZ_TYPE, bizType);
    dialog.setArguments(bundle);
    return dialog;
  }

  /**
   * Only this factory stores a max count; the other two leave it out, so onViewCreated falls back
   * to 5.
   */
  public static ArticleTagDialogFragment newInstance(int bizType, int maxSelectCount) {
    ArticleTagDialogFragment dialog = new ArticleTagDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(ARG_BIZ_TYPE, bizType);
    bundle.putInt(ARG_MAX_SELECT_COUNT, maxSelectCount);
    dialog.setArguments(bundle);
    return dialog;
  }
    
    /**
     * Both the back icon shown here and the close icon it replaces call onCloseClick, so either
     * one dismisses the dialog.
     */
    public static ArticleTagDialogFragment newInstance(int bizType, boolean showBackIcon) {
        ArticleTagDialogFragment dialog = new ArticleTagDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_BIZ_TYPE, bizType);
        bundle.putBoolean(ARG_SHOW_BACK_ICON, showBackIcon);
        dialog.setArguments(bundle);
        return dialog;
    }

  /**
   * Adds the tags to the existing arguments bundle instead of replacing it, so the biz type and
   * flags are kept; it only has an effect if called before onViewCreated, which is where the list
   * is read.
   */
  public void setSelectedTags(List<HashTagInfo> tags) {
    Bundle bundle = ParcelableBundleUtils.putParcelableList(getArgumentsSafe(),SELECTED_TAGS, tags);
    setArguments(bundle);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The arguments are read first because initViews depends on showBackIcon, and doBinding needs
    // the RecyclerViews that initViews looks up; vm().init fills the lists and the loading state
    // before doBinding attaches them.
    mBizType = getArgumentsSafe().getInt(ARG_BIZ_TYPE);
        showBackIcon = getArgumentsSafe().getBoolean(ARG_SHOW_BACK_ICON);

    initViews(view);

      int maxSelectCount =  getArgumentsSafe().getInt(ARG_MAX_SELECT_COUNT, 5);
    List<HashTagInfo> tags = ParcelableBundleUtils.getParcelableList(getArgumentsSafe(),SELECTED_TAGS);
    // init throws IllegalArgumentException when maxSelectCount is 0 or less, for example when a
    // caller passes 0 to the two-argument factory.
    vm().init(tags,mBizType, maxSelectCount);

    doBinding();
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    // Anchors the window to the bottom of the screen with a fixed height of 500dp and a 30% dim
    // behind it; tapping outside cancels the dialog.
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    Window window = dialog.getWindow();

    WindowManager.LayoutParams attributes = window.getAttributes();
    attributes.gravity = Gravity.BOTTOM;
    attributes.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    attributes.height = DensityUtil.dp2px(500f);
    attributes.dimAmount = 0.3f;

    window.setAttributes(attributes);

    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }

  private void initViews(View view) {
    int radius = DensityUtil.dp2px(10f);
    view.findViewById(R.id.rl_root).setBackground(DrawableUtils
        .createSolidDrawableWithRadii(Color.WHITE, new float[]{radius, radius, 0, 0}));

    mRvRecommend = view.findViewById(R.id.rv_tag_recommend);
    mRvSelected = view.findViewById(R.id.rv_tag_selected);
    
    TextView tvRecommend = view.findViewById(R.id.tv_recommend);
    ImageView ivClose = view.findViewById(R.id.iv_close);
    ImageView ivBack = view.findViewById(R.id.iv_back);

    if (showBackIcon) {
        //显示返回按钮，隐藏“推荐”&关闭按钮
        tvRecommend.setVisibility(View.GONE);
        ivClose.setVisibility(View.GONE);
        ivBack.setVisibility(View.VISIBLE);
    }

    // Gaps in pixels, shared by both layout managers: 8dp horizontally and 12dp vertically between
    // tags.
    int horizontalSpace = DensityUtil.dp2px(8f);
    int verticalSpace = DensityUtil.dp2px(12f);

    //RecyclerView
    MaxLinesLinearLayoutManager recommendLayoutManager = new MaxLinesLinearLayoutManager(
        mRvRecommend, 3, horizontalSpace, verticalSpace);
    mRvRecommend.setLayoutManager(recommendLayoutManager);

    AutoLineFeedLayoutManager selectedLayoutManager = new AutoLineFeedLayoutManager(mRvSelected,
        horizontalSpace, verticalSpace);
    mRvSelected.setLayoutManager(selectedLayoutManager);
  }

  private void doBinding() {
    // Each list gets an item layout that shows the tag name through the prop_TAG_NAME key, plus a
    // click handler in the view model: a recommended tag moves into the selected list, and a
    // selected tag is removed.
    new Binding(this)
        .bindList(mRvRecommend, vm().mRecommendList)
        .bindItemSingleTypeView(mRvRecommend, R.layout.recommend_tag_item, binding -> {
          View root = binding.findViewById(R.id.tag_root);
          DrawableUtils.roundCorners(root, DensityUtil.dp2px(14f));
          binding.bindViewProperties(R.id.tv_tag_name, new String[]{"prop_TAG_NAME"});
        })
        .bindListItemClick(mRvRecommend, vm()::onRecommendTagClick)

        .bindList(mRvSelected, vm().mSelectedList)
        .bindItemSingleTypeView(mRvSelected, R.layout.tag_item, binding -> {
          binding.bindViewProperties(R.id.tv_tag_name, new String[]{"prop_TAG_NAME"});
        })
        .bindListItemClick(mRvSelected, vm()::onDeleteTagClick)

        .bindProperty(vm().mLoadingState, state -> updateLoadingState(state))

        .bindProperty(vm().isAutoDismiss,isAutoDimiss -> {
            // The view model sets this flag after a pick when at most one tag may be selected, so
            // a single pick closes the dialog.
            if (isAutoDimiss) {
                dismiss();
            }
        })
        .bindClick(R.id.rl_root, view1 -> {
        })
        .bindClick(R.id.iv_close, this::onCloseClick)
        .bindClick(R.id.iv_back,this::onCloseClick)
        .bindClick(R.id.tv_retry, vm()::onRetryClick);
  }

  void onCloseClick(Object view) {
    dismiss();
  }

  private void updateLoadingState(int state) {
    // STATE_IDLE leaves the views unchanged. The other three states switch the loading view, the
    // error block and the recommended list so that exactly one of them is visible; tv_retry
    // reloads only when nothing is loading.
    switch (state) {
      case ArticleTagViewModel.STATE_IDLE:
        break;
      case ArticleTagViewModel.STATE_LOADING:
        getView().findViewById(R.id.v_loading).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.ll_load_error).setVisibility(View.GONE);
        mRvRecommend.setVisibility(View.GONE);
        break;
      case ArticleTagViewModel.STATE_LOAD_SUCCESS:
        getView().findViewById(R.id.v_loading).setVisibility(View.GONE);
        getView().findViewById(R.id.ll_load_error).setVisibility(View.GONE);
        mRvRecommend.setVisibility(View.VISIBLE);
        break;
      case ArticleTagViewModel.STATE_LOAD_ERROR:
        getView().findViewById(R.id.v_loading).setVisibility(View.GONE);
        getView().findViewById(R.id.ll_load_error).setVisibility(View.VISIBLE);
        mRvRecommend.setVisibility(View.GONE);
        break;
    }
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.layout_article_tag_selection;
  }

  /**
   * Builds a new list from the selected items' HashTagInfo and skips any item that has none.
   */
  public List<HashTagInfo> getSelectTags() {
    return vm().getSelectedTags();
  }

  @Override
  public int getTheme() {
    return R.style.ArticleTagDialogStyle;
  }
}
