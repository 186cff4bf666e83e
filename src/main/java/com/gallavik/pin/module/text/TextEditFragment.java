/*
 * Edits the text of one poster element inside a preview poster that holds only that element's
 * top-level ancestor, which is unrotated, scaled and centred. The EditText is the single input:
 * its watcher pushes every edit into mCurrentEditable, and programmatic loads go through
 * setTextWithoutTextWatcher so they are not echoed back. Tapping another editable element in the
 * preview retargets the input, limits and colour to it. A bottom panel, sized to the last measured
 * keyboard height, switches between the sentences and colours child fragments. Confirm strips
 * empty text elements from the preview's subtree and reports the result to OnConfirmListener.
 */
package com.gallavik.pin.module.text;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.au.utils.collection.CollectionUtil;
import com.evroza.android.poster.GroupElement;
import com.evroza.android.poster.IEditableText;
import com.evroza.android.poster.IGroupElement;
import com.evroza.android.poster.ITextRule;
import com.evroza.android.poster.Poster;
import com.evroza.android.poster.PosterElement;
import com.evroza.android.poster.PosterLoader;
import com.evroza.android.poster.TextElement;
import com.evroza.android.poster.model.EmotionEditableText;
import com.evroza.android.poster.model.PosterData;
import com.weltezo.android.util.BitmapUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ResourceColorUtils;
import com.weltezo.android.util.SpUtils;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.KeyboardHeightProvider;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.PageName;
import com.draratro.android.utils.TextWatcherAdapter;
import com.melbelio.easylib.base.view.FragmentController;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.PosterEditViewModel;
import com.gallavik.pin.module.edit.poster.pojo.Sentence;
import com.gallavik.pin.module.text.emotion.EmotionTextGroup;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;
import com.gallavik.pin.module.text.colors.TextColorFragment;
import com.gallavik.pin.module.text.pojo.TextColor;
import com.gallavik.pin.module.text.sentences.SentencesFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the keyboard height observer so the bottom panel can follow the soft keyboard's
 * height; the actual editing happens on mFakePoster, not on the poster held by
 * mPosterEditViewModel.
 */
@PageName("text_edit_page")
public class TextEditFragment extends WeltezoBaseFragment<TextEditViewModel> implements KeyboardHeightProvider.KeyboardHeightObserver {

    /**
     * Milliseconds for the operation bar and element fade-in animations; the background image
     * animation uses its own 400 ms.
     */
    private static final long ANIMATE_DURATION = 300;

    /**
     * Tags registered with mFragmentController and matched in selectTab; with SOURCE retention the
     * annotation itself does not exist at runtime, only its string constants are used.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FragmentTag {
        String SENTENCES = "sentences";
        String COLORS = "colors";
    }

    private ViewGroup mOperationViewContainer;
    private ImageView mIvSentences;
    private TextView mTvSentences;
    private ImageView mIvColors;
    private TextView mTvColors;
    private FrameLayout mContainer;
    private FragmentController mFragmentController;
    private FrameLayout mPosterContainer;
    private EditText mEditText;
    private ImageView mIvConfirm;
    private TextView mTvSuggestTextNum;
    private TextView mTvLimitedTextNum;
    /**
     * Preview poster built from a frame copy plus the draggable ancestor's data, with its own
     * element instances; cleared in onDestroyView.
     */
    private Poster mFakePoster;
    /**
     * Element whose text the EditText mirrors; set in initPoster and replaced when another
     * editable element in the preview prepares for editing.
     */
    private IEditableText mCurrentEditable;
    /**
     * Direct child of the preview Poster that contains the initially selected element; it is the
     * view scaled and centred on layout and the element checked and reported on confirm, and the
     * tap listener does not change it.
     */
    private PosterElement mCurrentDraggableElement;
    private static final String EXTRA_FONT_IDS = "extra_font_ids";
    private static final String EXTRA_SUGGEST_TEXT_NUM = "extra_suggest_text_num";
    private static final String EXTRA_LIMIT_TEXT_NUM = "extra_limit_text_num";
    private static final String EXTRA_ELEMENT_ID = "extra_element_id";
    private TextWatcherAdapter mTextWatcher;
    /**
     * 0 means no length limit: no InputFilter is installed and the limit label is hidden.
     */
    private int mLimitedTextNum;
    private int mSuggestTextNum;
    private RecyclerView mRvEmotionText;
    private PosterEditViewModel mPosterEditViewModel;
    private OnConfirmListener mOnConfirmListener;
    /**
     * The global layout callback in initPoster runs on every layout pass, so this flag limits the
     * fade-in to the first pass.
     */
    private boolean mPlayElementEnterAnimation = true;
    private ImageView mIvImage;
    // 标志位：当确认设置文字消息的时候，填充整段文字而非追加
    private boolean mFillAllText = false;

    /**
     * elementId is looked up later in both the source poster and the preview; fontIds must be
     * non-null because the ArrayList copy constructor throws on null, and the copy is needed since
     * Bundle stores an ArrayList.
     */
    public static TextEditFragment newInstance(List<Integer> fontIds, int suggestTextNum, int limitTextNum, long elementId) {
        TextEditFragment fragment = new TextEditFragment();
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(EXTRA_FONT_IDS, new ArrayList<>(fontIds));
        bundle.putInt(EXTRA_SUGGEST_TEXT_NUM, suggestTextNum);
        bundle.putInt(EXTRA_LIMIT_TEXT_NUM, limitTextNum);
        bundle.putLong(EXTRA_ELEMENT_ID, elementId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * May be left null, in which case confirm still removes empty text elements but reports
     * nothing.
     */
    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        mOnConfirmListener = onConfirmListener;
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        return new HashMap<>();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_text_edit;
    }

    @Override
    protected TextEditViewModel createViewModel() {
        return VmProviders.of(this).get(TextEditViewModel.class);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passes this fragment as the keyboard height observer, so onKeyboardHeightChanged
        // receives the height updates.
        getLifecycle().addObserver(new KeyboardHeightComponent(getActivity(), this));
        // Fetched with the activity rather than this fragment, so the same instance is shared with
        // whatever else uses it through that activity.
        if (mPosterEditViewModel == null) {
            mPosterEditViewModel = VmProviders.of(getActivity()).get(PosterEditViewModel.class);
        }
        initViews(view);
    }

    /**
     * Returns the smaller measured side of the preview container; it is 0 before the first layout,
     * which onActivityCreated uses to decide whether to defer building the preview.
     */
    private int getPreviewSize() {
        int w = mPosterContainer.getMeasuredWidth();
        int h = mPosterContainer.getMeasuredHeight();
        return w < h ? w : h;
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before the text, limits and colours are set below, so the handlers and value
        // bindings it registers already exist when those values change.
        doBindings();
        // 先渲染一次选中的字
        EmotionEditableText text = mPosterEditViewModel.getText();
        // The text may be null; it is still handed to vm(), but the EditText is only filled when
        // it is present.
        vm().setEmotionEditableText(text);
        if (text != null) {
            SpannableStringBuilder spannableStringBuilder = EmotionTextManager.getInstance().buildSpannable(text);
            // Loaded without the watcher, so this initial fill neither zeroes the sentence id in
            // beforeTextChanged nor writes back through afterTextChanged.
            setTextWithoutTextWatcher(spannableStringBuilder);
            mEditText.setSelection(spannableStringBuilder.length());
            vm().showAppliedEmotionTextGroup(text);
        }

        // Arguments are read in (limit, suggest) order to match applySuggestNum's parameters.
        applySuggestNum(getArgumentsSafe().getInt(EXTRA_LIMIT_TEXT_NUM), getArgumentsSafe().getInt(EXTRA_SUGGEST_TEXT_NUM));
        // The image is blurred on the main thread, because map follows observeOn; errors are only
        // printed, which leaves the background empty.
        mPosterEditViewModel.getImageFromElement()
                .observeOn(AndroidSchedulers.mainThread())
                .map(bitmap -> BitmapUtils.blurBitmap(getContext(), bitmap, 25, 0.2f, 0))
                .subscribe((Consumer<Bitmap>) data -> {
                    mIvImage.setImageBitmap(data);
                    playBackgroundImgAnimation();
                }, t -> {
                    t.printStackTrace();
                });

        // A size of 0 means the container has not been measured yet, so the preview is built in a
        // one-shot layout listener that measures it again.
        int previewSize = getPreviewSize();
        // 初始化效果图
        if (previewSize > 0) {
            initPoster(previewSize);
        } else {
            ViewUtils.addOneShotGlobalLayoutListener(mPosterContainer, () -> initPoster(getPreviewSize()));
        }
        mEditText.requestFocus();
        // While getDownloadFonts() returns a non-empty list, typing is disabled and dimmed; the
        // vme_font_ready_to_edit handler re-enables it.
        if (!CollectionUtil.isEmpty(vm().getDownloadFonts())) {
            disableEditText();
        }
        // Showing the sentences fragment fires onFragmentShow, which highlights the matching tab
        // through selectTab.
        mFragmentController.showFragment(FragmentTag.SENTENCES);
        playEnterAnimation();
    }

    /**
     * Climbs the parent chain until the parent is the Poster itself; for Poster > group A > text
     * B, calling it on B recurses to A, whose parent is the Poster, so A is returned.
     */
    private PosterElement getDraggableElement(PosterElement element) {
        IGroupElement parent = element.getParent();
        return parent instanceof Poster ? element : getDraggableElement((PosterElement) parent);
    }

    /**
     * Builds the preview from a copy of the source poster's frame holding just the draggable
     * ancestor's data, so only that subtree is rendered at previewSize.
     */
    private void initPoster(int previewSize) {
        long elementId = getArgumentsSafe().getLong(EXTRA_ELEMENT_ID);
        final PosterElement element = mPosterEditViewModel.getPoster().getElementById(elementId);
        PosterElement draggableElement = getDraggableElement(element);
        PosterData srcData = mPosterEditViewModel.getPoster().getData();
        PosterData copyFrame = srcData.copyFrame();
        copyFrame.sprites.add(draggableElement.getData());
        mFakePoster = PosterLoader
                .create(getActivity())
                .buildPoster(copyFrame, element.getResPackage(), previewSize);
        // 禁止除点击之外的操作
        mFakePoster.setTouchActionEnabled(false);
        // 关闭自动选中父节点
        mFakePoster.setAutoSelectParent(false);
        //强制渲染可编辑id
        mFakePoster.setAlwaysPrepareEdit(true);
        mFakePoster.setTouchEnabled(false);
        mFakePoster.setAllElementsAlpha(getResources().getColor(R.color.primarytheme1));
        // The preview has its own element instances, so selection and editing use the preview
        // element with the same id, not the one in the source poster.
        PosterElement selectedElement = mFakePoster.getElementById(elementId);
        mFakePoster.selectElement(selectedElement);
        // Requires the element with that id to implement IEditableText, otherwise this cast
        // throws.
        mCurrentEditable = (IEditableText) selectedElement;
        mCurrentDraggableElement = getDraggableElement((PosterElement) mCurrentEditable);
        // Runs when a preview element prepares for text editing; it ignores elements that are not
        // both IEditableText and ITextRule, ignores the current element, restores the old
        // element's stroke and clears the new one's before retargeting the input.
        mFakePoster.addPrepareTextEditListener((element1, editText) -> {
            if (!(element1 instanceof IEditableText) || !(element1 instanceof ITextRule)) {
                return;
            }
            if (mCurrentEditable == element1) {
                return;
            }
            if (mCurrentEditable != null) {
                ((PosterElement) mCurrentEditable).invalidateStroke();
            }
            element1.clearStroke();
            IEditableText editable = (IEditableText) element1;
            // A positive limit is raised to the length of the text already in the callback's edit
            // text, so existing text is not cut: with limit 8 and 10 characters present the limit
            // becomes 10, and limit 0 stays 0.
            applySuggestNum(editable.limitTextNum() > 0 ? Math.max(editable.limitTextNum(), editText.getText().length()) : 0
                    , ((ITextRule) element1).suggestTextNum());
            // Failures here are only printed; mCurrentEditable may already point at the new
            // element while the EditText still shows the old text.
            try {
                mCurrentEditable = (IEditableText) element1;
                EmotionEditableText emotionEditableText = mCurrentEditable.getText();
                SpannableStringBuilder spannableStringBuilder = EmotionTextManager.getInstance().buildSpannable(emotionEditableText);
                vm().setEmotionEditableText(emotionEditableText);
                vm().setSelectedColor(mCurrentEditable.textColors());
                setTextWithoutTextWatcher(spannableStringBuilder);
                mEditText.setSelection(spannableStringBuilder.length());
                vm().showAppliedEmotionTextGroup(emotionEditableText);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        });
        // Initial colour selection for the first element; later selections are set inside the
        // listener above.
        vm().setSelectedColor(mCurrentEditable.textColors());
        // Copies the preview view's own layout params so its size is kept, and only adds centring
        // inside the container.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mFakePoster.getView().getLayoutParams());
        params.gravity = Gravity.CENTER;
        mPosterContainer.addView(mFakePoster.getView(), params);
        final View view = mCurrentDraggableElement.getView();
        // The rotation is reset so the element is shown upright while it is edited.
        view.setRotation(0);
        // On each layout the element is fitted into the preview minus 48dp side margins and 20dp
        // top and bottom margins, capped at 2x: at density 3 with a 1080x1500 preview and a
        // 300x200 element, maxWidth 792 and maxHeight 1380 give scales 2.64 and 6.9, which is
        // capped to 2.0.
        ViewUtils.addGlobalLayoutCallback(mFakePoster.getView(), (ViewTreeObserver.OnGlobalLayoutListener) () -> {
            int targetWidth = view.getWidth();
            int targetHeight = view.getHeight();
            int rectPadding = DensityUtil.dp2px(48);
            int padding = DensityUtil.dp2px(20);
            int maxWidth = mFakePoster.getView().getWidth() - rectPadding * 2;
            int maxHeight = mFakePoster.getView().getHeight() - padding * 2;
            float scaleX = maxWidth / (float) targetWidth;
            float scaleY = maxHeight / (float) targetHeight;
            float scale = Math.min(2.0f, (Math.min(scaleX, scaleY)));
            // The pivot is at the element's centre, so scaling leaves its midpoint where the
            // translation below puts it.
            view.setPivotX(targetWidth / 2.0f);
            view.setPivotY(targetHeight / 2.0f);
            view.setScaleX(scale);
            view.setScaleY(scale);
            if (mPlayElementEnterAnimation) {
                playElementEnterAnimation(view);
                mPlayElementEnterAnimation = false;
            }
            // Offset is half the free space on each axis: in the example above, (1080-300)/2 = 390
            // and (1500-200)/2 = 650.
            float translateX = (mFakePoster.getView().getWidth() - targetWidth) / 2;
            float translateY = (mFakePoster.getView().getHeight() - targetHeight) / 2;
            AppLogger.d("scale:" + scale + ", translateX:" + translateX + ", translateY:" + translateY);
            view.setTranslationX(translateX);
            view.setTranslationY(translateY);
        });
    }

    private void setOnlyEditableVisible(GroupElement groupElement) {
        for (PosterElement child : groupElement.getAllElements()) {
            if (!(child instanceof IEditableText)) {
                child.getView().setVisibility(View.INVISIBLE);
            } else {
                if ((child instanceof GroupElement)) {
                    setOnlyEditableVisible((GroupElement) child);
                }
            }
        }
    }

    private void initViews(View rootView) {
        // 拦截根布局的点击
        ViewUtils.setThrottledClickListener(rootView, v -> {
        });
        mOperationViewContainer = rootView.findViewById(R.id.ll_operation);
        mIvSentences = rootView.findViewById(R.id.iv_sentences);
        mTvSentences = rootView.findViewById(R.id.tv_sentences);
        DrawableUtils.roundCorners(mIvSentences);
        // Hiding the keyboard first leaves the panel, which has the keyboard's height, visible in
        // its place.
        ViewUtils.setThrottledClickListener(rootView.findViewById(R.id.sentences), v -> {
            hideKeyboard();
            mFragmentController.showFragment(FragmentTag.SENTENCES);
        });
        mIvColors = rootView.findViewById(R.id.iv_color);
        mTvColors = rootView.findViewById(R.id.tv_color);
        DrawableUtils.roundCorners(mIvColors);
        ViewUtils.setThrottledClickListener(rootView.findViewById(R.id.color), v -> {
            hideKeyboard();
            mFragmentController.showFragment(FragmentTag.COLORS);
        });
        mRvEmotionText = rootView.findViewById(R.id.rv_emotion_text);
        addExposureViewContainer(mRvEmotionText);
        mContainer = rootView.findViewById(R.id.layout_container);
        // Child fragments are created lazily in layout_container under the tags declared in
        // FragmentTag.
        mFragmentController = new FragmentController(R.id.layout_container, getChildFragmentManager());
        mFragmentController.addFragment(FragmentTag.SENTENCES, SentencesFragment.class);
        mFragmentController.addFragment(FragmentTag.COLORS, TextColorFragment.class);
        // Only showing a fragment matters: its tag drives the tab highlight, and hiding one needs
        // no action.
        mFragmentController.setOnFragmentChangeListener(new FragmentController.OnFragmentChangeListener() {
            @Override
            public void onFragmentShow(Fragment fragment) {
                selectTab(fragment.getTag());
            }

            @Override
            public void onFragmentHide(Fragment fragment) {

            }
        });

        // The panel starts at the last keyboard height saved by onKeyboardHeightChanged, or at
        // 278dp if none has been stored yet.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mContainer.getLayoutParams();
        layoutParams.height = SpUtils.getInt(AppContext.getContext(),
                "key_keyboard_height", DensityUtil.dp2px(278));
        mContainer.setLayoutParams(layoutParams);
        mPosterContainer = rootView.findViewById(R.id.fl_poster_preview_container);
        mIvImage = rootView.findViewById(R.id.iv_image);
        mRvEmotionText = rootView.findViewById(R.id.rv_emotion_text);
        addExposureViewContainer(mRvEmotionText);
        mTvSuggestTextNum = rootView.findViewById(R.id.tv_suggest_text_num);
        mTvLimitedTextNum = rootView.findViewById(R.id.tv_limited_text_num);
        mEditText = rootView.findViewById(R.id.et_text_input);
        DrawableUtils.roundCorners(mEditText);
        mIvConfirm = rootView.findViewById(R.id.iv_confirm);
        ViewUtils.setBackgroundKeepPadding(mIvConfirm,
                DrawableUtils.createSolidDrawable(ResourceColorUtils.getColor(R.color.primarytheme1), (float) DensityUtil.dp2px(8)));

        if (mTextWatcher == null) {
            // beforeTextChanged zeroes the sentence id on every change; the sentence handler sets
            // it again after its own setText, so an id stays only while the sentence is applied
            // and left unedited.
            mTextWatcher = new TextWatcherAdapter() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    super.beforeTextChanged(charSequence, start, count, after);
                    if (mCurrentEditable != null) {
                        mCurrentEditable.updateSentenceId(0, 0);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    AppLogger.d("s = " + s);
                    EmotionEditableText text = vm().getEmotionEditableText();
                    if (mCurrentEditable != null) {
                        mCurrentEditable.updateText(new EmotionEditableText(text), mFillAllText);
                        mFillAllText = false;
                    }
                    Fragment fragment = mFragmentController.getOrCreateFragment(FragmentTag.SENTENCES);
                    if (fragment != null) {
                        ((SentencesFragment) fragment).onTextChanged(text.getText());
                    }
                }

                @Override
                protected void onTextOperation(String operation, CharSequence charSequence
                        , CharSequence changedCharSequence, int start) {
                    AppLogger.d("operation = " + operation + "，" + "charSequence = " + charSequence
                            + "," + "changedCharSequence = " + changedCharSequence
                            + "," + "start = " + start);
                    vm().onTextChanged(operation, charSequence, changedCharSequence, start);
                }
            };
            mEditText.addTextChangedListener(mTextWatcher);
        }
        // Confirm hides the keyboard and removes empty text from the preview subtree, then posts
        // the callback to the view's queue so it runs on a later main-thread pass.
        ViewUtils.setThrottledClickListener(mIvConfirm, v -> {
            KeyboardUtils.hideKeyboard(mEditText);
            try {
                // A failure while removing is only printed and the confirm still goes ahead.
                removeEmptyTextFrom(mCurrentDraggableElement);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            getView().post(() -> {
                if (mOnConfirmListener != null) {
                    // If the whole draggable element was removed because it was empty, the preview
                    // no longer finds its id, so the listener receives null together with the
                    // original id.
                    long currentDraggableElementId = mCurrentDraggableElement.getId();
                    PosterElement elementById = mFakePoster.getElementById(currentDraggableElementId);
                    mOnConfirmListener.onConfirm(elementById == null ? null : mCurrentDraggableElement, mCurrentDraggableElement.getId());
                }
            });
        });
    }

    /**
     * Recursive: a text element with empty text is detached from its parent, and a group is walked
     * over a copy of its child list, because removals change that list. A group left with no
     * children is then detached as well; for example a group holding two empty texts loses both
     * and is then removed itself.
     */
    private void removeEmptyTextFrom(PosterElement element) {
        if (element instanceof TextElement) {
            if (TextUtils.isEmpty(((TextElement) element).getText().getText())) {
                element.getParent().removeElement(element);
            }
        } else if (element instanceof GroupElement) {
            GroupElement groupElement = (GroupElement) element;
            ArrayList<PosterElement> all = new ArrayList<>(groupElement.getAllElements());
            for (PosterElement posterElement : all) {
                removeEmptyTextFrom(posterElement);
            }
            if (CollectionUtil.isEmpty(groupElement.getAllElements())) {
                element.getParent().removeElement(element);
            }
        }
    }

    /**
     * Slides the operation bar up 50dp while fading it in.
     */
    private void playEnterAnimation() {
        mOperationViewContainer.setTranslationY(DensityUtil.dp2px(50));
        mOperationViewContainer.setAlpha(0);
        ViewCompat.animate(mOperationViewContainer)
                .translationY(0)
                .alpha(1)
                .setDuration(ANIMATE_DURATION)
                .setInterpolator(new FastOutSlowInInterpolator())
                .start();
    }

    /**
     * Same slide-and-fade for the blurred background, but 30dp over 400 ms; it starts once the
     * blurred bitmap is set.
     */
    private void playBackgroundImgAnimation() {
        mIvImage.setTranslationY(DensityUtil.dp2px(30));
        mIvImage.setAlpha(0);
        ViewCompat.animate(mIvImage)
                .translationY(0)
                .alpha(1)
                .setDuration(400)
                .setInterpolator(new FastOutSlowInInterpolator())
                .start();
    }

    /**
     * Fades in only, because scale and position are set by the layout callback in initPoster.
     */
    private void playElementEnterAnimation(View view) {
        view.setAlpha(0);
        ViewCompat.animate(view)
                .alpha(1)
                .setDuration(ANIMATE_DURATION)
                .setInterpolator(new FastOutSlowInInterpolator())
                .start();
    }

    /**
     * An unknown tag returns without changing either tab. Otherwise the chosen tab gets
     * default_text1 tint and text, bold type and a primarytheme1 background, and the other tab
     * gets default_text3, normal type and default_background2.
     */
    private void selectTab(String selectFragmentTag) {
        ImageView selectedIconView;
        TextView selectedTextView;
        ImageView otherIconView;
        TextView otherTextView;
        switch (selectFragmentTag) {
            case FragmentTag.SENTENCES:
                selectedIconView = mIvSentences;
                selectedTextView = mTvSentences;
                otherIconView = mIvColors;
                otherTextView = mTvColors;
                break;
            case FragmentTag.COLORS:
                selectedIconView = mIvColors;
                selectedTextView = mTvColors;
                otherIconView = mIvSentences;
                otherTextView = mTvSentences;
                break;
            default:
                return;
        }

        selectedIconView.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.default_text1)));
        selectedTextView.setTextColor(getResources().getColor(R.color.default_text1));
        selectedTextView.setTypeface(Typeface.DEFAULT_BOLD);
        selectedIconView.setBackgroundColor(getResources().getColor(R.color.primarytheme1));
        DrawableUtils.roundCorners(selectedIconView);

        otherIconView.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.default_text3)));
        otherTextView.setTextColor(getResources().getColor(R.color.default_text3));
        otherTextView.setTypeface(Typeface.DEFAULT);
        otherIconView.setBackgroundColor(getResources().getColor(R.color.default_background2));
        DrawableUtils.roundCorners(otherIconView);
    }

    /**
     * Finds the input through getView(), so it must only be called while the view exists.
     */
    private void hideKeyboard() {
        KeyboardUtils.hideKeyboard(getView().findViewById(R.id.et_text_input));
    }

    /**
     * Heights at or below getKeyboardMinHeight, such as 0 when the keyboard closes, are ignored,
     * so the panel keeps the last real keyboard height; larger values resize the panel and are
     * saved for the next open.
     */
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        AppLogger.d("onKeyboardHeightChanged: " + height + ",dp = " + DensityUtil.px2dp(height));
        if (height > DensityUtil.getKeyboardMinHeight(getContext())) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mContainer.getLayoutParams();
            layoutParams.height = height;
            mContainer.setLayoutParams(layoutParams);
            SpUtils.putInt(AppContext.getContext(), "key_keyboard_height", height);
        }
    }

    /**
     * With limit > 0 a LengthFilter of that size replaces any filters and the limit label shows;
     * with 0 all filters are cleared. The suggestion label shows only when there is no limit and
     * suggest > 0: limit 0 with suggest 12 shows it, and limit 20 with suggest 12 hides it. Font
     * ids are re-read from the arguments on every call.
     */
    private void applySuggestNum(int limitTextNum, int suggestTextNum) {
        mLimitedTextNum = limitTextNum;
        if (mLimitedTextNum > 0) {
            mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mLimitedTextNum)});
            mTvLimitedTextNum.setVisibility(View.VISIBLE);
        } else {
            mEditText.setFilters(new InputFilter[0]);
            mTvLimitedTextNum.setVisibility(View.GONE);
        }
        AppLogger.d("limitTextNum " + mLimitedTextNum);
        vm().setLimitedTextNum(mLimitedTextNum);
        ArrayList<Integer> fontIds = getArgumentsSafe().getIntegerArrayList(EXTRA_FONT_IDS);
        vm().setFontIds(fontIds);
        AppLogger.d("fontIds " + fontIds);
        mSuggestTextNum = suggestTextNum;
        vm().setSuggestTextNum(mSuggestTextNum);
        AppLogger.d("suggestTextNum " + mSuggestTextNum);
        if (mLimitedTextNum == 0 && mSuggestTextNum > 0) {
            mTvSuggestTextNum.setVisibility(View.VISIBLE);
        } else {
            mTvSuggestTextNum.setVisibility(View.GONE);
        }
    }

    private void doBindings() {
        // Each emotion text group item gets a 12.5dp gap on its right side.
        final int marginAround = DensityUtil.dp2px(12.5f);
        final SpaceItemDecoration decoration = new SpaceItemDecoration(0, SpaceItemDecoration.SIDE_RIGHT,
                new SpaceItemDecoration.ItemDecorationProvider() {
                    @Override
                    public int itemDecorationSize(int side, int position, int index) {
                        return marginAround;
                    }
                });
        mRvEmotionText.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mRvEmotionText.addItemDecoration(decoration);
        RecyclerViewBinding binding = new RecyclerViewBinding
                .Builder()
                .setRecyclerView(mRvEmotionText)
                .addItemBinder(new EmotionTextGroupItemBinder(2,
                        (oldIndex, newIndex, newElement) -> vm().selectEmotionText(oldIndex, newIndex, newElement),
                        new EmotionTextGroupItemBinder.ViewBindingListener() {
                            // Item views are registered for exposure tracking when bound and
                            // removed again when detached.
                            @Override
                            public void onBindView(ViewGroup v) {
                                addExposureViewContainer(v);
                            }

                            @Override
                            public void onDetachViews(List<ViewGroup> viewContainers) {
                                if (!CollectionUtil.isEmpty(viewContainers)) {
                                    for (ViewGroup v : viewContainers) {
                                        removeExposureViewContainer(v);
                                    }
                                }
                            }
                        }))
                .build();

        vm().bind("key_emotion_text", binding);

        // Hides the emotion text list when the group list is null or empty.
        vm().bindVmEventHandler("event_emotion_text_group_list_update", new VmEventHandler<List<EmotionTextGroup>>() {
            @Override
            public void onEvent(List<EmotionTextGroup> data) {
                mRvEmotionText.setVisibility(CollectionUtil.isEmpty(data) ? View.GONE : View.VISIBLE);
            }
        });

        // The EditText is refreshed without the watcher, so afterTextChanged does not run and the
        // element must be updated here directly, with a full fill of false.
        vm().bindVmEventHandler("vm_event_apply_emotion_text_and_update_preview", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                SpannableStringBuilder spannableStringBuilder = EmotionTextManager.getInstance().buildSpannable(vm().getEmotionEditableText());
                setTextWithoutTextWatcher(spannableStringBuilder);
                if (mCurrentEditable != null) {
                    mCurrentEditable.updateText(vm().getEmotionEditableText(), false);
                }
            }
        });

        // Null or empty sentences are ignored. If a limit is active and the sentence is longer,
        // the limit is raised to its length so the LengthFilter does not cut it: limit 10 with a
        // 14-character sentence calls applySuggestNum(14, current suggest).
        vm().bindVmEventHandler("vm_event_apply_sentence", new VmEventHandler<Sentence>() {
            @Override
            public void onEvent(Sentence data) {
                if (data == null || TextUtils.isEmpty(data.sentence)) {
                    return;
                }
                int length = data.sentence.length();
                if (mLimitedTextNum > 0 && length > mLimitedTextNum) {
                    applySuggestNum(length, mSuggestTextNum);
                }
                // Must be set before setText, whose watcher callbacks consume it and then reset
                // it.
                mFillAllText = true;
                mEditText.setText(data.sentence);
                mEditText.setSelection(data.sentence.length());
                if (mCurrentEditable != null) {
                    // Runs after setText because beforeTextChanged zeroed the sentence id during
                    // that call.
                    mCurrentEditable.updateSentenceId(data.sentenceId, 2);
                }
            }
        });

        // The chosen colour goes only to the current element; nothing happens while none is set.
        vm().bindVmEventHandler("vme_update_text_color", new VmEventHandler<TextColor>() {
            @Override
            public void onEvent(TextColor data) {
                if (mCurrentEditable != null) {
                    mCurrentEditable.updateColor(data.textColor);
                }
            }
        });

        // The suggestion label is built from mSuggestTextNum, and a value of 0 or less gives an
        // empty label.
        ValueBinding<TextView, Integer> mSuggestNumBinding = new ValueBinding<>(
                mTvSuggestTextNum, mSuggestTextNum, v -> mSuggestTextNum,
                (textView, data) -> {
                    AppLogger.d("---------bind suggest text num: " + String.valueOf(data));
                    if (data > 0) {
                        textView.setText(String.format(Locale.CHINA, "%d字内效果最佳", data));
                    } else {
                        textView.setText("");
                    }
                });
        vm().bind("key_suggest_text_num", mSuggestTextNum, mSuggestNumBinding);

        // The limit label follows the same rule using mLimitedTextNum.
        ValueBinding<TextView, Integer> mLimitedNumBinding = new ValueBinding<>(
                mTvLimitedTextNum, mLimitedTextNum, v -> mLimitedTextNum,
                (textView, data) -> {
                    AppLogger.d("--------bind limited text num: " + String.valueOf(data));
                    if (data > 0) {
                        textView.setText(String.format(Locale.CHINA, "限制%d字以内", data));
                    } else {
                        textView.setText("");
                    }
                });
        vm().bind("key_limited_text_num", mLimitedTextNum, mLimitedNumBinding);

        // Reloading fonts needs mFakePoster, so this event is only handled correctly once
        // initPoster has run.
        vm().bindVmEventHandler("vme_reload_text_font", data -> mFakePoster.reloadFonts((List) data));
        vm().bindVmEventHandler("vme_font_ready_to_edit", data -> enableEditText());
    }

    private void disableEditText() {
        mEditText.setEnabled(false);
        mEditText.setAlpha(0.5f);
    }

    private void enableEditText() {
        mEditText.setEnabled(true);
        mEditText.setAlpha(1);
    }

    /**
     * Detaches the watcher around the change so programmatic loads skip beforeTextChanged and
     * afterTextChanged; callers that need the element updated must call updateText themselves, as
     * the emotion text handler does.
     */
    void setTextWithoutTextWatcher(CharSequence charSequence) {
        mEditText.removeTextChangedListener(mTextWatcher);
        mEditText.setTextKeepState(charSequence);
        mEditText.addTextChangedListener(mTextWatcher);
    }

    /**
     * A dirty text edit is cancelled before updateTextSayingEmotionText runs, and the base class
     * still decides whether the back press is consumed.
     */
    @Override
    public boolean onBackPressed() {
        if (mPosterEditViewModel.isCurrentTextDirty()) {
            mPosterEditViewModel.cancelTextEdit();
        }
        mPosterEditViewModel.updateTextSayingEmotionText();
        return super.onBackPressed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The preview exists only after initPoster, which may be deferred to layout, so it can
        // still be null here.
        if (mFakePoster != null) {
            mFakePoster.clear();
        }
    }


    /**
     * Called from the confirm button's posted runnable, after empty text elements have been
     * removed from the preview.
     */
    public interface OnConfirmListener {
        /**
         * @param editedElement 编辑后的原始Element，当内容为空时,返回null
         * @param originalId    原始Element的id
         */
        void onConfirm(PosterElement editedElement, long originalId);
    }
}
