/*
 * Hosts a screen where the user smears a mask over a photo to reveal a cover effect, then saves
 * the composite image. onCreate checks the intent extras and builds the views. loadBitmap then
 * decodes the photo on an IO thread and gives it to the drawing view. ensureCoverImageRes makes
 * sure the cover image and any lookup-table filter are in the resource cache, unzipping from
 * assets behind a progress dialog when needed, and usePhotoFilter renders the first LUT through
 * GPUImage. Undo/redo reports from the drawing view enable the apply button, and apply writes a
 * WEBP and returns its path and the effect id to the caller.
 */
package com.gallavik.pin.module.edit.poster.imagecover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.evroza.android.filter.LookupFilter;
import com.weltezo.android.util.BitmapUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.statusbar.util.StatusBarUtil;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.module.edit.poster.effect.Effect;
import com.gallavik.pin.module.edit.poster.effect.EffectCacheDir;
import com.gallavik.pin.module.edit.poster.effect.EffectResourceCache;
import com.gallavik.pin.module.edit.poster.effect.FingerPaintView;
import com.gallavik.pin.module.edit.poster.effect.ImageCoverEffectConfig;
import com.gallavik.pin.module.edit.poster.filter.pojo.PhotoFilter;
import com.gallavik.pin.module.edit.poster.manager.PosterFileManager;
import com.gallavik.pin.utils.PosterStatManager;
import com.gallavik.pin.widgets.ScalePreviewView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * 图片涂抹模糊特效编辑界面
 */
@PageName("effect_page")
public class ImageCoverEffectActivity extends WeltezoBaseActivity {

    /**
     * Keys of the result Intent set in apply when the screen finishes with RESULT_OK.
     */
    public static final String RESULT_EFFECT_FILE_PATH = "result_effect_file_path";
    public static final String RESULT_EFFECT_ID = "result_effect_id";

    /**
     * Launch extras read in onCreate; EXTRA_EFFECT is private, so a caller can only supply the
     * effect through startForResult.
     */
    public static final String EXTRA_PIC_FILE_PATH = "extra_pic_file_path";
    public static final String EXTRA_DRAFT_ID = "extra_draft_id";
    public static final String EXTRA_ENABLE_FILTER = "extra_enable_filter";
    private static final String EXTRA_EFFECT = "extra_effect";

    private static final int DEFAULT_ANIM_DURATION = 300;
    /**
     * Lookup-filter strength passed to LookupFilter in usePhotoFilter.
     */
    private static final float DEF_INTENSITY = 0.7f;
    /**
     * A draft id of 0 means no draft, and apply then saves into the effect cache directory instead
     * of the draft folder.
     */
    private static final int INVALID_DRAFT_ID = 0;

    /**
     * Parcelable effect from the intent; its name labels the screen and its config decides lighten
     * mode and the filter list.
     */
    private Effect mEffect;
    /**
     * Defaults to true when the extra is absent; when false, a missing LUT never blocks loading
     * and no filter is rendered.
     */
    private boolean mEnableFilter;

    private long mDraftId = INVALID_DRAFT_ID;
    private View mBottomContainer;

    /**
     * The bottom panel starts this far below its rest position, slides up in onCreate and slides
     * back down in finish.
     */
    private static final int BOTTOM_CONTAINER_TRANSLATION_Y = DensityUtil.dp2px(184);
    /**
     * Both the seek bar maximum and the divisor for the stroke preview scale, so the full bar
     * gives scale 1.
     */
    private static final int MAX_TEXT_STROKE_SIZE = DensityUtil.dp2px(40);

    static {
        // 注册返回手势触发动效
        ParallaxBackHelper.getInstance().register(ImageCoverEffectActivity.class);
    }

    /**
     * Packs every extra onCreate needs and starts with requestCode; the caller gets RESULT_OK with
     * the file path and effect id, or RESULT_CANCELED. The fade transition matches the one used in
     * finish.
     */
    public static void startForResult(Activity host, Effect effect, String filePath,
                                      boolean enableFilter, long draftId, int requestCode) {
        Intent intent = new Intent(host, ImageCoverEffectActivity.class);
        intent.putExtra(EXTRA_EFFECT, effect);
        intent.putExtra(EXTRA_PIC_FILE_PATH, filePath);
        intent.putExtra(EXTRA_DRAFT_ID, draftId);
        intent.putExtra(EXTRA_ENABLE_FILTER, enableFilter);
        host.startActivityForResult(intent, requestCode);
        host.overridePendingTransition(R.anim.activity_alpha_enter, R.anim.activity_alpha_exit);
    }

    /**
     * Written on the IO thread inside loadBitmap, and recycled there if the load was disposed, or
     * in the error callback.
     */
    private Bitmap mBitmap;
    private ImageCoverDrawingView mImageCoverView;
    private ScalePreviewView mScalePreviewView;
    private SeekBar mSbTextStrokeWidth;
    private ImageView mStrokeSizePreview;
    private View mSeekBarBg;
    private ImageView mIvUndo, mIvRedo;
    private TextView mTvFoggyTips;

    private Dialog mProgressDialog;
    private Dialog mExitDialog;
    /**
     * Kept so onDestroy can cancel a decode that is still running.
     */
    private Disposable mLoadDisposable;

    /**
     * Set by ensureCoverImageRes when the config has a non-empty photoFilterList; the later async
     * callbacks read it to decide whether to render a filter.
     */
    private boolean hasPhotoFilterRes;

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        return PosterStatManager.toParamMap(PosterStatManager.getCurrentStat());
    }

    @Override
    protected
    @LayoutRes
    int getLayoutResID() {
        return R.layout.activity_image_cover_effect;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every early exit goes through the overridden finish; mBottomContainer is still null at
        // that point, so no panel animation runs.
        if (getIntent() == null || !getIntent().hasExtra(EXTRA_EFFECT)) {
            ToastUtils.showShort("初始化数据缺失");
            finish();
            return;
        }
        mEnableFilter = getIntent().getBooleanExtra(EXTRA_ENABLE_FILTER, true);
        mEffect = getIntent().getParcelableExtra(EXTRA_EFFECT);
        if (mEffect == null) {
            ToastUtils.showShort("初始化数据为空");
            finish();
            return;
        }

        StatusBarUtil.setDarkMode(this, false);

        // initViews needs mEffect for the name and config, and it must run before loadBitmap
        // because the load callback uses mImageCoverView.
        initViews();

        String picPath = getIntent().getStringExtra(EXTRA_PIC_FILE_PATH);
        mDraftId = getIntent().getLongExtra(EXTRA_DRAFT_ID, INVALID_DRAFT_ID);
        // A missing picture file returns RESULT_CANCELED to the caller without showing the editor.
        if (!FileUtils.isFileExists(picPath)) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        // Decoding is asynchronous, so the panel animation below starts while the bitmap is still
        // loading.
        loadBitmap(picPath);

        // Assigned only after all early returns, so only a screen that got this far animates its
        // panel out in finish.
        mBottomContainer = findViewById(R.id.bottom_container);
        mBottomContainer.setTranslationY(BOTTOM_CONTAINER_TRANSLATION_Y);
        mBottomContainer.animate().translationY(0).setDuration(DEFAULT_ANIM_DURATION).start();
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void loadBitmap(final String picPath) {
        mLoadDisposable = Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                if (TextUtils.isEmpty(picPath)) {
                    emitter.onError(new Throwable("Picture file path is empty"));
                    return;
                }

                // Requests a full-colour ARGB_8888 decode that can be changed in place.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inMutable = true;
                mBitmap = BitmapFactory.decodeFile(picPath, options);
                // If onDestroy disposed the subscription during decoding, the bitmap is freed and
                // nothing is emitted to the closed screen.
                if (emitter.isDisposed()) {
                    if (mBitmap != null) {
                        mBitmap.recycle();
                    }
                    return;
                }

                // RxJava 2 does not accept a null item, so an undecodable file ends up in the
                // error consumer, which cancels the screen.
                emitter.onNext(mBitmap);
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        // Runs on the main thread: the view gets the bitmap and its mask stroke
                        // and blur settings first, and only then are resources prepared, because
                        // usePhotoFilter reads the view's original bitmap.
                        mImageCoverView.setBitmap(bitmap);
                        mImageCoverView.setMaskStrokeWidth(100);
                        mImageCoverView.setMaskBlurRadius(DensityUtil.dp2px(40));
                        ensureCoverImageRes();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // On any load failure the decoded bitmap is freed, the caller receives
                        // RESULT_CANCELED and a toast is shown.
                        if (mBitmap != null) {
                            mBitmap.recycle();
                        }
                        setResult(RESULT_CANCELED);
                        finish();
                        ToastUtils.showShort("发生未知错误");
                    }
                });
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void ensureCoverImageRes() {
        // lutValid starts as true, so an effect with no filter list never counts as missing a LUT.
        final boolean imageValid = EffectResourceCache.getInstance().isImageValid(mEffect);
        boolean lutValid = true;
        if (mEffect.effectConfig instanceof ImageCoverEffectConfig) {
            ImageCoverEffectConfig config = (ImageCoverEffectConfig) mEffect.effectConfig;
            if (!CollectionUtil.isEmpty(config.photoFilterList)) {
                hasPhotoFilterRes = true;
                lutValid = EffectResourceCache.getInstance().isLutValid(mEffect);
            }
        }

        // Fast path: all needed resources are already in the cache (the LUT is not needed when
        // filtering is disabled), so nothing is unzipped and no progress dialog appears.
        if (imageValid && (!hasPhotoFilterRes || lutValid || !mEnableFilter)) {
            // Fast path: all needed resources are cached. For example, with filtering disabled,
            // only the cover image has to be valid.
            mImageCoverView.setCoverImagePath(EffectResourceCache.getInstance().getImagePath(mEffect));
            if (hasPhotoFilterRes && mEnableFilter) {
                // 使用资源中的第一个滤镜
                usePhotoFilter(((ImageCoverEffectConfig) mEffect.effectConfig).photoFilterList);
            }
            return;
        }

        // A missing cover image is always prepared. A missing LUT is prepared only when filtering
        // is enabled.
        if (mEnableFilter || !imageValid) {
            // This point is reached either because the image is missing or because filtering is on
            // and the LUT is missing; both cases assign obs below, so it is never null at
            // subscribe.
            showProgressDialog();

            Observable<Boolean> obs = null;
            if (!imageValid) {
                // Unzips the bundled resources, then points the view at the cover image before
                // passing true downstream.
                obs = EffectResourceCache.getInstance().unzipFromAssets()
                        .flatMap(new Function<String, ObservableSource<Boolean>>() {
                            @Override
                            public ObservableSource<Boolean> apply(String unzipPath) throws Exception {
                                mImageCoverView.setCoverImagePath(EffectResourceCache.getInstance().getImagePath(mEffect));
                                return Observable.just(true);
                            }
                        });
            }
            // The LUT step is added only when filtering is enabled and the effect has filters
            // whose LUT is not valid.
            if (hasPhotoFilterRes && !lutValid && mEnableFilter) {
                if (obs == null) {
                    obs = getDownloadPhotoFilterObservable();
                } else {
                    // Chained after the unzip so the LUT is checked again once extraction has
                    // finished. For example, if the image and LUT are both missing, a single unzip
                    // may make the LUT valid, and the second step then just emits true.
                    obs = obs.flatMap(new Function<Boolean, ObservableSource<Boolean>>() {
                        @Override
                        public ObservableSource<Boolean> apply(Boolean unzipResult) throws Exception {
                            return getDownloadPhotoFilterObservable();
                        }
                    });
                }
            }
            // With no scheduler given here, callbacks run on whatever thread the cache observable
            // emits on. An error only closes the dialog, leaving the cover without a filter.
            obs.subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean unzipResult) throws Exception {
                            // The emitted boolean is not checked here; usePhotoFilter checks LUT
                            // validity again and logs an error if it is still missing.
                            if (hasPhotoFilterRes && mEnableFilter) {
                                // 使用资源中的第一个滤镜
                                usePhotoFilter(((ImageCoverEffectConfig) mEffect.effectConfig).photoFilterList);
                            }
                            dismissProgressDialog();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            dismissProgressDialog();
                        }
                    });
        }
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void usePhotoFilter(List<PhotoFilter> filters) {
        // An empty or null list leaves the unfiltered image in place.
        if (CollectionUtil.isEmpty(filters)) {
            return;
        }

        Observable<Bitmap> emitter = null;
        // TODO 当有多个滤镜效果时，只能选择第一个滤镜
        if (!CollectionUtil.isEmpty(filters)) {
            // On an IO thread, decodes the LUT bitmap through Glide's bitmap pool, builds a
            // LookupFilter at DEF_INTENSITY and has GPUImage apply it to the view's original
            // bitmap.
            emitter = Observable.create(new ObservableOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                    BitmapPool pool = Glide.get(AppContext.getContext()).getBitmapPool();
                    if (EffectResourceCache.getInstance().isLutValid(mEffect)) {
                        // Only the first LUT path is used, even if the effect lists several
                        // filters.
                        String lutFile = EffectResourceCache.getInstance().getLutPaths(mEffect).get(0);
                        LookupFilter lutFilter = new LookupFilter(
                                com.evroza.android.tiltshift.BitmapUtils.decodeWithPool(pool, lutFile), true);
                        lutFilter.setIntensity(DEF_INTENSITY);

                        GPUImage gpuImage = new GPUImage(ImageCoverEffectActivity.this);
                        gpuImage.setImage(mImageCoverView.getOriginalBitmap());
                        gpuImage.setFilter(lutFilter);
                        emitter.onNext(gpuImage.getBitmapWithFilterApplied());
                        emitter.onComplete();
                    } else {
                        // An invalid LUT becomes an error that the error consumer below only logs,
                        // so the editor stays usable without the filter.
                        emitter.onError(new Throwable("Lut file not found"));
                    }
                }
            });
        }

        if (emitter != null) {
            emitter.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(Bitmap bitmap) throws Exception {
                            // Back on the main thread, the filtered result is handed to the
                            // drawing view.
                            mImageCoverView.setFilteredBitmap(bitmap);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            AppLogger.d("Use photo filter error: " + Log.getStackTraceString(e));
                        }
                    });
        }
    }

    /**
     * Returns true immediately when the LUT is already valid. Otherwise it unzips and reports
     * validity afterwards, emitting false instead of an error when the LUT is still missing.
     */
    private Observable<Boolean> getDownloadPhotoFilterObservable() {
        if (EffectResourceCache.getInstance().isLutValid(mEffect)) {
            return Observable.just(true);
        }

        return EffectResourceCache.getInstance().unzipFromAssets()
                .flatMap(new Function<String, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(String unzipPath) throws Exception {
                        return Observable.just(EffectResourceCache.getInstance().isLutValid(mEffect));
                    }
                });
    }

    /**
     * The dialog is created once, then reused and shown only if hidden, so calling this again does
     * not stack dialogs.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = DialogUtils.showMessageLoading(this, "正在准备资源...");
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Does nothing when no dialog was ever created or when it is already hidden.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void initViews() {
        TextView effectName = findViewById(R.id.effect_name);
        effectName.setText(mEffect.name);

        // Back goes through onBackPressed, so the discard-edits confirmation applies to this
        // button as well.
        ViewUtils.setThrottledClickListener(findViewById(R.id.back), v -> onBackPressed());
        final View applyView = findViewById(R.id.tv_apply);
        // Apply looks dimmed until the command listener below reports an undoable step.
        applyView.setAlpha(0.5f);
        ViewUtils.setThrottledClickListener(applyView, v -> apply());

        mIvUndo = findViewById(R.id.btn_undo);
        setXDoBtnEnable(mIvUndo, false);
        mIvRedo = findViewById(R.id.btn_redo);
        setXDoBtnEnable(mIvRedo, false);
        // The lambdas read mImageCoverView at click time, so assigning that field a few lines
        // later is fine.
        ViewUtils.setThrottledClickListener(mIvUndo, v -> {
            mImageCoverView.undo();
        });
        ViewUtils.setThrottledClickListener(mIvRedo, v -> {
            mImageCoverView.redo();
        });

        mImageCoverView = findViewById(R.id.v_foggy_drawing_view);
        // Pinch scaling and dragging of the drawing view start disabled.
        mImageCoverView.enableScaleDrag(false);

        if (mEffect.effectConfig instanceof ImageCoverEffectConfig) {
            // Lighten mode comes from the effect config; other config types keep the view's
            // default mode.
            if (((ImageCoverEffectConfig) mEffect.effectConfig).isLightenMode) {
                mImageCoverView.setLightenMode();
            }
        }

        ViewUtils.setThrottledClickListener(findViewById(R.id.blur), v -> {
            selectMode(0);
        });
        // Mode 2 is the draw mode; it may be entered only after a mask has been smeared.
        ViewUtils.setThrottledClickListener(findViewById(R.id.draw), v -> {
            if (mImageCoverView.hasDrawMask()) {
                selectMode(2);
            } else {
                ToastUtils.showShort("请先在图片涂抹特效区域");
            }
        });
        mScalePreviewView = findViewById(R.id.v_scale_preview);

        mStrokeSizePreview = findViewById(R.id.iv_stroke_size_preview);
        mSeekBarBg = findViewById(R.id.seek_bar_bg);
        mSbTextStrokeWidth = findViewById(R.id.sb_stroke_width);
        // The bar ranges from 0 to 40dp in pixels, and its value is used directly as the stroke
        // width.
        mSbTextStrokeWidth.setMax(MAX_TEXT_STROKE_SIZE);
        mSbTextStrokeWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the stroke, so the setProgress call below neither resizes
                // the stroke nor shows the preview.
                if (fromUser) {
                    mImageCoverView.setGestureStrokeWidth(progress);
                    // For example, a progress of half of MAX_TEXT_STROKE_SIZE gives scale 0.5, so
                    // the preview circle is drawn at half its full size.
                    final float scale = (float) progress / MAX_TEXT_STROKE_SIZE;
                    mStrokeSizePreview.setScaleX(scale);
                    mStrokeSizePreview.setScaleY(scale);
                    mStrokeSizePreview.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mStrokeSizePreview.setVisibility(View.GONE);
            }
        });
        // Syncs the bar to the view's current stroke width; the cast drops the fractional part.
        mSbTextStrokeWidth.setProgress((int) mImageCoverView.getGestureStrokeWidth());

        // The view reports its undo/redo stack after each change, and this keeps both buttons and
        // Apply in line with that report.
        mImageCoverView.addCommandListUpdateListener((hasUndo, hasRedo) -> {
            setXDoBtnEnable(mIvUndo, hasUndo);
            setXDoBtnEnable(mIvRedo, hasRedo);

            // 有可撤销的操作时才允许应用
            if (hasUndo) {
                applyView.setEnabled(true);
                applyView.setAlpha(1f);
            } else {
                applyView.setEnabled(false);
                applyView.setAlpha(0.5f);
            }
        });
        mImageCoverView.addScaleDragListener(new FingerPaintView.ScaleDragListener() {
            private void updateScalePreview(final float scale, final float focusX, final float focusY) {
                // Width 0 means the preview has not been laid out yet. The update is deferred to
                // one layout pass, which calls onScale and comes back here with the same values.
                if (mScalePreviewView.getWidth() == 0) {
                    ViewUtils.addOneShotGlobalLayoutListener(mScalePreviewView, () -> rescalePreview(scale, focusX, focusY));
                } else {
                    // Maps the focus point from drawing-view pixels to preview pixels. For
                    // example, a 1080 px view, a 270 px preview and focus 540 give 135.
                    float previewFocusX = mScalePreviewView.getWidth() * focusX / mImageCoverView.getWidth();
                    float previewFocusY = mScalePreviewView.getHeight() * focusY / mImageCoverView.getHeight();
                    mScalePreviewView.setScaleContext(scale, previewFocusX, previewFocusY);
                }
            }

            private void rescalePreview(float scale, float focusX, float focusY) {
                onScale(scale, focusX, focusY);
            }

            @Override
            public void onDrag(float scale, float focusX, float focusY) {
                updateScalePreview(scale, focusX, focusY);
            }

            @Override
            public void onScale(float scale, float focusX, float focusY) {
                updateScalePreview(scale, focusX, focusY);
            }

            @Override
            public void onScaleBegin(float scale, float focusX, float focusY) {
            }

            @Override
            public void onScaleEnd(float scale, float focusX, float focusY) {
            }

            @Override
            public void onActionPointerUp(float finalScale, float focusX, float focusY) {
                // When a finger lifts, the preview fades out over 250 ms and becomes INVISIBLE at
                // the end.
                mScalePreviewView.setAlpha(1f);
                ViewCompat.animate(mScalePreviewView)
                        .alpha(0f).setDuration(250L)
                        .setListener(new ViewPropertyAnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(View view) {
                                mScalePreviewView.setVisibility(View.INVISIBLE);
                            }
                        }).start();
            }

            @Override
            public void onActionPointerDown(float scale, float focusX, float focusY) {
                // When a second finger goes down, the preview fades in, and it is given the
                // original bitmap the first time it has no drawable.
                mScalePreviewView.setVisibility(View.VISIBLE);
                mScalePreviewView.setAlpha(0f);
                ViewCompat.animate(mScalePreviewView)
                        .alpha(1f).setDuration(250L)
                        .setListener(new ViewPropertyAnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(View view) {
                                mScalePreviewView.setAlpha(1f);
                            }
                        }).start();

                if (mScalePreviewView.getDrawable() == null) {
                    mScalePreviewView.setImageBitmap(mImageCoverView.getOriginalBitmap());
                }
            }
        });

        mTvFoggyTips = findViewById(R.id.tv_foggy_tips);
        // Brings the tab highlight, seek bar and tips in line with the mode the view starts in.
        selectMode(mImageCoverView.getCurrentMode());

        ((ImageView) findViewById(R.id.iv_draw)).setColorFilter(ContextCompat.getColor(this, R.color.default_text4));
        ((TextView) findViewById(R.id.tv_draw)).setTextColor(ContextCompat.getColor(this, R.color.default_text4));
    }

    /**
     * Any mode other than 2 is shown as the smear tab with the seek bar hidden; mode 2 shows the
     * seek bar for the drawing stroke.
     */
    private void selectMode(int mode) {
        mImageCoverView.setCurrentMode(mode);

        ImageView selectBg;
        TextView selectTvColor;
        ImageView deselectBg;
        TextView deselectTvColor;

        if (mode != 2) {
            selectBg = findViewById(R.id.iv_blur);
            selectTvColor = findViewById(R.id.tv_blur);

            deselectBg = findViewById(R.id.iv_draw);
            deselectTvColor = findViewById(R.id.tv_draw);

            mSbTextStrokeWidth.setVisibility(View.INVISIBLE);
            mSeekBarBg.setVisibility(View.INVISIBLE);
            mTvFoggyTips.setText("在图片上涂抹出特效区域，双指缩放移动");
        } else {
            selectBg = findViewById(R.id.iv_draw);
            selectTvColor = findViewById(R.id.tv_draw);

            deselectBg = findViewById(R.id.iv_blur);
            deselectTvColor = findViewById(R.id.tv_blur);

            mSbTextStrokeWidth.setVisibility(View.VISIBLE);
            mSeekBarBg.setVisibility(View.VISIBLE);
            // The -3 degree tilt around the top-right corner is applied only once. When the view
            // is not yet laid out, it is measured first so the pivot has a width.
            if (mSeekBarBg.getRotation() == 0) {
                if (mSeekBarBg.getHeight() == 0) {
                    mSeekBarBg.measure(0, 0);
                }
                mSeekBarBg.setPivotX(mSeekBarBg.getMeasuredWidth());
                mSeekBarBg.setPivotY(0);
                mSeekBarBg.setRotation(-3);
            }
            mTvFoggyTips.setText("在特效区域上进行你的创作吧");
        }

        // Both tabs get the same icon tint and text colour; only the background colour shows which
        // one is selected.
        selectBg.setColorFilter(ContextCompat.getColor(this, R.color.default_text1));
        selectBg.setBackgroundColor(getResources().getColor(R.color.primarytheme1));
        DrawableUtils.roundCorners(selectBg);
        selectTvColor.setTextColor(ContextCompat.getColor(this, R.color.default_text1));

        deselectBg.setColorFilter(ContextCompat.getColor(this, R.color.default_text1));
        deselectBg.setBackgroundColor(getResources().getColor(R.color.default_background2));
        DrawableUtils.roundCorners(deselectBg);
        deselectTvColor.setTextColor(ContextCompat.getColor(this, R.color.default_text1));
    }

    /**
     * Disabled buttons are shown at half alpha and ignore clicks.
     */
    private void setXDoBtnEnable(View v, boolean enable) {
        if (enable) {
            v.setAlpha(1f);
            v.setEnabled(true);
        } else {
            v.setAlpha(0.5f);
            v.setEnabled(false);
        }
    }

    /**
     * 完成编辑，返回结果
     */
    private void apply() {
        // The stat flag and click event are reported before saving, so they are sent even when
        // saving fails.
        PosterStatManager.PosterStat stat = PosterStatManager.getCurrentStat();
        if (stat != null) {
            stat.effectEdit = 1;
        }
        StatUtil.newEvent(pageName(), "use_click")
                .putParams(PosterStatManager.toParamMap(stat))
                .report();

        try {
            Bitmap effectBitmap = mImageCoverView.getOutputBitmap();

            File saveDir = null;
            // With a draft, the result goes into the draft's img folder; without a draft, or if
            // the draft folder lookup returns null, it goes to the effect cache directory.
            if (mDraftId != INVALID_DRAFT_ID) {
                File draftDir = PosterFileManager.getInstance().getDraftDir(mDraftId);
                if (draftDir != null) {
                    saveDir = new File(draftDir, "img");
                }
            }
            if (saveDir == null) {
                saveDir = EffectCacheDir.getImageDir();
            }
            FileUtils.ensureDir(saveDir);
            // The name is temp_effect_result_<current millis>.webp, so repeated applies do not
            // overwrite each other.
            File destFile = new File(saveDir, String.format("%s_result_%d.webp",
                    "temp_effect", System.currentTimeMillis()));
            BitmapUtils.saveBitmap(effectBitmap, Bitmap.CompressFormat.WEBP, destFile);
            // A missing file is turned into a throw so it reaches the catch; any failure here
            // shows a toast and keeps the editor open.
            if (!destFile.exists()) {
                throw new UnknownError("");
            }

            Intent intent = new Intent();
            intent.putExtra(RESULT_EFFECT_FILE_PATH, destFile.getAbsolutePath());
            intent.putExtra(RESULT_EFFECT_ID, mEffect.id);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Throwable throwable) {
            ToastUtils.showShort("发生未知错误");
        }
    }

    @Override
    public void onBackPressed() {
        StatUtil.newEvent(pageName(), "cancel_click")
                .putParams(statPageShowPublicParams())
                .report();

        // Only a painted image asks for confirmation, and confirming runs the default back
        // handling.
        if (mImageCoverView.hasPainted()) {
            // The dialog is built once and reused on later back presses.
            if (mExitDialog == null) {
                int color = ContextCompat.getColor(this, R.color.primarytheme2);
                mExitDialog = DialogUtils.newCommonDialog(this)
                        .setTitle("提示")
                        .setMessage("退出当前页面，你的编辑将丢失")
                        .setPositiveListener((dialog, which) -> ImageCoverEffectActivity.super.onBackPressed())
                        .setPositiveTextColor(color)
                        .setNegativeTextColor(color)
                        .create();
            }
            if (!mExitDialog.isShowing()) {
                mExitDialog.show();
            }
        } else {
            super.onBackPressed();
        }
    }

    private boolean isFinishing;

    @Override
    public void finish() {
        // Guards against running the exit path twice, for example a second call while the screen
        // is already closing.
        if (isFinishing) {
            return;
        }

        isFinishing = true;
        // Starts sliding the panel down and finishes right away. Both branches use the same fade
        // transition as startForResult.
        if (mBottomContainer != null) {
            mBottomContainer.animate()
                    .translationY(BOTTOM_CONTAINER_TRANSLATION_Y)
                    .setDuration(200)
                    .start();
            super.finish();
            overridePendingTransition(R.anim.activity_alpha_enter, R.anim.activity_alpha_exit);
        } else {
            super.finish();
            overridePendingTransition(R.anim.activity_alpha_enter, R.anim.activity_alpha_exit);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing makes the running decode see isDisposed and free its bitmap instead of
        // delivering it.
        if (mLoadDisposable != null) {
            mLoadDisposable.dispose();
        }
        if (mImageCoverView != null) {
            // Null only if onCreate returned before initViews ran.
            mImageCoverView.destroy();
        }
    }
}
