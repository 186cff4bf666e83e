/*
 * Edits one picture: loads the file off the main thread into a FoggyDrawingView, lets the user
 * paint an effect area (mode 0) and then draw gestures over it (mode 2), and returns the
 * composited image as a WebP file. onCreate reads the file path and an optional draft id from the
 * intent, cancels at once if the file is missing, and otherwise starts the load while sliding the
 * bottom panel up. Listeners registered on the drawing view update the undo, redo and apply
 * buttons, hide the tip banner once something is drawn, and feed a small zoom preview during
 * two-finger gestures. apply() saves the output bitmap into the draft's img folder or an effect
 * cache folder and returns its path with RESULT_OK. Pressing back after painting asks for
 * confirmation first, and onDestroy cancels the load and releases the drawing view.
 */
package com.gallavik.pin.module.edit.poster.foggy;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import com.statusbar.util.StatusBarUtil;
import com.weltezo.android.util.BitmapUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.SpUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.guide.GuideManager;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.module.edit.poster.effect.EffectCacheDir;
import com.gallavik.pin.module.edit.poster.effect.FingerPaintView;
import com.gallavik.pin.module.edit.poster.manager.PosterFileManager;
import com.gallavik.pin.utils.PosterStatManager;
import com.gallavik.pin.widgets.ScalePreviewView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Map;

@PageName("haqi_page")
public class FoggyActivity extends WeltezoBaseActivity {

    /**
     * Intent extra holding the source picture path. If no file exists at that path, the activity
     * finishes with RESULT_CANCELED before any loading starts.
     */
    public static final String EXTRA_PIC_FILE_PATH = "extra_pic_file_path";

    /**
     * Optional long extra. When it is absent, mDraftId stays INVALID_DRAFT_ID and apply() writes
     * to the effect cache folder instead of a draft folder.
     */
    public static final String EXTRA_DRAFT_ID = "extra_draft_id";

    /**
     * Result extras set by apply(): the absolute path of the saved WebP file, and an effect id
     * that apply() always sets to 1.
     */
    public static final String RESULT_EFFECT_FILE_PATH = "result_effect_file_path";
    public static final String RESULT_EFFECT_ID = "result_effect_id";

    private static final int DEFAULT_ANIM_DURATION = 300;

    private static final int INVALID_DRAFT_ID = 0;
    /**
     * Maximum of the stroke-width seek bar, in pixels. It is also the divisor for the preview icon
     * scale, so a full bar shows the icon at scale 1.
     */
    private static final int MAX_TEXT_STROKE_SIZE = DensityUtil.dp2px(40F);

    /**
     * Offset the bottom panel starts from and returns to. onCreate animates it from here to 0, and
     * finish() animates it back.
     */
    private static final int BOTTOM_CONTAINER_TRANSLATION_Y = DensityUtil.dp2px(184F);

    private View mTipsContainer;
    private FoggyDrawingView mFoggyView;
    private Bitmap mBitmap;

    private TextView mTvFoggyTips;

    private View mBottomContainer;

    private SeekBar mSbTextStrokeWidth;
    private View mSeekBarBg;

    private ScalePreviewView mScalePreviewView;
    private ImageView mStrokeSizePreview;

    private ImageView mIvUndo;
    private ImageView mIvRedo;

    GuideManager.GuidePopup mDrawTextPopupTip;
    private Dialog mExitDialog;
    private Disposable mLoadDisposable;

    private long mDraftId = INVALID_DRAFT_ID;

    /**
     * Set only to true, by the mask and gesture listeners. selectMode reads them to decide whether
     * the tip banner still shows for the chosen mode.
     */
    private boolean hasDrawMask;
    private boolean hasDrawGesture;

    /**
     * Guards finish() so its animation and super.finish() run only once, even if finish() is
     * reached more than once.
     */
    private boolean isFinishing;

    static {
        // Runs once, when the class is first loaded, before any instance exists.
        ParallaxBackHelper.getInstance().register(FoggyActivity.class);
    }

    @Override
    protected int getLayoutResID() {
        if (DensityUtil.isLongScreen()) {
            return R.layout.activity_foggy_edit_long_screen;
        }
        return R.layout.activity_foggy_edit;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        return PosterStatManager.toParamMap(PosterStatManager.getCurrentStat());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setDarkMode(this, false);
        // Views are bound before the file check, so onDestroy finds a bound mFoggyView even when
        // the activity finishes at once.
        initViews();
        String filePath = getIntent().getStringExtra(EXTRA_PIC_FILE_PATH);
        mDraftId = getIntent().getLongExtra(EXTRA_DRAFT_ID, INVALID_DRAFT_ID);
        if (!FileUtils.isFileExists(filePath)) {
            setResult(RESULT_CANCELED);
            // mBottomContainer is still null at this point, so finish() takes the branch without
            // the slide-down animation.
            finish();
            return;
        }

        // The bitmap arrives later on the main thread; until then mFoggyView has no image.
        loadBitmap(filePath);

        mBottomContainer = findViewById(R.id.bottom_container);
        // The panel starts pushed down by BOTTOM_CONTAINER_TRANSLATION_Y and slides to 0 over 300
        // ms.
        mBottomContainer.setTranslationY(BOTTOM_CONTAINER_TRANSLATION_Y);
        mBottomContainer
                .animate()
                .translationY(0f)
                .setDuration(DEFAULT_ANIM_DURATION)
                .start();
    }

    // 异步线程加载图片，并设置到view上
    @SuppressLint({"AutoDispose", "CheckResult"})
    private void loadBitmap(String filePath) {
        // Decoding runs on an io thread and the result is delivered on the main thread. The
        // Disposable is kept so onDestroy can stop delivery.
        mLoadDisposable = Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                // An empty path goes to the error consumer below, which recycles any bitmap,
                // cancels, finishes and shows a toast.
                if (TextUtils.isEmpty(filePath)) {
                    e.onError(new Throwable("Picture file path is empty"));
                    return;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inMutable = true;

                // decodeFile returns null for a file it cannot decode. RxJava 2 does not accept
                // null items, so onNext(null) is turned into an error that reaches the same error
                // consumer.
                mBitmap = BitmapFactory.decodeFile(filePath, options);
                // If the subscription was disposed during decoding, the new bitmap is recycled and
                // nothing is emitted, so the main-thread consumer never runs for a destroyed
                // screen.
                if (e.isDisposed()) {
                    if (mBitmap != null) {
                        mBitmap.recycle();
                    }
                    return;
                }

                e.onNext(mBitmap);
                e.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        // The bitmap is handed to the view first; then the mask brush width is set
                        // to 100 and the mask blur radius to 40 dp.
                        mFoggyView.setBitmap(bitmap);
                        mFoggyView.setMaskStrokeWidth(100);
                        mFoggyView.setMaskBlurRadius(DensityUtil.dp2px(40F));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Recycles whatever was decoded before the failure; the screen then closes
                        // as cancelled with a toast.
                        if (mBitmap != null) {
                            mBitmap.recycle();
                        }

                        setResult(RESULT_CANCELED);
                        finish();
                        ToastUtils.showShort("发生未知错误");
                    }
                });
    }

    private void initViews() {
        mTipsContainer = findViewById(R.id.ll_foggy_tip);
        ViewUtils.setThrottledClickListener(findViewById(R.id.back), v -> onBackPressed());

        View applyBtn = findViewById(R.id.tv_apply);
        // Apply starts at half alpha. The command-list listener below raises it to full alpha and
        // enables it once there is something to undo.
        applyBtn.setAlpha(0.5f);
        ViewUtils.setThrottledClickListener(applyBtn, v -> apply());

        mIvUndo = findViewById(R.id.btn_undo);
        // Both history buttons start disabled until the drawing view reports that undo or redo is
        // available.
        setXDoBtnEnable(mIvUndo, false);
        mIvRedo = findViewById(R.id.btn_redo);
        setXDoBtnEnable(mIvRedo, false);

        // mFoggyView is bound two lines below. These lambdas read the field only when clicked, by
        // which time it is set.
        ViewUtils.setThrottledClickListener(mIvUndo, v -> mFoggyView.undo());
        ViewUtils.setThrottledClickListener(mIvRedo, v -> mFoggyView.redo());
        mFoggyView = findViewById(R.id.v_foggy_drawing_view);
        // Mode 0 paints the effect area. Mode 2 is allowed only after the view's hasDrawMask()
        // reports a painted area; otherwise a toast asks the user to paint the effect area on the
        // picture first.
        ViewUtils.setThrottledClickListener(findViewById(R.id.blur), v -> selectMode(0));
        ViewUtils.setThrottledClickListener(findViewById(R.id.draw), v -> {
            if (mFoggyView.hasDrawMask()) {
                selectMode(2);
            } else {
                ToastUtils.showShort("请先在图片涂抹特效区域");
            }

            // 手动刷过“画画”后 就把引导popup消失掉
            if (mDrawTextPopupTip != null) {
                mDrawTextPopupTip.dismiss();
                mDrawTextPopupTip = null;
            }
        });

        mScalePreviewView = findViewById(R.id.v_scale_preview);

        mStrokeSizePreview = findViewById(R.id.iv_stroke_size_preview);
        mSbTextStrokeWidth = findViewById(R.id.sb_stroke_width);
        mSbTextStrokeWidth.setMax(MAX_TEXT_STROKE_SIZE);
        mSbTextStrokeWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the view's stroke width. The setProgress call below
                // passes fromUser as false, so it leaves the width untouched.
                if (fromUser) {
                    mFoggyView.setGestureStrokeWidth(progress);

                    // The scale is progress divided by the maximum; for example, a bar at half of
                    // MAX_TEXT_STROKE_SIZE shows the preview icon at 0.5.
                    float previewIconScaleFactor = (float) progress / MAX_TEXT_STROKE_SIZE;
                    mStrokeSizePreview.setScaleX(previewIconScaleFactor);
                    mStrokeSizePreview.setScaleY(previewIconScaleFactor);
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
        mSeekBarBg = findViewById(R.id.seek_bar_bg);
        // Sets the bar's starting position from the view's current gesture width, truncated to an
        // int.
        mSbTextStrokeWidth.setProgress((int) mFoggyView.getGestureStrokeWidth());
        mFoggyView.addCommandListUpdateListener(
                (undo, redo) -> {
                    setXDoBtnEnable(mIvUndo, undo);
                    setXDoBtnEnable(mIvRedo, redo);
                    if (undo) {
                        // 只显示一次
                        boolean shown = SpUtils.getBoolean(FoggyActivity.this, "foggy_draw_text_popup", false);
                        if (!shown) {
                            showDrawTextPopup();
                            SpUtils.putBoolean(FoggyActivity.this, "foggy_draw_text_popup", true);
                        }
                        applyBtn.setEnabled(true);
                        applyBtn.setAlpha(1F);
                    } else {
                        applyBtn.setEnabled(false);
                        applyBtn.setAlpha(0.5F);
                    }
                }
        );
        mFoggyView.setOnDrawMaskListener(new FingerPaintView.OnDrawMaskListener() {
            @Override
            public void onDrawMask() {
                hasDrawMask = true;
                // Any mask stroke hides the tip banner and records hasDrawMask for later mode
                // switches.
                if (mTipsContainer.getVisibility() != View.GONE) {
                    mTipsContainer.setVisibility(View.GONE);
                }
            }
        });
        mFoggyView.setOnDrawGestureListener(new FoggyDrawingView.OnDrawGestureListener() {
            @Override
            public void onDrawGesture() {
                hasDrawGesture = true;
                // Any gesture stroke hides the tip banner and records hasDrawGesture for later
                // mode switches.
                if (mTipsContainer.getVisibility() != View.GONE) {
                    mTipsContainer.setVisibility(View.GONE);
                }
            }
        });
        mFoggyView.addScaleDragListener(new FingerPaintView.ScaleDragListener() {
            // Maps the focus point from drawing-view coordinates to preview coordinates by the
            // ratio of their sizes; for example, focusX 540 in a 1080-wide view becomes 100 in a
            // 200-wide preview.
            private void updatePreview(float scale, float focusX, float focusY) {
                // Before layout the preview's width is 0, which would map every focus to 0. The
                // call is therefore retried once after the next layout, through applyScale and
                // onScale.
                if (mScalePreviewView.getWidth() == 0) {
                    ViewUtils.addOneShotGlobalLayoutListener(mScalePreviewView, () -> applyScale(scale, focusX, focusY));
                    return;
                }

                float unScaledFocusX = focusX * mScalePreviewView.getWidth() / mFoggyView.getWidth();
                float unScaledFocusY = focusY * mScalePreviewView.getHeight() / mFoggyView.getHeight();
                mScalePreviewView.setScaleContext(scale, unScaledFocusX, unScaledFocusY);
            }

            private void applyScale(float scale,
                                    float focusX,
                                    float focusY) {
                onScale(scale, focusX, focusY);
            }

            @Override
            public void onScale(float scale, float focusX, float focusY) {
                updatePreview(scale, focusX, focusY);
            }

            @Override
            public void onDrag(float dragX, float dragY, float distance) {
                // dragX, dragY and distance are passed in the scale, focusX and focusY positions
                // of updatePreview.
                updatePreview(dragX, dragY, distance);
            }

            @Override
            public void onActionPointerUp(float dragX, float dragY, float distance) {
                // When a finger lifts, the preview fades from opaque to transparent over 250 ms
                // and is then made invisible.
                mScalePreviewView.setAlpha(1F);
                ViewCompat.animate(mScalePreviewView)
                        .alpha(0F)
                        .setDuration(250)
                        .setListener(new ViewPropertyAnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(View view) {
                                mScalePreviewView.setVisibility(View.INVISIBLE);
                            }
                        })
                        .start();
            }

            @Override
            public void onActionPointerDown(float dragX, float dragY, float distance) {
                // When a finger goes down, the preview becomes visible at alpha 0 and fades in
                // over 250 ms.
                mScalePreviewView.setVisibility(View.VISIBLE);
                mScalePreviewView.setAlpha(0f);
                ViewCompat.animate(mScalePreviewView)
                        .alpha(1F)
                        .setDuration(250)
                        .setListener(new ViewPropertyAnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(View view) {
                                mScalePreviewView.setAlpha(1f);
                            }
                        })
                        .start();
                // The preview image is set only once, on the first finger down, from the view's
                // original bitmap.
                if (mScalePreviewView.getDrawable() == null) {
                    mScalePreviewView.setImageBitmap(mFoggyView.getOriginalBitmap());
                }
            }

            @Override
            public void onScaleBegin(float scale, float focusX, float focusY) {
            }

            @Override
            public void onScaleEnd(float scale, float focusX, float focusY) {
            }
        });
        mTvFoggyTips = findViewById(R.id.tv_foggy_tips);

        // Applies the view's starting mode so the buttons, seek bar and tip banner match it.
        selectMode(mFoggyView.getCurrentMode());

        ImageView ivDraw = findViewById(R.id.iv_draw);
        // This runs after the selectMode call above, so the draw button keeps this tint until the
        // next mode change recolors both buttons.
        ivDraw.setColorFilter(ContextCompat.getColor(this, R.color.default_text4));
        TextView tvDraw = findViewById(R.id.tv_draw);
        tvDraw.setTextColor(ContextCompat.getColor(this, R.color.default_text4));
    }

    /**
     * Mode 2 is gesture drawing; any other value is treated as painting the effect area. The
     * selected button gets the primarytheme1 background and the other gets default_background2.
     */
    private void selectMode(int mode) {
        mFoggyView.setCurrentMode(mode);

        // 按钮的选中和非选中态
        ImageView ivSelectedIcon;
        TextView tvSelectedText;
        ImageView ivUnselectedIcon;
        TextView tvUnselectedText;

        if (mode == 2) {
            ivSelectedIcon = findViewById(R.id.iv_draw);
            tvSelectedText = findViewById(R.id.tv_draw);
            ivUnselectedIcon = findViewById(R.id.iv_blur);
            tvUnselectedText = findViewById(R.id.tv_blur);

            mSbTextStrokeWidth.setVisibility(View.VISIBLE);

            mSeekBarBg.setVisibility(View.VISIBLE);
            // A rotation of 0 means the tilt has not been applied yet; it is applied once, -3
            // degrees around the top-right corner. If the view has not been laid out, measure(0,
            // 0) supplies a measured width to use as the pivot.
            if (mSeekBarBg.getRotation() == 0) {
                if (mSeekBarBg.getHeight() == 0) {
                    mSeekBarBg.measure(0, 0);
                }
                mSeekBarBg.setPivotX(mSeekBarBg.getMeasuredWidth());
                mSeekBarBg.setPivotY(0);
                mSeekBarBg.setRotation(-3F);
            }

            mTvFoggyTips.setText("在特效区域上进行你的创作吧");

            // The tip banner shows for gesture mode only until the first gesture stroke, and for
            // the other mode only until the first mask stroke.
            if (!hasDrawGesture) {
                mTipsContainer.setVisibility(View.VISIBLE);
            } else {
                mTipsContainer.setVisibility(View.GONE);
            }
        } else {
            ivSelectedIcon = findViewById(R.id.iv_blur);
            tvSelectedText = findViewById(R.id.tv_blur);
            ivUnselectedIcon = findViewById(R.id.iv_draw);
            tvUnselectedText = findViewById(R.id.tv_draw);

            mSbTextStrokeWidth.setVisibility(View.INVISIBLE);

            mSeekBarBg.setVisibility(View.INVISIBLE);

            mTvFoggyTips.setText("在图片上涂抹出特效区域，双指缩放移动");

            if (!hasDrawMask) {
                mTipsContainer.setVisibility(View.VISIBLE);
            } else {
                mTipsContainer.setVisibility(View.GONE);
            }
        }

        ivSelectedIcon.setColorFilter(ContextCompat.getColor(this, R.color.default_text1));
        ivSelectedIcon.setBackgroundColor(getResources().getColor(R.color.primarytheme1));
        DrawableUtils.roundCorners(ivSelectedIcon);
        tvSelectedText.setTextColor(ContextCompat.getColor(this, R.color.default_text1));

        ivUnselectedIcon.setColorFilter(ContextCompat.getColor(this, R.color.default_text1));
        ivUnselectedIcon.setBackgroundColor(getResources().getColor(R.color.default_background2));
        DrawableUtils.roundCorners(ivUnselectedIcon);
        tvUnselectedText.setTextColor(ContextCompat.getColor(this, R.color.default_text1));

    }

    private void setXDoBtnEnable(View btn, boolean enabled) {
        if (enabled) {
            btn.setAlpha(1f);
            btn.setEnabled(true);
        } else {
            // A disabled history button is shown at half alpha and ignores clicks.
            btn.setAlpha(0.5f);
            btn.setEnabled(false);
        }
    }

    private void showDrawTextPopup() {
        View targetView = findViewById(R.id.iv_draw);

        // The popup is anchored to the draw icon only once the icon has a size. Otherwise the
        // method retries after the next layout, and that retry succeeds once the icon is laid out.
        if (targetView.getWidth() > 0 && targetView.getHeight() > 0) {
            mDrawTextPopupTip = new GuideManager.GuidePopup(this, R.layout.popup_newbie_guide_foggy_tip, "点击创作", false);
            // Tapping the popup dismisses it and switches straight to mode 2. The popup itself
            // appears only after undo first becomes available.
            mDrawTextPopupTip.getPopupWindow().getContentView().setOnClickListener(v -> {
                mDrawTextPopupTip.dismiss();
                mDrawTextPopupTip = null;
                selectMode(2);
            });
            mDrawTextPopupTip.showAt(targetView, true);
        } else {
            ViewUtils.addOneShotGlobalLayoutListener(targetView, this::showDrawTextPopup);
        }
    }

    private void apply() {
        // Stat
        PosterStatManager.PosterStat stat = PosterStatManager.getCurrentStat();
        // A null stat skips the effectEdit mark, but the click event is still reported.
        if (stat != null) {
            stat.effectEdit = 1;
        }
        StatUtil.newEvent(pageName(), "use_click")
                .addParams(PosterStatManager.toParamMap(stat))
                .report();

        // 合成结果图片并设置为结果
        try {
            Bitmap result = mFoggyView.getOutputBitmap();

            File dir = null;

            // The output goes to "img" inside the draft folder when a draft id was given and the
            // manager returns that folder; otherwise it goes to the effect cache image folder.
            if (mDraftId != INVALID_DRAFT_ID) {
                File draftDir = PosterFileManager.getInstance().getDraftDir(mDraftId);
                if (draftDir != null) {
                    dir = new File(draftDir, "img");
                }
            }

            if (dir == null) {
                dir = EffectCacheDir.getImageDir();
            }
            FileUtils.ensureDir(dir);
            // The name embeds the current time in milliseconds, as in
            // temp_effect_result_<millis>.webp, so each apply writes a new file.
            File resFile = new File(dir, String.format("%s_result_%d.webp",
                    "temp_effect", System.currentTimeMillis()));
            BitmapUtils.saveBitmap(result, Bitmap.CompressFormat.WEBP, resFile);

            // Success is judged only by the file existing after the save. A missing file throws
            // into the catch, which, like any failure while composing or saving, shows a toast and
            // keeps the activity open.
            if (resFile.exists()) {
                Intent intent = new Intent();
                intent.putExtra(RESULT_EFFECT_FILE_PATH, resFile.getAbsolutePath());
                intent.putExtra(RESULT_EFFECT_ID, 1);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                throw new UnknownError("");
            }
        } catch (Throwable th) {
            ToastUtils.showShort("发生未知错误");
        }
    }

    @Override
    public void onBackPressed() {
        // The cancel event is reported on every back press, including presses that only open the
        // dialog.
        StatUtil.newEvent(pageName(), "cancel_click")
                .addParams(statPageShowPublicParams())
                .report();

        // Confirmation is asked only if something has been painted. The dialog is built once,
        // reused, and never shown twice at the same time.
        if (mFoggyView.hasPainted()) {
            if (mExitDialog == null) {
                int colorId = ContextCompat.getColor(this, R.color.primarytheme2);

                mExitDialog = DialogUtils.newCommonDialog(this)
                        .setTitle("提示")
                        .setMessage("退出当前页面，你的编辑将丢失")
                        .setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Calls the superclass method directly, bypassing this override,
                                // so confirming neither reopens the dialog nor reports another
                                // cancel event.
                                FoggyActivity.super.onBackPressed();
                            }
                        })
                        .setPositiveTextColor(colorId)
                        .setNegativeTextColor(colorId).create();
            }
            if (!mExitDialog.isShowing()) {
                mExitDialog.show();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Both branches end with the same alpha transition. When the panel exists, its slide-down
        // is started first, but super.finish() does not wait for it to end.
        if (!isFinishing) {
            isFinishing = true;
            if (mBottomContainer != null) {
                mBottomContainer
                        .animate()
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
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops delivery of a pending load; the isDisposed check in the decode step then
        // recycles the bitmap.
        if (mLoadDisposable != null) {
            mLoadDisposable.dispose();
        }
        if (mFoggyView != null) {
            mFoggyView.destroy();
        }
        // Cancels any running panel animation once the activity is destroyed.
        if (mBottomContainer != null && mBottomContainer.animate() != null) {
            mBottomContainer.animate().cancel();
        }
    }
}
