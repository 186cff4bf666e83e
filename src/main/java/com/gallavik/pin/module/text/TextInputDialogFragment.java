/*
 * Shows a bottom-anchored, full-window dialog where the user types poster text, inserts emotion
 * text items from a horizontal list, picks a text colour, and is asked to download fonts that are
 * not yet present. Font ids, a suggested length and a hard length limit come in through the
 * arguments bundle. onViewCreated finds the views and sizes the bottom panel from a stored
 * keyboard height; onActivityCreated then binds lists and events to the dialog's own
 * TextInputViewModel and seeds it from the activity-scoped PosterEditViewModel. Edits go from the
 * text watcher into the dialog model and out as previews on the shared model; confirm commits them
 * and onDismiss cancels any uncommitted change.
 */
package com.gallavik.pin.module.text;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.BaseItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEvents;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.au.utils.collection.CollectionUtil;
import com.evroza.android.poster.model.EmotionEditableText;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.util.SpUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.KeyboardHeightProvider;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.TextWatcherAdapter;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;
import com.gallavik.pin.module.text.pojo.TextColor;
import com.gallavik.pin.module.text.pojo.TextFont;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the keyboard height observer so the KeyboardHeightComponent registered in
 * onActivityCreated can resize the bottom panel and close the dialog when the keyboard goes away.
 */
@SuppressWarnings("ConstantConditions")
public class TextInputDialogFragment extends WeltezoBaseDialogFragment<TextInputViewModel>
        implements KeyboardHeightProvider.KeyboardHeightObserver {
    private RecyclerView mRvEmotionText;
    private RecyclerView mRvTextColors;
    private EditText mEditText;
    private TextView mTvSuggestTextNum;
    private TextView mTvLimitedTextNum;
    private ImageView mIvSwitch;
    private ImageView mIvConfirm;

    /**
     * Read from the arguments in onActivityCreated; 0 means not set, and a positive limit hides
     * the suggestion label.
     */
    private int mSuggestTextNum;
    private int mLimitedTextNum;

    /**
     * Kept in a field so the preview handler in doBinding can detach and re-attach this same
     * instance while it rewrites the text.
     */
    private TextWatcherAdapter mTextWatcher;
    private View mInputContainer;
    /**
     * Activity-scoped editor model shared with the screen that opened the dialog; it supplies the
     * starting text and receives previews, colour, reloaded fonts and the confirmed text, while
     * vm() holds this dialog's editing state.
     */
    private PosterEditViewModel mViewModel;

    /**
     * Which bottom panel is shown: TEXT shows the font download area with the keyboard, COLOR
     * shows the colour list with the keyboard hidden. Only switchTextColorAndKeyboard changes it.
     */
    @Switch
    private String mUISwitch = Switch.TEXT;
    /**
     * Bottom panel whose height is set to the keyboard height so the colour list or download area
     * occupies the space the keyboard would.
     */
    private View mContainerView;

    @Deprecated
    public static TextInputDialogFragment newInstance() {
        return new TextInputDialogFragment();
    }

    /**
     * Packs the three values read back in onActivityCreated. The font ids are copied into an
     * ArrayList because the bundle stores only that list type, so a null fontIds throws here.
     */
    public static TextInputDialogFragment newInstance(List<Integer> fontIds, int suggestTextNum, int limitTextNum) {
        TextInputDialogFragment dialogFragment = new TextInputDialogFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList(EXTRA_FONT_IDS, new ArrayList<>(fontIds));
        args.putInt(EXTRA_SUGGEST_TEXT_NUM, suggestTextNum);
        args.putInt(EXTRA_LIMIT_TEXT_NUM, limitTextNum);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    private static final String EXTRA_FONT_IDS = "extra_font_ids";
    private static final String EXTRA_SUGGEST_TEXT_NUM = "extra_suggest_text_num";
    private static final String EXTRA_LIMIT_TEXT_NUM = "extra_limit_text_num";

    /**
     * Runs once the dialog window exists: the window fills the screen, anchors content at the
     * bottom, and has a transparent, undimmed background so whatever lies behind stays visible and
     * the blank top view can catch taps.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.gravity = Gravity.BOTTOM;
            window.setAttributes(wlp);

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.0f);
        }
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        AppLogger.info("onPageShow...");
    }

    @Override
    public int getTheme() {
        return R.style.CommentDialogStyle;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_text_input_dialog;
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Fetched through the activity's provider so this dialog shares one instance with the
        // opening screen; the null check keeps an instance already assigned.
        if (mViewModel == null) {
            mViewModel = VmProviders.of(getActivity()).get(PosterEditViewModel.class);
        }

        // Tapping the blank area above the panel closes the dialog, which still passes through
        // onDismiss and its rollback.
        ViewUtils.setThrottledClickListener(rootView.findViewById(R.id.top_blank_view), v -> dismiss());

        mRvEmotionText = rootView.findViewById(R.id.rv_emotion_text);
        addExposureViewContainer(mRvEmotionText);

        mRvTextColors = rootView.findViewById(R.id.rv_text_color);
        mTvSuggestTextNum = rootView.findViewById(R.id.tv_suggest_text_num);
        mTvLimitedTextNum = rootView.findViewById(R.id.tv_limited_text_num);
        mIvSwitch = rootView.findViewById(R.id.iv_switch);
        mEditText = rootView.findViewById(R.id.et_text_input);
        mIvConfirm = rootView.findViewById(R.id.iv_confirm);
        mInputContainer = rootView.findViewById(R.id.input_container);

        // Taps on the switch container flip between the colour list and the keyboard.
        getViewDelegate().setOnClickListener(R.id.iv_switch_container, v -> {
            switchTextColorAndKeyboard();
        });

        //web font dialog
        mTvDownloadFontName = rootView.findViewById(R.id.tv_download_font_name);
        mTvDownloadFont = rootView.findViewById(R.id.tv_download_font);
        DrawableUtils.roundCorners(mTvDownloadFont);

        mContainerView = rootView.findViewById(R.id.layout_container);
        mDownloadFontView = rootView.findViewById(R.id.layout_download_font);
        mFlDownloading = rootView.findViewById(R.id.fl_downloading);
        mIvDownloading = rootView.findViewById(R.id.iv_downloading);
        // Spins around its own centre once every 2000 ms, endlessly, with a linear interpolator
        // for even speed; it is attached now but only seen once the downloading frame is made
        // visible.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        mIvDownloading.setAnimation(rotateAnimation);
        mTvDownloading = rootView.findViewById(R.id.tv_downloading);

        // All download views start hidden; the vm_event_download_fonts binding decides later
        // whether to show the prompt or open the keyboard.
        hideFontDownloadContainer();

        // Size the panel to the last known keyboard height
        MarginLayoutParams layoutParams = (MarginLayoutParams) mContainerView.getLayoutParams();
        // Uses the height saved by onKeyboardHeightChanged, or 278 dp before any height has been
        // stored, so the panel opens near keyboard size instead of jumping when the keyboard
        // appears.
        int keyboardHeight = SpUtils.getInt(AppContext.getContext(), "key_keyboard_height",
                DensityUtil.dp2px(278));
        layoutParams.height = keyboardHeight;
        mContainerView.setLayoutParams(layoutParams);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.info("onActivityCreated...");
        // Passes this fragment as the height observer and ties the component to this fragment's
        // lifecycle.
        getLifecycle().addObserver(new KeyboardHeightComponent(getActivity(), this));
        doBinding();

        vm().loadTextColors();

        // The shared model's current text seeds the dialog model; when present, its emotion maps
        // rebuild the spans and the cursor moves to the end. This runs before the text watcher is
        // attached below, so seeding is not reported as an edit. A null text leaves the field
        // empty.
        EmotionEditableText emotionEditableText = mViewModel.getText();
        vm().setEmotionEditableText(emotionEditableText);
        if (emotionEditableText != null) {
            SpannableStringBuilder spannableString =
                    EmotionTextManager.getInstance().buildSpannableFromMaps(emotionEditableText.getText(), emotionEditableText.mEmotionTextMapList);
            mEditText.setText(spannableString);
            mEditText.setSelection(spannableString.length());
        }

        // A positive limit becomes a hard LengthFilter that cuts input beyond it; 0, which
        // Bundle.getInt also returns for a missing key, means no limit and hides the limit label.
        mLimitedTextNum = getArgumentsSafe().getInt(EXTRA_LIMIT_TEXT_NUM);
        if (mLimitedTextNum > 0) {
            mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mLimitedTextNum)});
            mTvLimitedTextNum.setVisibility(View.VISIBLE);
        } else {
            mTvLimitedTextNum.setVisibility(View.GONE);
        }
        AppLogger.info("limitTextNum " + mLimitedTextNum);

        vm().setLimitedTextNum(mLimitedTextNum);

        List<Integer> fontIds = getArgumentsSafe().getIntegerArrayList(EXTRA_FONT_IDS);
        // Handed to the dialog model, which reports through vm_event_download_fonts whether any of
        // them still need downloading.
        vm().setFontIds(fontIds);
        AppLogger.info("fontIds " + fontIds);

        mSuggestTextNum = getArgumentsSafe().getInt(EXTRA_SUGGEST_TEXT_NUM);
        vm().setSuggestTextNum(mSuggestTextNum);
        AppLogger.info("suggestTextNum " + mSuggestTextNum);

        // The suggestion label shows only with no hard limit and a positive suggestion: limit 0
        // with suggestion 20 shows it, while limit 30 hides it whatever the suggestion.
        if (mLimitedTextNum == 0) {
            if (mSuggestTextNum > 0) {
                mTvSuggestTextNum.setVisibility(View.VISIBLE);
            } else {
                mTvSuggestTextNum.setVisibility(View.GONE);
            }
        } else {
            mTvSuggestTextNum.setVisibility(View.GONE);
        }

        // Created and attached only while the field is still null, so one fragment instance does
        // not stack watchers on the field.
        if (mTextWatcher == null) {
            mTextWatcher = new TextWatcherAdapter() {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    AppLogger.info("s = " + s);
                    mViewModel.updateTextPreview(vm().getEmotionEditableText());
                }

                @Override
                protected void onTextOperation(String operation, CharSequence charSequence, CharSequence changedTextSequence, int start) {
                    AppLogger.info("operation = " + operation + "，charSequence = " + charSequence + ",changedCharSequence = " + changedTextSequence + ",start = " + start);
                    vm().onTextChanged(operation, charSequence, changedTextSequence, start);
                }
            };

            mEditText.addTextChangedListener(mTextWatcher);
        }

        // The text is committed to the shared model before dismiss, so onDismiss sees the updated
        // state when it checks for unsaved edits. The keyboard is then hidden from the field.
        ViewUtils.setThrottledClickListener(mIvConfirm, v -> {
            mViewModel.updateText(vm().getEmotionEditableText());
            dismiss();
            KeyboardUtils.hideKeyboard(mEditText);
        });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs whichever way the dialog closes, including confirm, the blank tap and the
        // keyboard-hide path, so an edit still marked dirty is cancelled here before the emotion
        // text state is refreshed.
        super.onDismiss(dialog);
        if (mViewModel.isCurrentTextDirty()) {
            mViewModel.cancelTextEdit();
        }
        mViewModel.updateTextSayingEmotionText();
    }

    /**
     * Set once a real keyboard height has been seen; until then a small height is taken as the
     * keyboard not having opened yet rather than as it closing.
     */
    private boolean mKeyBoardHeightConfirm;

    @Override
    public void onKeyboardHeightChanged(int keyboardHeight, int orientation) {
        AppLogger.info("onKeyboardHeightChanged: " + keyboardHeight + ",dp = " + DensityUtil.px2dp(keyboardHeight));
        // Heights above the device minimum count as an open keyboard: the panel takes that height
        // and it is saved for the next dialog. A smaller height after a confirmed open means the
        // keyboard went away; in TEXT mode that closes the dialog, while in COLOR mode the
        // keyboard was hidden on purpose, so the dialog stays.
        if (keyboardHeight > DensityUtil.getKeyboardMinHeight(getContext())) {
            MarginLayoutParams layoutParams = (MarginLayoutParams) mContainerView.getLayoutParams();
            layoutParams.height = keyboardHeight;
            mContainerView.setLayoutParams(layoutParams);

            SpUtils.putInt(AppContext.getContext(), "key_keyboard_height", keyboardHeight);
            mKeyBoardHeightConfirm = true;
        } else if (mKeyBoardHeightConfirm) {
            if (!Switch.COLOR.equals(mUISwitch)) {
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Connects each view to a key or event on the dialog model: two horizontal lists, two count
     * labels, the font download prompt and the download lifecycle events.
     */
    private void doBinding() {
        final int itemSpace = DensityUtil.dp2px(12.5f);
        final int leftMargin = DensityUtil.dp2px(15);

        // Adds the same 12.5 dp gap on the right of every emotion group, whatever the position.
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(0, SpaceItemDecoration.SIDE_RIGHT, new
                SpaceItemDecoration.ItemDecorationProvider() {
                    @Override
                    public int itemDecorationSize(int side, int position, int index) {
                        return itemSpace;
                    }
                });

        mRvEmotionText.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mRvEmotionText.addItemDecoration(spaceItemDecoration);
        RecyclerViewBinding emotionTextDataBinding =
                new RecyclerViewBinding.Builder().setRecyclerView(mRvEmotionText)
                        .addItemBinder(new EmotionTextGroupItemBinder(2, (emotionTextGroup,
                                                                          position, emotionText) -> {

                            vm().onSelectEmotionText(emotionTextGroup, position, emotionText);
                        }, new EmotionTextGroupItemBinder.ViewBindingListener() {
                            @Override
                            public void onBindView(ViewGroup itemRecyclerView) {
                                addExposureViewContainer(itemRecyclerView);
                            }

                            @Override
                            public void onDetachViews(List<ViewGroup> views) {
                                if (!CollectionUtil.isEmpty(views)) {
                                    for (ViewGroup view : views) {
                                        removeExposureViewContainer(view);
                                    }
                                }
                            }
                        }))
                        .build();
        vm().bind("key_emotion_text", emotionTextDataBinding);

        // Handles the model rewriting the text itself: the watcher is removed while the spans are
        // rebuilt so setText does not feed back into onTextChanged, the old cursor offset is put
        // back, and the preview is pushed by hand because the watcher missed this change.
        vm().bindVmEventHandler("vm_event_update_edit_text_preview",
                new VmEventHandler<EmotionEditableText>() {
                    @Override
                    public void onEvent(EmotionEditableText emotionEditableText) {
                        mEditText.removeTextChangedListener(mTextWatcher);
                        SpannableStringBuilder spannableString = EmotionTextManager.getInstance().buildSpannable(vm().getEmotionEditableText());
                        int oldSelectionStart =  mEditText.getSelectionStart();
                        mEditText.setText(spannableString);
                        mEditText.setSelection(oldSelectionStart);
                        mEditText.addTextChangedListener(mTextWatcher);
                        mViewModel.updateTextPreview(vm().getEmotionEditableText());
                    }
                });

        // 设置textColor
        final int colorSpace = DensityUtil.dp2px(14);
        SpaceItemDecoration spaceItemDecoration2 = new SpaceItemDecoration(0, SpaceItemDecoration.SIDE_RIGHT, new
                SpaceItemDecoration.ItemDecorationProvider() {
                    @Override
                    public int itemDecorationSize(int side, int position, int index) {
                        return colorSpace;
                    }
                });

        mRvTextColors.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mRvTextColors.addItemDecoration(spaceItemDecoration2);
        RecyclerViewBinding emotionTextDataBinding2 =
                new RecyclerViewBinding.Builder().setRecyclerView(mRvTextColors)
                        .addItemBinder(new TextColorItemBinder())
                        .setClickHandler("view_event_select_text_color", vm())
                        .build();
        vm().bind("key_text_colors", emotionTextDataBinding2);

        // When the dialog model reports a chosen colour, its raw colour int goes to the shared
        // model so the poster picks it up.
        vm().bindVmEventHandler("vm_event_select_text_color", new VmEventHandler<TextColor>() {
            @Override
            public void onEvent(TextColor textColor) {
                onTextColorSelected(textColor);
            }

            private void onTextColorSelected(TextColor textColor) {
                // 来自ViewModel
                mViewModel.updateTextColor(textColor.textColor);
            }
        });

        // The initial value and the getter both read mSuggestTextNum; a positive count is
        // formatted into the label text, while 0 or less clears it.
        ValueBinding valueBindingForSuggest = new ValueBinding<>(mTvSuggestTextNum,
                mSuggestTextNum,
                view -> TextInputDialogFragment.this.mSuggestTextNum,
                (view, value) -> {
                    AppLogger.info("---------bind suggest text num: " + String.valueOf(value));
                    if (value > 0) {
                        view.setText(String.format(Locale.CHINA, "%d字内效果最佳", value));
                    } else {
                        view.setText("");
                    }
                });
        vm().bind("key_suggest_text_num", mSuggestTextNum, valueBindingForSuggest);

        // Same pattern as the suggestion label, using mLimitedTextNum and its own message format.
        ValueBinding valueBindingForLimit = new ValueBinding<>(mTvLimitedTextNum,
                mLimitedTextNum,
                view -> TextInputDialogFragment.this.mLimitedTextNum,
                (view, value) -> {
                    AppLogger.info("--------bind limited text num: " + String.valueOf(value));
                    if (value > 0) {
                        view.setText(String.format(Locale.CHINA, "限制%d字以内", value));
                    } else {
                        view.setText("");
                    }
                });
        vm().bind("key_limited_text_num", mLimitedTextNum, valueBindingForLimit);

        // 字体下载相关bind
        vm().bind("key_download_font_name", new ValueObserver<List<TextFont>>() {
            @Override
            protected void onValueChanged(List<TextFont> fonts) {
                StringBuilder sb = new StringBuilder();
                sb.append("\"");
                for (TextFont font : fonts) {
                    sb.append(font.fontName).append("、");
                }
                sb.deleteCharAt(sb.length() - 1);
                sb.append("\"");
                mTvDownloadFontName.setText("你尚未安装当前字体");
            }
        });

        // Clicks on the download button reach the dialog model as view_event_download_font.
        vm().bindViewEvent("view_event_download_font", mTvDownloadFont,
                ViewEvents.CLICK);

        // 值非空时显示字体下载提示框，否则弹出键盘。
        vm().bind("vm_event_download_fonts", new ValueObserver<List<Integer>>() {
            @Override
            protected void onValueChanged(List<Integer> waitDownloadFonts) {
                AppLogger.info("KEY_DOWNLOAD_FONTS = " + waitDownloadFonts);

                if (CollectionUtil.isEmpty(waitDownloadFonts)) {
                    KeyboardUtils.showKeyboardDelayed(mEditText, getContext());
                } else {
                    showFontDownloadView();
                    disableEditText();
                }
            }
        });

        // A started download swaps the prompt for the spinning downloading frame.
        vm().bindVmEventHandler("vm_event_download_start", new VmEventHandler<Object>() {
            @Override
            public void onEvent(Object data) {
                showFontDownloadingView();
            }
        });

        vm().bindVmEventHandler("vm_event_download_success", new VmEventHandler<List<TextFont>>() {
            @Override
            public void onEvent(List<TextFont> fonts) {
                handleDownloadSuccess(fonts);
            }

            // On success the downloaded fonts' ids go to the shared model to reload them; then the
            // prompt hides, the field is enabled again and the keyboard opens at once. An empty
            // list skips the reload but still restores input.
            private void handleDownloadSuccess(List<TextFont> fonts) {
                if (!CollectionUtil.isEmpty(fonts)) {
                    List<Integer> fontIds = new ArrayList<>();
                    for (TextFont font : fonts) {
                        fontIds.add(font.fontId);
                    }
                    mViewModel.reloadTextFont(fontIds);
                }

                hideFontDownloadContainer();
                enableEditText();
                KeyboardUtils.showKeyboard(mEditText, getContext());
            }
        });

        // On failure a short toast appears and the prompt with its download button returns for a
        // retry; the field stays disabled.
        vm().bindVmEventHandler("vm_event_download_failure", new VmEventHandler<Object>() {
            @Override
            public void onEvent(Object data) {
                ToastUtils.showShort("字体下载失败...");
                showFontDownloadView();
            }
        });
    }

    /**
     * Views of the font download area; the three helpers below choose which of them are visible.
     */
    private View mDownloadFontView;
    private ImageView mIvDownloading;
    private TextView mTvDownloadFontName;
    private TextView mTvDownloadFont;
    private View mFlDownloading;
    private TextView mTvDownloading;

    /**
     * Downloading state: spinner frame and its label shown, font name and download button hidden.
     */
    private void showFontDownloadingView() {
        mFlDownloading.setVisibility(View.VISIBLE);
        mTvDownloading.setVisibility(View.VISIBLE);

        mTvDownloadFontName.setVisibility(View.GONE);
        mTvDownloadFont.setVisibility(View.GONE);
    }

    /**
     * Prompt state: font name and download button shown, spinner frame and its label hidden.
     */
    private void showFontDownloadView() {
        mFlDownloading.setVisibility(View.GONE);
        mTvDownloading.setVisibility(View.GONE);

        mTvDownloadFontName.setVisibility(View.VISIBLE);
        mTvDownloadFont.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every download view, used at start and after a successful download.
     */
    private void hideFontDownloadContainer() {
        mFlDownloading.setVisibility(View.GONE);
        mTvDownloading.setVisibility(View.GONE);

        mTvDownloadFontName.setVisibility(View.GONE);
        mTvDownloadFont.setVisibility(View.GONE);
    }

    /**
     * Half transparency marks the field as unusable while fonts are missing;
     * switchTextColorAndKeyboard checks isEnabled so it won't raise the keyboard in this state.
     */
    private void disableEditText() {
        mEditText.setEnabled(false);
        mEditText.setAlpha(0.5f);
    }

    private void enableEditText() {
        mEditText.setEnabled(true);
        mEditText.setAlpha(1.0f);
    }

    /**
     * Going to COLOR hides the download area, shows the colours and hides the keyboard, and
     * onKeyboardHeightChanged checks this mode so that hiding does not close the dialog. Going
     * back to TEXT restores the download area and reopens the keyboard only when the field is
     * enabled.
     */
    private void switchTextColorAndKeyboard() {
        if (Switch.TEXT.equals(mUISwitch)) {
            mIvSwitch.setImageResource(R.drawable.ic_text_keyboard);
            mDownloadFontView.setVisibility(View.GONE);
            mRvTextColors.setVisibility(View.VISIBLE);

            mUISwitch = Switch.COLOR;
            KeyboardUtils.hideKeyboard(mEditText);
        } else if (Switch.COLOR.equals(mUISwitch)) {
            mIvSwitch.setImageResource(R.drawable.ic_text_color);
            mDownloadFontView.setVisibility(View.VISIBLE);
            mRvTextColors.setVisibility(View.GONE);

            mUISwitch = Switch.TEXT;
            if (mEditText.isEnabled()) {
                KeyboardUtils.showKeyboardDelayed(mEditText, getContext());
            }
        }
    }

    @Override
    protected String customPageName() {
        return "text_input";
    }

    /**
     * Binds one colour swatch per TextColor: the swatch view gets the colour with rounded corners,
     * and the item's outer layout gets the selection background when the colour is selected.
     */
    private static class TextColorItemBinder extends BaseItemBinder<TextColor> {

        @Override
        protected void bindViews(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
            itemViewBinding.bind(R.id.view_color,
                    new ValueBinding<View, TextColor>(itemViewBinding.getView(R.id.view_color), (view, textColor) -> {
                        bindTextColor(view, textColor);
                    }));
            itemViewBinding.bind("key_select_text_color",
                    new ValueBinding<View, Boolean>(itemViewBinding.getView(R.id.layout_container), (view, selected) -> {
                        bindSelectedState(view, selected);
                    }));
        }

        private static void bindTextColor(View view, TextColor textColor) {
            view.setBackgroundColor(textColor.textColor);
            DrawableUtils.roundCorners(view);
        }

        private static void bindSelectedState(View view, Boolean selected) {
            // Resource 0 removes the background, so unselected swatches show no ring.
            if (selected) {
                view.setBackgroundResource(R.drawable.bg_select_text_color);
            } else {
                view.setBackgroundResource(0);
            }
        }

        @Override
        protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, TextColor textColor, int i) {
            itemDataBinding.setData(R.id.view_color, textColor);
            itemDataBinding.setData("key_select_text_color", textColor.selected);
        }

        @Nullable
        @Override
        public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
            return null;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.item_text_input_color;
        }
    }

    /**
     * String constants for mUISwitch, checked by lint at the source level; the annotation itself
     * is not kept at runtime.
     */
    @StringDef({Switch.TEXT, Switch.COLOR})
    @Retention(RetentionPolicy.SOURCE)
    private @interface Switch {
        String TEXT = "text";
        String COLOR = "color";
    }

}
