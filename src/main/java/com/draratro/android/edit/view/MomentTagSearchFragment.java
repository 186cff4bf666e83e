/*
 * Runs a bottom dialog where the user picks up to five hashtags for a post. It swaps between a
 * tag-browse child fragment and a search-result child fragment, depending on whether the search
 * box has focus. The starting selection comes in through the arguments and lives in
 * mSelectedTagList. Each new selection goes to the view model, which fills the horizontal
 * selected-tag strip, and to both child fragments so their item states match. The view model
 * watches the search box and sends back search text for the result fragment. A tag removed from
 * the strip comes back as an event that unselects it in both children.
 */
package com.draratro.android.edit.view;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.ParcelableBundleUtils;
import com.weltezo.android.util.KeyboardUtils;
import com.draratro.android.comment.emotion.LengthLimitFilter;
import com.draratro.android.edit.binding.SelectedTagBinding;
import com.draratro.android.edit.listener.OnTagCreateListener;
import com.draratro.android.edit.listener.OnTagItemClickListener;
import com.draratro.android.edit.viewmodel.MomentTagSearchViewModel;
import com.draratro.android.stat.PageName;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 发帖搜索标签界面
 */
@PageName(value = "publish_tag")
public class MomentTagSearchFragment extends WeltezoBaseDialogFragment<MomentTagSearchViewModel> {

    private RecyclerView mSelectedTagListView;

    private EditText mEtSearch;

    private ImageView mIvDelete;

    private MomentTagFragment mMomentTagFragment;

    private MomentTagSearchResultFragment mMomentTagSearchResultFragment;

    /**
     * The child fragment now visible. switchContent compares against it to skip a transaction when
     * the target is already showing.
     */
    private WeltezoBaseFragment mCurrentShowContent;

    private static final String TAG_MOMENT_TAG = "tag_moment_tag";

    private static final String TAG_MOMENT_TAG_SEARCH_RESULT = "tag_moment_tag_search_result";

    private TextView mTvCancel;

    private ViewGroup mSearchContainer;

    private Transition mTransition;

    private ViewGroup mRootContainer;

    private View mSelectedTagContainer;

    /**
     * Newest tag first, because addSelectTagInfo inserts at index 0. It is null when
     * setSelectedTags was never called, until the first tag is added.
     */
    private List<HashTagInfo> mSelectedTagList;

    private static final String ARG_SELECTED_TAG_LIST = "arg_selected_tag_list";

    private TextView mTvFinish;

    public static MomentTagSearchFragment newInstance() {
        return new MomentTagSearchFragment();
    }

    /**
     * Writes into the existing arguments bundle when there is one, so other arguments are kept. It
     * only takes effect if called before onViewCreated, which reads the list back.
     */
    public void setSelectedTags(List<HashTagInfo> tagInfoList) {

        Bundle argumentsSafe = getArguments();
        argumentsSafe = ParcelableBundleUtils
                .putParcelableList(argumentsSafe != null ? argumentsSafe : new Bundle(),
                        ARG_SELECTED_TAG_LIST, tagInfoList);
        setArguments(argumentsSafe);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_moment_tag_search;
    }

    @Override
    public int getTheme() {
        return R.style.ArticleTagDialogStyle;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read once per view creation. A null result is handled later in handleAddSelectTagInfo.
        mSelectedTagList = ParcelableBundleUtils.getParcelableList(getArgumentsSafe(),
                ARG_SELECTED_TAG_LIST);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // On a fresh start both children are created and added under fixed tags. After a restore
        // the FragmentManager has already recreated them, so they are found by tag rather than
        // added again. Listeners and the selected list are not part of saved state, so they are
        // set in both branches.
        if (savedInstanceState == null) {
            mMomentTagFragment = MomentTagFragment.newInstance();
            mMomentTagFragment.setOnTagItemClickListener(mTagItemClickListener);
            mMomentTagFragment.setSelectedTagList(mSelectedTagList);
            mMomentTagSearchResultFragment = MomentTagSearchResultFragment.newInstance();
            mMomentTagSearchResultFragment.setOnTagItemClickListener(mTagItemClickListener);
            mMomentTagSearchResultFragment.setOnTagCreateListener(mTagCreateListener);
            mMomentTagSearchResultFragment.setSelectedTagList(mSelectedTagList);
            fragmentTransaction.add(R.id.action_container, mMomentTagFragment, TAG_MOMENT_TAG)
                    .add(R.id.action_container, mMomentTagSearchResultFragment,
                            TAG_MOMENT_TAG_SEARCH_RESULT);
        } else {
            mMomentTagFragment = (MomentTagFragment) getChildFragmentManager()
                    .findFragmentByTag(TAG_MOMENT_TAG);
            mMomentTagFragment.setOnTagItemClickListener(mTagItemClickListener);
            mMomentTagFragment.setSelectedTagList(mSelectedTagList);
            mMomentTagSearchResultFragment = (MomentTagSearchResultFragment) getChildFragmentManager()
                    .findFragmentByTag(TAG_MOMENT_TAG_SEARCH_RESULT);
            mMomentTagSearchResultFragment.setOnTagItemClickListener(mTagItemClickListener);
            mMomentTagSearchResultFragment.setOnTagCreateListener(mTagCreateListener);
            mMomentTagSearchResultFragment.setSelectedTagList(mSelectedTagList);
        }
        // Whichever branch ran, the dialog opens on the browse fragment with the results hidden.
        fragmentTransaction.hide(mMomentTagSearchResultFragment).show(mMomentTagFragment);
        fragmentTransaction.commit();
        mCurrentShowContent = mMomentTagFragment;

        mRootContainer = view.findViewById(R.id.root_layout);

        mEtSearch = view.findViewById(R.id.tv_content);
        mEtSearch.setText("");
        // 设置长度限制
        mEtSearch.setFilters(new InputFilter[]{
                new LengthLimitFilter(15)});
        // The cancel button's visibility serves as the "search mode" flag, so repeated focus
        // events don't switch content twice. This listener reads mTvCancel, which is only assigned
        // further down but before any focus change can arrive.
        mEtSearch.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (mTvCancel.getVisibility() == View.GONE) {
                    handleGetFocus();
                }
            } else {
                if (mTvCancel.getVisibility() == View.VISIBLE) {
                    handleLostFocus();
                }
            }
        });
        // The search key only hides the keyboard. The actual query reaches the result fragment
        // through the view model's vme_update_search_content event.
        mEtSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // 隐藏键盘
                KeyboardUtils.hideKeyboard(mEtSearch, getContext());
                return true;
            }
            return false;
        });
        mIvDelete = view.findViewById(R.id.iv_et_delete);
        mTvFinish = view.findViewById(R.id.finish);

        // This is the same view later stored in mTvCancel. It starts hidden, which puts the focus
        // logic in browse mode.
        final TextView cancel = view.findViewById(R.id.tv_cancel);
        cancel.setVisibility(View.GONE);
        mSearchContainer = view.findViewById(R.id.search_container);

        ViewUtils.setThrottledClickListener(mIvDelete, v -> mEtSearch.setText(""));
        // Finish clears the query, goes back to the browse fragment and closes the dialog. The
        // selection stays in the view model, where getSelectTags reads it.
        ViewUtils.setThrottledClickListener(mTvFinish, v -> {
            mEtSearch.setText("");
            switchContent(mMomentTagSearchResultFragment, mMomentTagFragment);
            dismiss();
        });

        mTvCancel = view.findViewById(R.id.tv_cancel);
        ViewUtils.setThrottledClickListener(mTvCancel, v -> handleLostFocus());
        mSelectedTagContainer = view.findViewById(R.id.selected_tag_container);
        mSelectedTagListView = view.findViewById(R.id.selected_tag_list);

        // Adds a 4dp transparent gap on the right of each selected-tag chip.
        SpaceItemDecoration decoration = new SpaceItemDecoration(
                ContextCompat.getColor(getContext(), android.R.color.transparent), SpaceItemDecoration.SIDE_RIGHT,
                (side, position, index) -> DensityUtil.dp2px(4.0F));

        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mSelectedTagListView)
                .setLayoutManager(new LinearLayoutManager(getContext(),
                        RecyclerView.HORIZONTAL, false))
                .setItemDecoration(decoration).setClickHandler("ve_click_selected_item",
                        vm())
                .addItemBinder(new SelectedTagBinding(vm()))
                .build();
        // Bound empty here. The list is filled once setSelectedTagList runs below.
        vm().bind("selected_tag_list",
                Collections.emptyList(), binding);
        // Animates the selected-tag strip in or out. A null value is treated as "no tags".
        vm().bindVmEventHandler("vme_has_selected_tag_list",
                (VmEventHandler<Boolean>) hasSelectedTag -> {
            TransitionManager.beginDelayedTransition(mRootContainer, mTransition);
            if (hasSelectedTag != null && hasSelectedTag) {
                mSelectedTagContainer.setVisibility(View.VISIBLE);
            } else {
                mSelectedTagContainer.setVisibility(View.GONE);
            }
        });
        vm().bindVmEventHandler("vme_update_search_content",
                (VmEventHandler<String>) this::updateSearchContent);
        // A chip removed from the strip is unselected in both children. If nothing is left
        // selected while results are showing, the keyboard is brought back up.
        vm().bindVmEventHandler("vme_delete_selected_tag_item",
                (VmEventHandler<HashTagInfo>) hashTagInfo -> {
            mMomentTagFragment.unselectTag(hashTagInfo);
            mMomentTagSearchResultFragment.unselectTag(hashTagInfo);
            if (CollectionUtil.isEmpty(vm().getSelectedTags())
                    && mCurrentShowContent == mMomentTagSearchResultFragment) {
                KeyboardUtils.showKeyboard(mEtSearch, getContext());
            }
        });
        vm().setSelectedTagList(mSelectedTagList);
        vm().registerSearch(mEtSearch);
        // One 200ms AutoTransition is shared by the strip and search-bar animations.
        mTransition = new AutoTransition();
        mTransition.setDuration(200);
    }

    private void updateSearchContent(String content) {
        mMomentTagSearchResultFragment.search(content);
    }

    /**
     * Leaves search mode: back to browse, result panels reset, query and focus cleared, cancel
     * animated away, keyboard hidden. clearFocus fires the focus listener while cancel is still
     * visible, so this method runs once more nested inside itself. switchContent returns early on
     * that nested run.
     */
    private void handleLostFocus() {
        switchContent(mMomentTagSearchResultFragment, mMomentTagFragment);
        mMomentTagSearchResultFragment.reset();
        mEtSearch.setText("");
        mEtSearch.clearFocus();
        TransitionManager.beginDelayedTransition(mSearchContainer, mTransition);
        mTvCancel.setVisibility(View.GONE);
        // 隐藏键盘
        KeyboardUtils.hideKeyboard(mEtSearch);
    }

    /**
     * Enters search mode by showing the result fragment and animating the cancel button in.
     */
    private void handleGetFocus() {
        switchContent(mMomentTagFragment, mMomentTagSearchResultFragment);
        TransitionManager.beginDelayedTransition(mSearchContainer, mTransition);
        mTvCancel.setVisibility(View.VISIBLE);
    }

    /**
     * Only checks whether next is already showing. It trusts the caller that current is the
     * visible one.
     */
    private void switchContent(WeltezoBaseFragment current, WeltezoBaseFragment next) {
        if (mCurrentShowContent == next) {
            return;
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.hide(current).show(next).commit();
        mCurrentShowContent = next;
    }

    // ------------------------------------TAG界面事件区------------------------------------
    public List<HashTagInfo> getSelectTags() {
        return vm().getSelectedTags();
    }

    /**
     * Tag taps from either child fragment go through the same add path.
     */
    private OnTagItemClickListener mTagItemClickListener = hashTagInfo -> handleAddSelectTagInfo(
            hashTagInfo);

    /**
     * A newly created tag is selected right away, and the query is cleared.
     */
    private OnTagCreateListener mTagCreateListener = new OnTagCreateListener() {
        @Override
        public void onCreate(HashTagInfo hashTagInfo) {
            handleAddSelectTagInfo(hashTagInfo);
            mEtSearch.setText("");
        }
    };

    /**
     * The recent-used list is updated before any check, so a duplicate or over-limit tag is still
     * recorded. Duplicates are matched by id. For example, with five tags selected, a new id shows
     * the limit toast, while an id already in the list does nothing.
     */
    private void handleAddSelectTagInfo(HashTagInfo tagInfo) {
        if (tagInfo == null) {
            return;
        }
        vm().updateRecentUsedList(tagInfo);

        if (mSelectedTagList == null) {
            mSelectedTagList = new ArrayList<>();
        }
        boolean isExit = false;
        if (!CollectionUtil.isEmpty(mSelectedTagList)) {
            for (HashTagInfo hashTagInfo : mSelectedTagList) {
                if (hashTagInfo.id == tagInfo.id) {
                    isExit = true;
                    break;
                }
            }
            if (!isExit) {
                if (mSelectedTagList.size() >= 5) {
                    ToastUtils.showShort("最多只能添加5个标签喔");
                } else {
                    addSelectTagInfo(tagInfo);
                }
            }
        } else {
            addSelectTagInfo(tagInfo);
        }
    }

    /**
     * Inserts at the front. It then syncs the view model's strip and both children's item states
     * with the same tag.
     */
    private void addSelectTagInfo(HashTagInfo tagInfo) {
        mSelectedTagList.add(0, tagInfo);
        vm().setSelectedTagList(mSelectedTagList);
        mMomentTagFragment.selectTag(tagInfo);
        mMomentTagSearchResultFragment.selectTag(tagInfo);
    }

    // ------------------------------------TAG界面事件区结束------------------------------------

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Anchors the dialog at the bottom with a 0.5 dim. Its height is 7/8 of the screen, so a
        // 2400px screen gives 2100px. If the reported screen height is 0, it falls back to 550dp.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        int height = DensityUtil.getScreenHeight() == 0 ? DensityUtil.dp2px(550.0F) :
                DensityUtil.getScreenHeight() * 7 / 8;
        lp.height = height;
        lp.dimAmount = 0.5f;
        window.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
