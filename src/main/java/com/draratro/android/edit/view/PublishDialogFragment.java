/*
 * A bottom sheet for the final publish step of an audio article: the user gives a title, may mark
 * the post anonymous, picks tags, then publishes. Nothing is stored in the sheet itself; every
 * change is written straight into the AudioArticleViewModel, which also supplies the starting
 * title, anonymous flag and tag list. onCreateView wires the views and restores that state, and
 * onStart then sizes the window to full width and 500dp high at the bottom of the screen.
 * Publishing is blocked while the view model's title is empty, and it runs through
 * LoginHelper.runAfterLogin. A child tag dialog is opened on request, and its selection is copied
 * back into the view model when it closes.
 */
package com.draratro.android.edit.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.binding.CompoundButtonBindings;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.EmojiInputFilter;
import com.draratro.android.edit.tags.ArticleTagDialogFragment;
import com.draratro.android.edit.viewmodel.AudioArticleViewModel;
import com.draratro.android.widget.flowlayout.FlowLayout;
import com.draratro.android.widget.flowlayout.TagAdapter;
import com.draratro.android.widget.flowlayout.TagFlowLayout;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;

import java.util.List;

public class PublishDialogFragment extends WeltezoBaseDialogFragment {

    private TagFlowLayout mTagFlowLayout;

    private AudioArticleViewModel mViewModel;
    private Button mBtnPublish;
    private View mAddTagContainer;
    private EditText mEtTitle;
    private TextView mTvCount;
    private ImageView mIvClose;
    /**
     * Created on the first tap on the add-tags area and reused after that; its dismiss listener is
     * set again on every open.
     */
    private ArticleTagDialogFragment mTagDialogFragment;

    /**
     * The view model is kept in a field, not in the arguments bundle. createViewModel hands back
     * this same instance, or the host activity's one when the system has rebuilt the sheet.
     */
    public static PublishDialogFragment newInstance(AudioArticleViewModel viewModel) {
        PublishDialogFragment fragment = new PublishDialogFragment();
        // 设置参数
        Bundle args = new Bundle();
        // The bundle is left empty; the view model reaches the sheet only through the field below.
        fragment.setArguments(args);
        fragment.mViewModel = viewModel;
        return fragment;
    }

    @Override
    protected BaseViewModel createViewModel() {
        if (mViewModel == null) {
            // Going through the activity gives the sheet the same instance that anything else
            // asking this provider for AudioArticleViewModel on that activity receives.
            mViewModel = VmProviders.of(requireActivity()).get(AudioArticleViewModel.class);
        }
        return mViewModel;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // From here on mViewModel is used without a null check, so newInstance or createViewModel
        // must have set it already.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // 关闭弹窗
        mIvClose = view.findViewById(R.id.close);
        mIvClose.setOnClickListener(v -> dismiss());

        // 标题
        mEtTitle = view.findViewById(R.id.title);
        // 发布按钮
        mBtnPublish = view.findViewById(R.id.publish);

        // 是否匿名
        CheckBox cbAnonymous = view.findViewById(R.id.cb_anonymous);

        // The checkbox is shown only when the view model supports anonymous posting.
        if (mViewModel.isSupportAnonymous()) {
            cbAnonymous.setVisibility(View.VISIBLE);
        } else {
            cbAnonymous.setVisibility(View.GONE);
        }

        // Maps the checked state to the draft's integer form: 1 for checked, 0 for unchecked, the
        // same value isAnonymous is compared with below.
        cbAnonymous.setOnCheckedChangeListener(
                (buttonView, isChecked) -> mViewModel.updateAnonymous(isChecked ? 1 : 0));

        if (mViewModel.isSupportAnonymous()) {
            mViewModel.bind("key_is_anonymous",
                    mViewModel.getAudioArticleDraftInfoData().isAnonymous == 1,
                    CompoundButtonBindings.checked(cbAnonymous));
        } else {
            // When anonymous posting is not supported, the key is bound to false whatever the
            // draft holds, so the hidden box stays unchecked.
            mViewModel.bind("key_is_anonymous", false, CompoundButtonBindings.checked(cbAnonymous));
        }

        ViewUtils.setThrottledClickListener(mBtnPublish, v -> {
            // The check reads the view model's title, not the EditText; on an empty title it shows
            // a short toast and stops.
            if (TextUtils.isEmpty(mViewModel.getTitle())) {
                ToastUtils.showShort("标题不能为空");
                return;
            }
            // The callback ignores its isLoggedIn flag, and the runnable that LoginHelper returns
            // is handed to the base class through setDelayAction.
            setDelayAction(LoginHelper.runAfterLogin(getContext(), isLoggedIn -> mViewModel.onPublishClick()));
        });

        // 字数
        mTvCount = view.findViewById(R.id.count);
        // The length limit of 30 matches the "/30" counter text; emoji input is filtered as well.
        mEtTitle.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(30),
                new EmojiInputFilter()
        });

        // 多行显示
        mEtTitle.setSingleLine(false);
        mEtTitle.setHorizontallyScrolling(false);

        // 已有标题时，恢复输入
        String title = mViewModel.getTitle();
        // When the title is empty, the counter keeps whatever text the layout gives it.
        if (!TextUtils.isEmpty(title)) {
            mEtTitle.setText(title);
            mEtTitle.setSelection(title.length());
            mTvCount.setText(title.length() + "/30");
        }

        // Called once by hand because the watcher below is not registered yet, so restoring the
        // text above neither writes back to the view model nor updates the button.
        updatePublishBtnState(mEtTitle.getText().length());

        mEtTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is pushed to the view model, and the counter and button follow it;
                // for example, typing "ab" shows "2/30" and enables publishing.
                mViewModel.updateTitle(s.toString());
                mTvCount.setText(s.length() + "/30");
                updatePublishBtnState(s.length());
            }
        });

        // 添加标签
        mAddTagContainer = view.findViewById(R.id.add_tags_container);
        ViewUtils.setThrottledClickListener(mAddTagContainer, v -> handleAddTags());

        // 标签列表
        mTagFlowLayout = view.findViewById(R.id.tag_list);
        mTagFlowLayout.setAdapter(new TagAdapter<HashTagInfo>() {
            @Override
            public View getView(FlowLayout parent, int position, HashTagInfo t) {
                // Each tag is inflated fresh from item_publish_dialog_tag and shows only its name;
                // attachToRoot is false because the flow layout adds the view itself.
                View v = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_publish_dialog_tag, mTagFlowLayout, false);
                TextView tvTagName = v.findViewById(R.id.tv_tag_name);
                tvTagName.setText(t.name);
                return v;
            }
        });

        mTagFlowLayout.setOnTagClickListener((tagView, position, parent) -> {
            // Tapping a tag removes it by position from the view model's list, stores the list
            // back, and redraws the tags from that same list.
            List<HashTagInfo> list = mViewModel.getSelectedTagList();
            list.remove(position);
            mViewModel.setSelectedTagList(list);

            if (mTagFlowLayout.getAdapter() != null) {
                mTagFlowLayout.getAdapter().setData(list);
            }
            return true;
        });

        List<HashTagInfo> selectedTagList = mViewModel.getSelectedTagList();

        // An empty or missing tag list leaves the adapter without data, so no tags are drawn.
        if (!CollectionUtil.isEmpty(selectedTagList)) {
            if (mTagFlowLayout.getAdapter() != null) {
                mTagFlowLayout.getAdapter().setData(selectedTagList);
            }
        }

        // 点击空白区域不消失
        getDialog().setCanceledOnTouchOutside(false);

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.DialogAnimation);
        }

        return view;
    }

    private void updatePublishBtnState(int length) {
        // A length of 0 dims the button to half alpha and disables it, while a length of 5 shows
        // it at full alpha and enabled.
        if (length <= 0) {
            mBtnPublish.setAlpha(0.5f);
            mBtnPublish.setEnabled(false);
        } else {
            mBtnPublish.setAlpha(1f);
            mBtnPublish.setEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is set up in onStart because its attributes are applied to the dialog window
        // that is shown.
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = DensityUtil.dp(500.0f);
            lp.gravity = Gravity.BOTTOM;
            dialogWindow.setAttributes(lp);
            // ColorDrawable(0) is fully transparent, so only the layout's own background shows,
            // over a 0.3 dim of the screen behind.
            dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
            dialogWindow.setDimAmount(0.3f);
        }
    }

    private void handleAddTags() {
        if (mTagDialogFragment == null) {
            mTagDialogFragment =
                    ArticleTagDialogFragment.newInstance(7, true);
        }
        // The tag dialog starts from the view model's current selection each time it opens.
        mTagDialogFragment.setSelectedTags(mViewModel.getSelectedTagList());
        // On dismiss, the tag dialog's selection is shown in the flow layout first and then stored
        // in the view model.
        mTagDialogFragment.setOnDismissListener(dialog -> {
            if (mTagFlowLayout.getAdapter() != null) {
                mTagFlowLayout.getAdapter().setData(mTagDialogFragment.getSelectTags());
            }
            mViewModel.setSelectedTagList(mTagDialogFragment.getSelectTags());
        });
        // Shown with the child fragment manager so that the tag dialog belongs to this sheet.
        mTagDialogFragment.showFragment(getChildFragmentManager());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_publish_dialog;
    }

    @Override
    public int getTheme() {
        return R.style.ArticlePublishDialogStyle;
    }
}
