/*
 * Shows a bottom comment composer that edits a draft-backed text field, lets the user attach one
 * emotion image or insert emoji, and passes the result to PublishCommentViewModel. newInstance
 * stores the arguments, and onViewCreated reads them back. onViewCreated then sets up the input
 * filters and the character counter binding, hands the view model its data and callback from the
 * providers, and opens the keyboard. The GIF button toggles the emotion panel run by the base
 * switch-panel class, and onSwitch swaps the button's icon. Publishing or tapping outside
 * dismisses the dialog, and onDismiss saves the draft in both cases.
 */
package com.draratro.android.comment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.uc.android.lib.valuebinding.binding.TextBindings;
import cn.uc.android.lib.valuebinding.event.view.ViewEvents;

import com.bumptech.glide.Glide;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.EmojiUtils;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.util.NetworkUtil;
import com.weltezo.android.util.SpUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.comment.emotion.EmotionCategoryView;
import com.draratro.android.comment.emotion.LengthLimitFilter;
import com.draratro.android.comment.emotion.OnEmotionClickListener;
import com.draratro.android.module.home.item.ContentItemBindings;
import com.draratro.android.pojo.EmotionInfo;
import com.draratro.android.widget.DraftEditText;
import com.draratro.android.widget.imagelink.ImageLinkFilter;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.BaseSwitchPanelDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 发表评论的底部弹窗
 */
public class PublishCommentDialog extends BaseSwitchPanelDialogFragment<PublishCommentViewModel> {

    /**
     * Uses no draft name, a draft id of -1, no hint and no GIF button.
     */
    public static PublishCommentDialog newInstance(int bizType) {
        return newInstance(bizType, null, -1, null);
    }

    /**
     * Same as the five-argument form with sendGif false, so the GIF button and red dot keep the
     * visibility the layout gives them.
     */
    public static PublishCommentDialog newInstance(int bizType, String draftName, long draftId, String hint) {
        return newInstance(bizType, draftName, draftId, hint, false);
    }

    /**
     * Arguments are stored in fields and also in a Bundle, so they are restored when the fragment is recreated.
     */
    public static PublishCommentDialog newInstance(int bizType, String draftName, long draftId, String hint, boolean sendGif) {
        PublishCommentDialog dialog = new PublishCommentDialog();
        Bundle args = new Bundle();
        args.putInt("biz_type", bizType);
        args.putString("draft_name", draftName);
        args.putLong("draft_id", draftId);
        args.putString("hint", hint);
        args.putBoolean("send_gif", sendGif);
        dialog.setArguments(args);
        dialog.mDraftName = draftName;
        dialog.mDraftId = draftId;
        dialog.mHint = hint;
        dialog.sendGif = sendGif;
        dialog.mBizType = bizType;
        return dialog;
    }

    private String mDraftName;
    private long mDraftId;
    private DraftEditText mDraftEditText;
    private PublishCommentDataProvider mPublishCommentDataProvider;
    private CallbackProvider mCallbackProvider;
    private String mHint;
    private ImageView mIvGif;
    private ImageView mIvGifEmotion;
    private ImageView mIvDeleteGifEmotion;
    /**
     * The single emotion attached to the comment, or null. onEmotionSelected replaces it,
     * clearEmotion resets it, and the publish button sends it along with the text.
     */
    private EmotionInfo mSelectedEmotionInfo;
    private boolean sendGif;
    private int mBizType;
    private EmotionCategoryView mEmotionCategoryView;
    private Drawable mKeyboardDrawable;
    private View mGifRedDot;


    /**
     * Routes the panel's two click kinds: image emotions become the attached preview, and emoji
     * entries are inserted into the text.
     */
    private OnEmotionClickListener myEmotionClickListener = new OnEmotionClickListener() {
        @Override
        //表情实体
        public void onClick(EmotionInfo info) {
            onEmotionSelected(info);
        }

        //emoji文本
        @Override
        public void onClick(com.draratro.android.utils.EmojiUtils.EmojiEntry entry) {
            onEmojiSelected(entry);
        }
    };

    /**
     * Makes the window full width at the bottom, removes the dim behind it and gives it a
     * transparent background; ADJUST_RESIZE lets the window shrink so the input stays above the
     * keyboard.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Bundle values win over the fields, which serve only as defaults when a key is
            // missing.
            mBizType = args.getInt("biz_type", mBizType);
            mDraftName = args.getString("draft_name", mDraftName);
            mDraftId = args.getLong("draft_id", mDraftId);
            mHint = args.getString("hint", mHint);
            sendGif = args.getBoolean("send_gif", sendGif);
        }
        // The biz type must reach the view model before any publish, because publishComment picks
        // its request path from it.
        vm().setBizType(mBizType);
        mDraftEditText = view.findViewById(R.id.et_comment);
        ContentItemBindings.applyLineHeight(mDraftEditText, DensityUtil.dpToPx(21.0F));
        if (!TextUtils.isEmpty(mHint)) {
            mDraftEditText.setHint(mHint);
        }
        // Ties the editor to the draft named by mDraftName and mDraftId, which onDismiss later
        // saves.
        mDraftEditText.setDraftContext(mDraftName, mDraftId, null);
        final List<InputFilter> filters = new ArrayList<>();
        // When the init config enables IME GIFs, pasted image links are turned into an attached
        // emotion. This filter goes into the array before the length cap, so it sees input first.
        if (AppContext.getInitConfig().enableImeGif == 1) {
            ImageLinkFilter filter = new ImageLinkFilter(mDraftEditText) {
                @Override
                public boolean isAllowedSource(String url) {
                    // Refuses the link and shows a toast when the network is unavailable.
                    if (!NetworkUtil.isNetworkAvailable(PublishCommentDialog.this.getContext())) {
                        ToastUtils.showShort("网络貌似不可用~");
                        return false;
                    }
                    return true;
                }

                @Override
                public void onParseStart(String originText) {
                }

                @Override
                public void onImageLoading(String originText, String imageUrl) {

                }

                @Override
                public void onImageReady(String originText, String imageUrl, File file) {
                    // The downloaded file's absolute path becomes a custom emotion, so it is
                    // attached the same way as one picked from the panel.
                    onEmotionSelected(EmotionInfo.customEmotinInfo(file.getAbsolutePath()));
                }

                @Override
                public boolean onImageLoadFailed(String originText, String imageUrl) {
                    // Clears the attachment only when the failed URL matches the selected emotion,
                    // compared ignoring case, so a failure for an older link leaves a newer
                    // selection in place.
                    if (mSelectedEmotionInfo != null && imageUrl.equalsIgnoreCase(mSelectedEmotionInfo.imgUrl)) {
                        clearEmotion();
                    }
                    return false;
                }
            };
            filter.setStatPage("comment");
            filters.add(filter);
        }
        // Caps input at 500, the same limit the character counter shows.
        filters.add(new LengthLimitFilter(500));
        InputFilter[] resultFilters = new InputFilter[filters.size()];
        filters.toArray(resultFilters);
        mDraftEditText.setFilters(resultFilters);
        view.findViewById(R.id.btn_publish).setOnClickListener(v -> {
            // Whitespace-only text counts as empty. For example, '   ' with an emotion attached
            // still publishes with empty content; with no emotion it shows a toast and the dialog
            // stays open.
            String content = mDraftEditText.getText().toString().trim();
            if (content.isEmpty() && mSelectedEmotionInfo == null) {
                Toast.makeText(getContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // dismiss runs right after the request starts, and onDismiss then saves the draft; the
            // result arrives later through the view model's callback.
            vm().publishComment(content, mSelectedEmotionInfo);
            dismiss();
        });//发送评论

        ViewUtils.setThrottledClickListener(view.findViewById(R.id.outside_view), v -> {
            dismiss();
        });

        mIvGif = view.findViewById(R.id.iv_gif);
        mKeyboardDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_keyboard);
        mKeyboardDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.default_text2), PorterDuff.Mode.SRC_IN);
        mGifRedDot = view.findViewById(R.id.red_dot);
        // When sendGif is false, the button keeps the visibility the layout gives it. The red dot
        // shows until the user first opens the panel, and a stored flag records that.
        if (sendGif) {
            mIvGif.setVisibility(View.VISIBLE);
            if (!SpUtils.getBoolean(getContext(), "has_gif_red_dot_clicked", false)) {
                mGifRedDot.setVisibility(View.VISIBLE);
            } else {
                mGifRedDot.setVisibility(View.GONE);
            }
        }

        mIvGifEmotion = view.findViewById(R.id.gif_emotion);
        mIvDeleteGifEmotion = view.findViewById(R.id.delete_gif_emotion);
        mIvDeleteGifEmotion.setOnClickListener(v -> clearEmotion());

        // The same panel view hosts the emotion categories and is what getPanelLayout hands to the
        // base class.
        mEmotionCategoryView = new EmotionCategoryView(view.findViewById(R.id.view_multi_state));
        mEmotionCategoryView.setEmotionClickListener(myEmotionClickListener);

        // Text changes go to the view model, which updates the bound counter label, for example
        // '12/500'.
        vm().bind(PublishCommentViewModel.BINDING_KEY_CHARACTER_COUNT, TextBindings.of(view.findViewById(R.id.tv_char_count)));
        vm().bindViewEvent(PublishCommentViewModel.VE_TEXT_CHANGED, mDraftEditText, ViewEvents.TEXT_CHANGED);

        // The providers are read only here, so the host must set them before the view is created.
        // They are not in the Bundle, so after recreation they are null unless set again.
        if (mPublishCommentDataProvider != null) {
            vm().setPublishCommentData(mPublishCommentDataProvider.get());
        }

        if (mCallbackProvider != null) {
            vm().setCallback(mCallbackProvider.get());
        }

        KeyboardUtils.showKeyboardDelayed(mDraftEditText, getContext()); //弹出输入键盘

        // Toggles the panel. Opening it also hides the red dot and stores the clicked flag, so the
        // dot does not return.
        ViewUtils.setThrottledClickListener(mIvGif, (v) -> {
            if (isPanelShowing()) {
                hidePanel(true);
            } else {
                showPanel();
                if (mGifRedDot.getVisibility() == View.VISIBLE) {
                    mGifRedDot.setVisibility(View.GONE);
                    SpUtils.putBoolean(getContext(), "has_gif_red_dot_clicked", true);
                }
            }
        });
    }

    @Override
    protected void onSwitch(boolean showingPanel) {
        super.onSwitch(showingPanel);
        if (showingPanel) {
            mIvGif.setImageResource(R.drawable.ic_keyboard);
        } else {
            mIvGif.setImageResource(R.drawable.ic_face);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.qx_layout_publish_comment;
    }

    /**
     * These views are looked up on each call, so they are only valid while the fragment's view
     * exists.
     */
    @Override
    protected EditText getEditText() {
        return getView().findViewById(R.id.et_comment);
    }

    @Override
    protected View getPlaceHolder() {
        return getView().findViewById(R.id.view_placeholder);
    }

    @Override
    protected View getPanelLayout() {
        return getView().findViewById(R.id.view_multi_state);
    }

    /**
     * Undoes onEmotionSelected: hides the preview and delete button and drops the selection, so
     * publish sends no image.
     */
    private void clearEmotion() {
        mIvDeleteGifEmotion.setVisibility(View.GONE);
        mIvGifEmotion.setImageDrawable(null);
        mIvGifEmotion.setVisibility(View.GONE);
        mSelectedEmotionInfo = null;
    }

    /**
     * Asks the activity's content root to lay out again once the page shows.
     */
    @Override
    public void onPageShow() {
        super.onPageShow();
        ((ViewGroup) getActivity().findViewById(android.R.id.content)).requestLayout();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Saves the draft on every dismissal, whether after publish or after an outside tap; the null
     * check covers a dismiss before onViewCreated ran.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDraftEditText != null) {
            mDraftEditText.saveDraft();
        }
    }

    /**
     * The host calls this before the dialog shows; onViewCreated is the only place the provider is
     * read.
     */
    public void setPublishCommentDataProvider(PublishCommentDataProvider publishCommentDataProvider) {
        mPublishCommentDataProvider = publishCommentDataProvider;
    }

    public void setCallbackProvider(CallbackProvider callbackProvider) {
        mCallbackProvider = callbackProvider;
    }

    private void onEmojiSelected(com.draratro.android.utils.EmojiUtils.EmojiEntry entry) {
        // Builds an emoji span sized to the editor's text size and inserts it at the selection
        // start.
        SpannableString spannableString = EmojiUtils.buildEmojiText(getContext(), entry.getText(), (int) mDraftEditText.getTextSize());
        mDraftEditText.getEditableText().insert(mDraftEditText.getSelectionStart(), spannableString);
    }

    /**
     * Ignores calls with no context, no info or an empty imgUrl. Otherwise it replaces any earlier
     * selection and loads the image into the preview with Glide.
     */
    private void onEmotionSelected(EmotionInfo emotionInfo) {
        if (getContext() == null || emotionInfo == null || TextUtils.isEmpty(emotionInfo.imgUrl)) {
            return;
        }
        mSelectedEmotionInfo = emotionInfo;
        Glide.with(mIvGifEmotion).load(emotionInfo.imgUrl).into(mIvGifEmotion);
        mIvGifEmotion.setVisibility(View.VISIBLE);
        mIvDeleteGifEmotion.setVisibility(View.VISIBLE);
    }

    /**
     * Supplies the target data the view model publishes against.
     */
    public interface PublishCommentDataProvider {
        PublishCommentViewModel.PublishCommentData get();
    }

    public interface CallbackProvider {
        PublishCommentViewModel.Callback get();
    }
}
