/*
 * Shows a wrapping list of suggested sentences for the text being edited, gated behind a
 * font-download prompt. The fragment shares the parent fragment's TextEditViewModel, which
 * supplies the current text, the fonts still to download and the download events, while its own
 * SentencesViewModel fetches the sentences and reports loading. initViews must run in
 * onViewCreated before onActivityCreated, because onActivityCreated binds and toggles those views.
 * When the download succeeds, or when none is needed, the list is shown and sentences are loaded.
 * Tapping a sentence hands it back to TextEditViewModel.
 */
package com.gallavik.pin.module.text.sentences;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEvents;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.au.utils.collection.CollectionUtil;
import com.evroza.android.poster.model.EmotionEditableText;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.log.AppLogger;
import com.draratro.android.widget.recycler.AutoLineFeedLayoutManager;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.pojo.Sentence;
import com.gallavik.pin.module.text.TextEditViewModel;
import com.gallavik.pin.module.text.pojo.TextFont;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * vm() returns the SentencesViewModel given as the type parameter, while mTextEditViewModel is
 * fetched separately from the parent fragment.
 */
public class SentencesFragment extends WeltezoBaseFragment<SentencesViewModel> {

    private RecyclerView mRecyclerView;

    /**
     * All view fields are assigned in initViews, and the show/hide methods use them without null
     * checks, so they must not run before onViewCreated.
     */
    @Nullable
    private View mContainerView;
    @Nullable
    private View mDownloadFontView;
    @Nullable
    private View mFlDownloading;
    @Nullable
    private ImageView mIvDownloading;
    @Nullable
    private TextView mTvDownloadFontName;
    @Nullable
    private TextView mTvDownloadFont;
    @Nullable
    private TextView mTvDownloading;
    private LottieAnimationView mLoadingView;

    private TextEditViewModel mTextEditViewModel;

    /**
     * Set only while applySentence runs, so a text change reported synchronously during that call
     * does not start a new sentence load.
     */
    private boolean mIgnoreNextTextChanged;

    /**
     * Binds each Sentence to R.layout.item_rec_sentence, putting its text in tv_sentence and
     * giving it a random background color through the ITEM_BG_COLOR binding key.
     */
    private static class SentenceItemBinder extends ItemBinder<Sentence> {


        @Override
        protected void bindItemView(@NonNull RecyclerView recyclerView, @NonNull RecyclerViewBinding.ItemViewBinding binder) {
            // ITEM_BG_COLOR is not a view id; it is a value key whose binding paints tv_sentence
            // whenever bindItemData sets that key.
            binder.bind(SentencesViewModel.ITEM_BG_COLOR, new ValueBinding<TextView, Integer>(
                    binder.getView(R.id.tv_sentence),
                    (v, color) -> setItemBackground(v, color)
            ));
        }

        private static void setItemBackground(TextView tv, Integer color) {
            tv.setBackgroundColor(color);
            DrawableUtils.roundCorners(tv);
        }

        @Override
        protected void bindItemData(@NonNull RecyclerView recyclerView, @NonNull RecyclerViewBinding.ItemDataBinding binding, @NonNull Sentence data, int position) {
            binding.setData(R.id.tv_sentence, data.sentence);
            // A new color is drawn each time bindItemData runs, so a rebound item can come back in
            // a different color.
            binding.setData(SentencesViewModel.ITEM_BG_COLOR, nextColor());

        }

        /**
         * Four fixed colors; nextColor picks an index from 0 to 3 with equal chance.
         */
        private int[] colors = new int[]{Color.parseColor("#9AA297"), Color.parseColor("#898683"),
                Color.parseColor("#AD968D"), Color.parseColor("#8B90A1")};
        private Random random = new Random();

        private int nextColor() {
            return colors[random.nextInt(colors.length)];
        }

        @Override
        public int getLayoutResId() {
            return R.layout.item_rec_sentence;
        }

        @Nullable
        @Override
        public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
            return null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The TextEditViewModel comes from the parent fragment, so this fragment must be hosted
        // inside one and shares that model with it.
        mTextEditViewModel = VmProviders.of(getParentFragment()).get(TextEditViewModel.class);

        // Binding happens before the branch below, so the download events and the list binding
        // exist before loadSentences or a download can report results.
        doBinding();

        List<Integer> needDownloadFontList = mTextEditViewModel.getDownloadFonts();
        AppLogger.log("KEY_DOWNLOAD_FONTS = " + needDownloadFontList);

        // A null or empty list means every font is present, so the download prompt is skipped.
        if (CollectionUtil.isEmpty(needDownloadFontList)) {
            // 不需要下载
            hideFontDownloadContainer();

            // 此时可以直接加载联想句子了
            loadSentences();
        } else {
            showFontDownloadView();
        }
    }

    /**
     * Does nothing when the shared model or its editable text is missing; otherwise it passes the
     * current text to SentencesViewModel.
     */
    private void loadSentences() {
        if (null != mTextEditViewModel) {

            EmotionEditableText editableText = mTextEditViewModel.getEmotionEditableText();
            if (null != editableText) {
                vm().loadSentences(editableText.getText());
            }

        }
    }

    private void initViews(View view) {
        mTvDownloadFontName = view.findViewById(R.id.tv_download_font_name);
        mTvDownloadFont = view.findViewById(R.id.tv_download_font);
        DrawableUtils.roundCorners(mTvDownloadFont);

        mContainerView = view.findViewById(R.id.layout_container);
        mDownloadFontView = view.findViewById(R.id.layout_download_font);
        mFlDownloading = view.findViewById(R.id.fl_downloading);
        mIvDownloading = view.findViewById(R.id.iv_downloading);

        // Turns the icon one full turn around its center every 2000 ms, at constant speed and
        // without end, for the downloading spinner.
        RotateAnimation animation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(2000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setFillAfter(true);
        mIvDownloading.setAnimation(animation);

        mTvDownloading = view.findViewById(R.id.tv_downloading);

        mTvDownloadFontName.setText("你尚未安装当前字体");

        // The 8 dp horizontal and 12 dp vertical gaps are converted to pixels and passed to the
        // wrapping layout manager.
        int hSpace = DensityUtil.dp2px(8f);
        int vSpace = DensityUtil.dp2px(12f);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new AutoLineFeedLayoutManager(mRecyclerView, hSpace, vSpace));

        mLoadingView = view.findViewById(R.id.progress_lottie);
    }

    /**
     * Downloading state: shows the spinner and its label and hides the prompt, the download button
     * and the list.
     */
    private void showFontDownloadingView() {
        mFlDownloading.setVisibility(View.VISIBLE);
        mTvDownloading.setVisibility(View.VISIBLE);

        mTvDownloadFontName.setVisibility(View.GONE);
        mTvDownloadFont.setVisibility(View.GONE);

        mRecyclerView.setVisibility(View.GONE);

        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Prompt state: shows the missing-font text and the download button so the user can start or
     * retry a download, and hides the spinner and the list.
     */
    private void showFontDownloadView() {
        mFlDownloading.setVisibility(View.GONE);
        mTvDownloading.setVisibility(View.GONE);

        mTvDownloadFontName.setVisibility(View.VISIBLE);
        mTvDownloadFont.setVisibility(View.VISIBLE);

        mRecyclerView.setVisibility(View.GONE);

        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Ready state: hides every download view and shows the list. All three states hide the loading
     * animation; the LOADING observer shows it again when a request starts.
     */
    private void hideFontDownloadContainer() {
        mFlDownloading.setVisibility(View.GONE);
        mTvDownloading.setVisibility(View.GONE);

        mTvDownloadFontName.setVisibility(View.GONE);
        mTvDownloadFont.setVisibility(View.GONE);

        mRecyclerView.setVisibility(View.VISIBLE);

        mLoadingView.setVisibility(View.GONE);
    }


    private void doBinding() {

        // Clicking the download button sends the "vme_download_font" event to TextEditViewModel,
        // which is expected to answer with the start, success and failure events handled below.
        mTextEditViewModel.bindViewEvent("vme_download_font", mTvDownloadFont, ViewEvents.CLICK);

        mTextEditViewModel.bindVmEventHandler("vme_download_start", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                showFontDownloadingView();
            }
        });

        // Collects the fontId of each downloaded font for reloading. The container is hidden,
        // fonts are marked ready and sentences load even when the list is empty.
        mTextEditViewModel.bindVmEventHandler("vme_download_success", new VmEventHandler<List<TextFont>>() {
            @Override
            public void onEvent(List<TextFont> data) {
                if (!CollectionUtil.isEmpty(data)) {
                    List<Integer> ids = new ArrayList<>();
                    for (TextFont font : data) {
                        ids.add(font.fontId);
                    }

                    mTextEditViewModel.reloadTextFont(ids);
                }

                hideFontDownloadContainer();
                mTextEditViewModel.setFontReadyToEdit();

                loadSentences();
            }
        });

        // After a failure a short message is shown and the prompt returns, so the button can be
        // tapped again.
        mTextEditViewModel.bindVmEventHandler("vme_download_failure", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                ToastUtils.showShort("字体下载失败...");

                showFontDownloadView();
            }
        });


        RecyclerViewBinding viewBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .addItemBinder(new SentenceItemBinder())
                .setClickHandler("", new ListItemViewEventHandler<Sentence>() {
                    @Override
                    public void onListItemViewEvent(String event, int position, Sentence data, Object extra, Object view) {
                        mIgnoreNextTextChanged = true;

                        mTextEditViewModel.applySentence(data);

                        mIgnoreNextTextChanged = false;
                    }
                }).build();

        vm().bind(SentencesViewModel.DATA_LIST, viewBinding);

        // Mirrors LOADING onto the Lottie view: visible and playing while true, hidden and
        // cancelled while false.
        vm().bind(SentencesViewModel.LOADING, new ValueObserver<Boolean>() {

            @Override
            protected void onValueChanged(Boolean data) {
                mLoadingView.setVisibility(data ? View.VISIBLE : View.GONE);
                if (data) {
                    mLoadingView.playAnimation();
                } else {
                    mLoadingView.cancelAnimation();
                }
            }
        });

    }

    /**
     * 文本变化了，到服务器去获取新的文字联想
     */
    public void onTextChanged(String text) {
        // Skips the reload only while a chosen sentence is being applied; every other text change
        // asks for new suggestions.
        if (!mIgnoreNextTextChanged) {
            loadSentences();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_sentences;
    }
}
