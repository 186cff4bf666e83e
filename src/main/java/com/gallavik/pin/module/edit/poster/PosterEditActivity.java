/*
 * Runs the poster editing screen. It first gets a picture from one of four places: a saved draft,
 * paths passed in, a template fetched by the id in the intent URI, or the image picker. It then
 * builds a Poster from PosterData at the size of the preview container and connects the poster's
 * undo/redo, selection and text-edit callbacks to the toolbar and the bottom tab fragments. The
 * view model is the hub: keyed values and named events bound in doBinding become poster changes
 * (filter, text, sticker, template), and the draft is saved whenever the command list reports that
 * undo is possible. Saving renders the shown bitmap, publishes it and opens the finish page.
 * Effect pages are opened for a result, and their output flows back through the view model.
 */
package com.gallavik.pin.module.edit.poster;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.airbnb.lottie.LottieAnimationView;
import com.au.utils.check.Preconditions;
import com.au.utils.collection.CollectionUtil;
import com.evroza.android.poster.ElementCreator;
import com.evroza.android.poster.IEditableText;
import com.evroza.android.poster.ITextRule;
import com.evroza.android.poster.ImageElement;
import com.evroza.android.poster.Poster;
import com.evroza.android.poster.PosterElement;
import com.evroza.android.poster.PosterLoader;
import com.evroza.android.poster.command.CommandList;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.ElementType;
import com.evroza.android.poster.model.EmotionEditableText;
import com.evroza.android.poster.model.PosterData;
import com.evroza.android.poster.model.StickerData;
import com.weltezo.android.image.GlideImageEngine;
import com.weltezo.android.manager.CrashReporter;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.PictureProcessor;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.app.AppContext;
import com.draratro.android.download.DownloadListener;
import com.draratro.android.download.DownloadTask;
import com.draratro.android.download.Downloader;
import com.draratro.android.guide.FirstTimeClickEffectGuideDialogFragment;
import com.draratro.android.guide.GuideManager;
import com.draratro.android.guide.GuideOverlayHolder;
import com.draratro.android.guide.GuideTargetHolder;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.PictureDesc;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.stat.utextend.PageStatTracker;
import com.melbelio.easylib.base.view.FragmentController;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.melbelio.easylib.manager.ActivityManager;
import com.statusbar.util.StatusBarUtil;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.effect.Effect;
import com.gallavik.pin.module.edit.poster.effect.EffectCacheDir;
import com.gallavik.pin.module.edit.poster.effect.EffectCategoryFragment;
import com.gallavik.pin.module.edit.poster.filter.FilterListFragment;
import com.gallavik.pin.module.edit.poster.filter.pojo.PhotoFilter;
import com.gallavik.pin.module.edit.poster.foggy.FoggyActivity;
import com.gallavik.pin.module.edit.poster.imagecover.ImageCoverEffectActivity;
import com.gallavik.pin.module.edit.poster.sticker.StickerPackageListFragment;
import com.gallavik.pin.module.edit.poster.manager.FontManager;
import com.gallavik.pin.module.edit.poster.manager.PosterFileManager;
import com.gallavik.pin.module.edit.poster.manager.TemplateManager;
import com.gallavik.pin.module.edit.poster.pojo.RecommendTextSayingDataInfo;
import com.gallavik.pin.module.edit.poster.pojo.Sticker;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.edit.poster.template.TemplateCategoryFragment;
import com.gallavik.pin.module.text.TextEditFragment;
import com.gallavik.pin.module.text.TextSayingFragment2;
import com.gallavik.pin.module.text.pojo.TextFont;
import com.gallavik.pin.module.text.pojo.TextSaying;
import com.gallavik.pin.utils.PosterStatManager;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.listener.OnFinishHandler;
import com.zhihu.matisse.ui.TdMatisseActivity;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 海报编辑页
 */
@PageName("edit_page")
@SuppressWarnings({"WeakerAccess", "unused"})
public class PosterEditActivity extends WeltezoBaseActivity<PosterEditViewModel> {

    // Intent extra keys shared by the start methods and onCreate; onCreate reads ARG_DRAFT_ID with
    // -1 as its default, meaning no draft was passed.
    private static final String ARG_DRAFT_ID = "arg_draft_id";
    private static final String ARG_TEMPLATE = "arg_template";
    private static final String ARG_EDIT_SOURCE = "arg_edit_source";
    private static final String ARG_EDIT_ID = "arg_edit_id";
    private static final String ARG_PIC_URIS = "arg_pic_uris";
    private static final String ARG_PIC_PATHS = "arg_pic_paths";

    // Request codes that route onActivityResult to the picker, finish-page and effect-page
    // results. REQUEST_CODE_EFFECT is public because the static openFoggyActivity and
    // openImageCoverEffectActivity launch with it from whatever Activity they are given.
    private static final int REQUEST_CODE_CHOOSE = 1002;
    private static final int REQUEST_CODE_FINISH = 1003;
    public static final int REQUEST_CODE_EFFECT = 1004;

    static {
        // Registers the class with ParallaxBackHelper once, when the class is first initialized.
        ParallaxBackHelper.getInstance().register(PosterEditActivity.class);
    }

    public static void start(Context context) {
        start(context, null);
    }

    /**
     * 如果 template 不为空, 表示是从模板广场进入.
     * 如果 template 为空, 表示是+号进入.
     *
     * @param context  上下文环境
     * @param template 模板
     */
    public static void start(Context context, Template template) {
        start(context, template, null, "", null, null);
    }

    /**
     * 如果 template 不为空, 表示是从模板广场进入.
     * 如果 template 为空, 表示是+号进入.
     *
     * @param context   上下文环境
     * @param template  模板
     * @param editSource 创作来源，用于统计
     * @param picUris   通过图片 uri 页面直接进入图片编辑页时的图片 uri 参数
     * @param picPaths  通过图片 path 页面直接进入图片编辑页时的图片 path 参数
     */
    public static void start(Context context, Template template, String editSource, String editId,
                             ArrayList<Uri> picUris, ArrayList<String> picPaths) {
        start(context, template, editSource, editId, picUris, picPaths, false);
    }

    // Requires both editId and editSource to be non-empty, handing that condition and its message
    // to Preconditions.checkArgument; the full start overload runs it before doing anything else.
    public static void checkArgument(String editSource, String editId) {
        Preconditions.checkArgument(!TextUtils.isEmpty(editId) && !TextUtils.isEmpty(editSource),
                "editSource or editId is null!!!!!");
    }

    public static void start(Context context, Template template, String editSource, String editId,
                             ArrayList<Uri> picUris, ArrayList<String> picPaths, boolean hasExitAnim) {
        // The argument check comes before the intent is built, so a missing id or source is caught
        // before any navigation starts.
        checkArgument(editSource, editId);
        Intent intent = new Intent(context, PosterEditActivity.class);
        // Each extra is put only when present, so onCreate reads null for an omitted template,
        // edit string or picture list.
        if (template != null) {
            intent.putExtra(ARG_TEMPLATE, template);
        }
        if (!TextUtils.isEmpty(editSource)) {
            intent.putExtra(ARG_EDIT_SOURCE, editSource);
        }
        if (!TextUtils.isEmpty(editId)) {
            intent.putExtra(ARG_EDIT_ID, editId);
        }
        if (!CollectionUtil.isEmpty(picUris)) {
            intent.putParcelableArrayListExtra(ARG_PIC_URIS, picUris);
        }
        if (!CollectionUtil.isEmpty(picPaths)) {
            intent.putStringArrayListExtra(ARG_PIC_PATHS, picPaths);
        }
        // A non-Activity context has no task to launch into, so Android requires
        // FLAG_ACTIVITY_NEW_TASK in that case.
        boolean isActivityContext = context instanceof Activity;
        if (!isActivityContext) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

        // The exit-animation override only applies to an Activity context, hence the nested check;
        // 0 gives the incoming screen no enter animation.
        if (hasExitAnim) {
            if (isActivityContext) {
                ((Activity) context).overridePendingTransition(0, R.anim.bottom_out);
            }
        }
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        // Page-show stat parameters come from the draft info and the current poster, and mPoster
        // is still null until the first poster is built.
        return PosterStatManager.createStatParams(vm().getPosterDraftInfo(), mPoster);
    }

    // Quality value passed to PictureProcessor.compressPictures in parsePicturePaths.
    private static final int IMAGE_QUALITY = 100;
    private FragmentController mFragmentController;
    private Template mTemplate;
    // Tag of the tab last shown by the FragmentController, used to clear that tab's highlight
    // before the next tab is highlighted.
    private String mCurrentTab;
    // The bottom fragment that was current when the text-saying dialog opened; its user-visible
    // hint is turned off while the dialog shows and back on when the dialog is dismissed.
    private Fragment mCurrentFragment;
    private TextSayingFragment2 mTextSayingFragment2;
    private ImageView mIvViewOrgPhoto;
    private ImageView mIvBack;
    private ImageView mIvUndo;
    private ImageView mIvRedo;
    private View mIvNext;

    // The poster being edited. Each initPosterImpl call replaces it and clears the old one, and it
    // stays null until a build succeeds.
    private Poster mPoster;
    private FrameLayout mPreviewContainer;
    private View mUseTemplateProgressView;
    private LottieAnimationView mProgressLottie;
    private FrameLayout mFullSizeLayout;
    private FrameLayout mActionLayout;
    private ViewGroup mRootContainer;

    private ImageView mIvTemplate;
    private ImageView mIvEffect;
    private ImageView mIvFilter;
    private ImageView mIvElement;
    private TextView mTvTemplate;
    private TextView mTvEffect;
    private TextView mTvFilter;
    private TextView mTvElement;

    private View mViewTemplate;
    private View mViewEffect;
    private View mViewFilter;
    private View mViewElement;
    private View mBottomContainer;

    // Kept so that onDestroy can remove this same listener instance from the poster.
    private CommandList.Listener mCommandListListener;

    // Set when the view model asks for the foggy-effect guide while the page is paused; onResume
    // consumes the flag and shows the guide then.
    private boolean isDelayShowFoggyEffectGuide;

    // 刷新海报中可以编辑的区域，提醒用户
    private Runnable shineEditableAreaRunnable = new Runnable() {
        // Posted 500 ms after each poster is built and cancelled at the start of handleSave, so
        // the element reset does not run while a save is rendering.
        @Override
        public void run() {
            if (mPoster != null) {
                mPoster.resetAllElements();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order of the calls below matters: the fragment controller must exist before initView
        // shows the template tab, and views must be found before doBinding, because its handlers
        // and its template branch use the progress view.
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy; the @Subscribe methods near the end of
        // the class receive the close and guide events.
        EventBus.getDefault().register(this);
        PageStatTracker.getInstance().attach(this);
        StatusBarUtil.setDarkMode(this, false);
        long draftId = getIntent().getLongExtra(ARG_DRAFT_ID, -1L);
        mTemplate = getIntent().getParcelableExtra(ARG_TEMPLATE);
        // The intent URI is read only when no template extra was given, so a passed template takes
        // priority over URI parameters. This happens before initPosterDraftInfo runs.
        parseUriParams();
        vm().initPosterDraftInfo(mTemplate, getExtraSafe().getString(ARG_EDIT_SOURCE),
                getExtraSafe().getString(ARG_EDIT_ID));
        updatePageProperties();
        initFragmentController();
        initView();
        doBinding();

        ArrayList<Uri> uriList = getIntent().getParcelableArrayListExtra(ARG_PIC_URIS);
        ArrayList<String> pathList = getIntent().getStringArrayListExtra(ARG_PIC_PATHS);
        // Picks one entry path. A draft id restores that draft, using template id 0 when the draft
        // has no template. When both picture lists are non-empty, the path list is used directly.
        // A URI template id with no template extra fetches that template first. Any other case
        // opens the picker.
        if (draftId != -1L) {
            PosterDraftInfo posterDraftInfo = vm().loadDraft(draftId);
            if (posterDraftInfo != null) {
                initPoster(posterDraftInfo.posterData,
                        posterDraftInfo.template != null ? posterDraftInfo.template.templateId : 0, true);
            }
        } else if (!CollectionUtil.isEmpty(uriList) && !CollectionUtil.isEmpty(pathList)) {
            // Only the path list is processed here; the URI list merely has to be non-empty as
            // well.
            parsePicturePaths(pathList);
        } else if (mTemplate == null && vm().getUriTemplateId() > 0) {
            // 链接只带模板id：先取模板，再和从模板进入一样选图
            loadUriTemplate(vm().getUriTemplateId());
        } else {
            requestSelectPicture();
        }
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void loadUriTemplate(int templateId) {
        // The progress view stays up while the template is fetched. On failure it is hidden here,
        // and the page then carries on into the picker without a template.
        showUseTemplateProgressView();
        vm().fetchTemplate(templateId).subscribe(template -> {
            mTemplate = template;
            // Overrides the plus-entry flag that doBinding set to true, because mTemplate was
            // still null when doBinding ran.
            vm().setFromPlusEntry(false);
            vm().updateTemplate(mTemplate, true);
            requestSelectPicture();
        }, error -> {
            // Without the template the page goes on as the plus entry.
            AppLogger.error("------get template " + templateId + " error: " + Log.getStackTraceString(error));
            hideUseTemplateProgressView();
            requestSelectPicture();
        });
    }

    private void parseUriParams() {
        if (mTemplate != null) {
            return;
        }
        Uri uri = getIntent().getData();
        vm().parseIntentUri(uri);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void initFragmentController() {
        // Bottom tab fragments are shown in R.id.action_container. The literal "template" tag
        // equals FragmentTag.TEMPLATE, so it is the value getFragmentTag returns and
        // updateMenuSelected matches.
        mFragmentController = new FragmentController(R.id.action_container, getSupportFragmentManager());

        mFragmentController.addFragment("template", TemplateCategoryFragment.class);
        mFragmentController.addFragment(FragmentTag.EFFECT, EffectCategoryFragment.class);
        mFragmentController.addFragment(FragmentTag.FILTER, FilterListFragment.class);
        mFragmentController.addFragment(FragmentTag.STICKER, StickerPackageListFragment.class);
        mFragmentController.setOnFragmentChangeListener(new FragmentController.OnFragmentChangeListener() {
            @Override
            public void onFragmentShow(Fragment fragment) {
                // Moves the highlight: the previous tab, if any, is un-highlighted, the new tab is
                // highlighted, and mCurrentTab remembers the new tab for the next switch.
                String currentTag = mFragmentController.getFragmentTag(fragment);
                if (!TextUtils.isEmpty(mCurrentTab)) {
                    updateMenuSelected(mCurrentTab, false);
                }
                updateMenuSelected(currentTag, true);
                mCurrentTab = currentTag;

                // Only the template, filter and effect tabs report a click event; for any other
                // tag, event stays null and nothing is reported.
                String event = null;
                if (FragmentTag.TEMPLATE.equalsIgnoreCase(currentTag)) {
                    event = "template_click";
                } else if (FragmentTag.FILTER.equalsIgnoreCase(currentTag)) {
                    event = "filter_click";
                } else if (!FragmentTag.ELEMENT.equalsIgnoreCase(currentTag)
                        && FragmentTag.EFFECT.equalsIgnoreCase(currentTag)) {
                    event = "effect_click";
                    // 特效滤镜第一次点击提示
                    if (!GuideManager.getInstance().isFirstClickEffectGuideShown()) {
                        GuideManager.getInstance().showFirstClickEffectGuide(PosterEditActivity.this);
                    }
                }
                AppLogger.info("tag = " + currentTag + ",");
                if (!TextUtils.isEmpty(event)) {
                    StatUtil.event(pageName(), event).params(PosterStatManager.createStatParams(vm().getPosterDraftInfo(),
                            mPoster)).report();
                }
            }

            @Override
            public void onFragmentHide(Fragment fragment) {
                // Hiding a tab clears its icon's selected state and returns its title to the
                // default typeface.
                updateMenuSelected(mFragmentController.getFragmentTag(fragment), false);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        mRootContainer = findViewById(R.id.root_container);
        mIvBack = findViewById(R.id.back);
        // Each toolbar and tab handler returns early while a remote picture is downloading, so the
        // page stays inert until onPictureSelected clears the busy flag.
        ViewUtils.setThrottledClickListener(mIvBack, v -> {
            if (vm().isDownloadingPicFile()) {
                return;
            }
            StatUtil.event(pageName(), "return_click")
                    .params(PosterStatManager.createStatParams(vm().getPosterDraftInfo(), vm().getPoster())).report();
            // Goes through onBackPressed, so the guide, full-size fragment and exit-dialog rules
            // apply to this button as well.
            onBackPressed();
        });

        mIvUndo = findViewById(R.id.btn_undo);
        // Undo and redo start greyed out; the command listener set in initPosterImpl enables them
        // from the poster's undo/redo state.
        setXDoBtnEnable(mIvUndo, false);
        mIvRedo = findViewById(R.id.btn_redo);
        setXDoBtnEnable(mIvRedo, false);
        ViewUtils.setThrottledClickListener(mIvUndo, v -> mPoster.undo());
        ViewUtils.setThrottledClickListener(mIvRedo, v -> mPoster.redo());

        mIvNext = findViewById(R.id.next);
        // Save stays disabled until initPosterImpl builds a poster, and initPosterImpl disables it
        // again if a build returns null.
        mIvNext.setEnabled(false);
        DrawableUtils.roundCorners(mIvNext, DensityUtil.dp2px(20.0F));
        ViewUtils.setThrottledClickListener(mIvNext, v -> {
            if (vm().isDownloadingPicFile()) {
                return;
            }
            PosterStatManager.PosterStat stat = PosterStatManager.PosterStat.create(vm().getPosterDraftInfo(),
                    vm().getPoster());
            StatUtil.event(pageName(), "save_click").params(PosterStatManager.toParamMap(stat)).report();
            PosterStatManager.getInstance().putStat(stat);
            // The stat is reported right away and also stored in PosterStatManager before the save
            // starts.
            handleSave();
        });

        mIvViewOrgPhoto = findViewById(R.id.view_org_photo);
        DrawableUtils.roundCorners(mIvViewOrgPhoto);
        // Press and hold: ACTION_DOWN switches the poster into edit mode, and UP or CANCEL
        // switches it back. Returning true keeps the rest of the gesture coming to this listener.
        // During a download it returns false and the poster is left alone.
        mIvViewOrgPhoto.setOnTouchListener((v, event) -> {
            if (vm().isDownloadingPicFile()) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPoster.setEditMode(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mPoster.setEditMode(false);
                    break;
                default:
                    break;
            }
            return true;
        });

        mViewTemplate = findViewById(R.id.template);
        ViewUtils.setThrottledClickListener(mViewTemplate, v -> {
            if (vm().isDownloadingPicFile()) {
                return;
            }
            showActionFrameLayout();
            mFragmentController.showFragment(FragmentTag.TEMPLATE);
        });
        mViewEffect = findViewById(R.id.effect);
        ViewUtils.setThrottledClickListener(mViewEffect, v -> {
            if (vm().isDownloadingPicFile()) {
                return;
            }
            showActionFrameLayout();
            mFragmentController.showFragment(FragmentTag.EFFECT);
        });
        mViewFilter = findViewById(R.id.filter);
        // The filter tab stays disabled until onImageLoaded reports that the image element has its
        // bitmap.
        mViewFilter.setEnabled(false);
        ViewUtils.setThrottledClickListener(mViewFilter, v -> {
            if (vm().isDownloadingPicFile()) {
                return;
            }
            // The filter list acts on the first image element, so the current selection is dropped
            // and that element is selected before the tab opens.
            mPoster.deselectElement(mPoster.getSelectedElement());
            mPoster.selectElement(mPoster.getFirstElementOfType(ElementType.IMAGE));
            showActionFrameLayout();
            mFragmentController.showFragment(FragmentTag.FILTER);
        });
        mViewElement = findViewById(R.id.element);
        ViewUtils.setThrottledClickListener(mViewElement, v -> {
            if (vm().isDownloadingPicFile()) {
                return;
            }
            StatUtil.event(pageName(), "texttab_click")
                    .params(PosterStatManager.createStatParams(vm().getPosterDraftInfo(), mPoster)).report();
            // The element tab opens the text-saying dialog instead of a bottom fragment.
            showTextSayingDialogFragment();
        });

        mPreviewContainer = findViewById(R.id.fl_poster_preview_container);

        mIvTemplate = findViewById(R.id.iv_template);
        mTvTemplate = findViewById(R.id.tv_template);
        mIvEffect = findViewById(R.id.iv_effect);
        mTvEffect = findViewById(R.id.tv_effect);
        mIvFilter = findViewById(R.id.iv_filter);
        mTvFilter = findViewById(R.id.tv_filter);
        mIvElement = findViewById(R.id.iv_element);

        mUseTemplateProgressView = findViewById(R.id.use_template_progress_container);
        mProgressLottie = findViewById(R.id.progress_lottie);

        // 默认进入模板设置
        mFragmentController.showFragment(FragmentTag.TEMPLATE);

        mFullSizeLayout = findViewById(R.id.fl_full_size_container);
        mActionLayout = findViewById(R.id.action_container);
        mBottomContainer = findViewById(R.id.bottom_container);
    }

    private void showTextSayingDialogFragment() {
        if (isTextEditPageShowing) { // 文字编辑页显示中，不处理
            return;
        }
        // Created once and reused. Its dismiss listener restores the toolbar 300 ms later and
        // turns the user-visible hint back on for the fragment that was hidden when the dialog
        // opened.
        if (mTextSayingFragment2 == null) {
            mTextSayingFragment2 = TextSayingFragment2.newInstance();
            mTextSayingFragment2.setOnDismissListener(new WeltezoBaseDialogFragment.OnDismissListener() {
                @Override
                public void onDismiss(DialogFragment fragment) {
                    AppContext.postDelayed(this::restoreActionBtns, 300L);
                    if (mCurrentFragment != null) {
                        mCurrentFragment.setUserVisibleHint(true);
                    }
                }

                private void restoreActionBtns() {
                    showActionBtns(true);
                }
            });
        }

        // When the dialog is already showing, only the toolbar hiding below runs again.
        if (!mTextSayingFragment2.isShowing()) {
            mCurrentFragment = mFragmentController.getCurrentFragment();
            if (mCurrentFragment != null) {
                mCurrentFragment.setUserVisibleHint(false);
            }
            mTextSayingFragment2.showFragment(getSupportFragmentManager());
        }
        // The toolbar buttons are hidden on every call, even when the dialog was already up; only
        // the dismiss listener brings them back.
        showActionBtns(false);
    }

    private void dismissTextSayingDialogFragment() {
        // Does nothing if the dialog has never been created.
        if (mTextSayingFragment2 != null) {
            mTextSayingFragment2.dismiss();
        }
    }

    private void showActionBtns(boolean show) {
        if (show) {
            mIvBack.setVisibility(View.VISIBLE);
            mIvNext.setVisibility(View.VISIBLE);
            mIvUndo.setVisibility(View.VISIBLE);
            mIvRedo.setVisibility(View.VISIBLE);
            mIvViewOrgPhoto.setVisibility(View.VISIBLE);
        } else {
            mIvBack.setVisibility(View.GONE);
            mIvNext.setVisibility(View.GONE);
            mIvUndo.setVisibility(View.GONE);
            mIvRedo.setVisibility(View.GONE);
            mIvViewOrgPhoto.setVisibility(View.GONE);
        }
    }

    // Look of the undo and redo buttons: enabled at full alpha, disabled at half alpha (0.5).
    private void setXDoBtnEnable(View view, boolean enable) {
        if (enable) {
            view.setAlpha(1.0F);
            view.setEnabled(true);
        } else {
            view.setAlpha(0.5F);
            view.setEnabled(false);
        }
    }

    // Null or empty tabs are ignored, and a tag with no matching branch leaves iv and tv null, so
    // nothing changes. Selecting sets the icon's selected state and switches the title between
    // bold and the default typeface.
    private void updateMenuSelected(@Nullable String tab, boolean selected) {
        if (TextUtils.isEmpty(tab)) {
            return;
        }
        ImageView iv = null;
        TextView tv = null;
        if (FragmentTag.TEMPLATE.equals(tab)) {
            iv = mIvTemplate;
            tv = mTvTemplate;
        } else if (FragmentTag.FILTER.equals(tab)) {
            iv = mIvFilter;
            tv = mTvFilter;
        } else if (FragmentTag.ELEMENT.equals(tab)) {
            iv = mIvElement;
            tv = mTvElement;
        } else if (FragmentTag.EFFECT.equals(tab)) {
            iv = mIvEffect;
            tv = mTvEffect;
        }
        if (selected) {
            if (iv != null) {
                iv.setSelected(true);
            }
            if (tv != null) {
                tv.setTypeface(Typeface.DEFAULT_BOLD);
            }
        } else {
            if (iv != null) {
                iv.setSelected(false);
            }
            if (tv != null) {
                tv.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    // Side length of the poster in pixels, taken as the smaller measured side of the preview
    // container; for example, 1080 x 1500 gives 1080. It is 0 until the container has been
    // measured.
    private int getPreviewSize() {
        int width = mPreviewContainer.getMeasuredWidth();
        int height = mPreviewContainer.getMeasuredHeight();
        return width < height ? width : height;
    }

    private void initPoster(PosterData posterData, int templateId, boolean isFromDraft) {
        // A templateId of 0 or less only raises a toast through AppContext.toastIfConditionMet;
        // the build still goes ahead.
        AppContext.toastIfConditionMet(() -> templateId <= 0, "模板ID小于等于0");
        // A replacement poster starts with an empty history, so undo and redo are greyed out until
        // its command listener reports otherwise.
        if (mPoster != null) {
            setXDoBtnEnable(mIvRedo, false);
            setXDoBtnEnable(mIvUndo, false);
        }

        // Building needs a non-zero preview size, so before the first layout pass the build is
        // deferred to a one-shot global layout listener.
        if (getPreviewSize() > 0) {
            initPosterImpl(posterData, templateId, isFromDraft);
        } else {
            ViewUtils.addOneShotGlobalLayoutListener(mPreviewContainer, () ->
                    initPosterImpl(posterData, templateId, isFromDraft));
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    private void initPosterImpl(PosterData posterData, int templateId, boolean isFromDraft) {
        // The outgoing poster's first image element is read before the new poster replaces it, so
        // a template switch keeps the user's picture placement, effects and filter. The defaults
        // (scale 1, zero offsets, no effects) mean nothing is carried over.
        Poster oldPoster = mPoster;
        Bitmap oldBitmap = null;
        float oldOffsetX = 0;
        float oldOffsetY = 0;
        float oldScale = 1.0F;
        String oldMaskPath = "";
        Bitmap oldFilteredBitmap = null;
        List<Integer> oldEffectIds = null;

        FileResPackage fileResPackage = null;
        // Template id 0 means there is no template package, and the poster is then built from
        // posterData alone.
        if (templateId != 0) {
            fileResPackage = new FileResPackage(TemplateManager.getInstance().getTemplateFile(templateId));
        }

        mPoster = PosterLoader.create(this)
                .buildPoster(posterData, fileResPackage, getPreviewSize());

        if (mPoster != null) {
            // Schedules the editable-area reset for 500 ms later, and only while the activity is
            // alive.
            AppContext.postDelayedIfActivityAlive(this, shineEditableAreaRunnable, 500L);

            // Keeps the undo and redo buttons in step with the poster's command list, and saves
            // the draft each time an undoable change exists.
            mCommandListListener = (canUndo, canRedo) -> {
                setXDoBtnEnable(mIvUndo, canUndo);
                setXDoBtnEnable(mIvRedo, canRedo);
                if (canUndo) {
                    vm().saveDraft();
                }
            };
            mPoster.addCommandListener(mCommandListListener);

            // 记录上一个海报中图片的缩放，位移，filter，effect
            if (oldPoster != null) {
                ImageElement oldImageElement = oldPoster.getFirstElementOfType(ElementType.IMAGE);
                // The old state is reused only when the old image element shows the same picture
                // as the view model's image path, compared without regard to case.
                if (oldImageElement != null && oldImageElement.getData().getImgUrl().equalsIgnoreCase(vm().getImagePath())) {
                    Bitmap bitmap = oldImageElement.getBitmap2();
                    // A recycled bitmap cannot be drawn again, so the old bitmap and its offsets
                    // and scale are kept only while the bitmap is live. Effect ids, mask path and
                    // filtered bitmap are taken either way.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        oldOffsetX = oldImageElement.getNormalizedOffsetX();
                        oldOffsetY = oldImageElement.getNormalizedOffsetY();
                        oldScale = oldImageElement.getScale();
                        AppLogger.info("found previous bitmap");
                        oldBitmap = bitmap;
                    }
                    oldEffectIds = oldImageElement.getEffectIds();
                    oldMaskPath = oldImageElement.getMaskPath();
                    oldFilteredBitmap = oldImageElement.getFilteredBitmap();
                }
            }

            // 更新海报
            vm().updatePoster(mPoster);
            final ImageElement imageElement = mPoster.getFirstElementOfType(ElementType.IMAGE);

            // 绑定资源监听并设置图片，恢复之前的位置
            if (imageElement != null) {
                Bitmap bitmap = imageElement.getBitmap2();
                // If the new element already has its bitmap, onImageLoaded runs now. Otherwise a
                // load listener runs it once and then removes itself, so later loads do not call
                // it again.
                if (bitmap != null) {
                    onImageLoaded();
                } else {
                    imageElement.addLoadListener(new ImageElement.ImageLoadListener() {
                        @Override
                        public void onLoad(Bitmap bitmap) {
                            imageElement.removeLoadListener(this);
                            onImageLoaded();
                        }
                    });
                }

                if (oldBitmap != null) {
                    AppLogger.info("apply previous bitmap");
                }
                // The third argument is true only when no effect ids were carried over from the
                // old element.
                imageElement.setImage(vm().getImagePath(), oldBitmap, CollectionUtil.isEmpty(oldEffectIds));
                // Effects are reapplied only when both effect ids and a mask path were carried
                // over. The stored offsets are fractions of the element size and are turned back
                // into pixels: an offset of 0.1 on an 800-pixel-wide element gives 80. The
                // transform is restored only for a live old bitmap with a non-default transform
                // and an element that has a measured size.
                if (!CollectionUtil.isEmpty(oldEffectIds) && !TextUtils.isEmpty(oldMaskPath)) {
                    if (oldBitmap != null
                            && (oldOffsetX != 0 || oldOffsetY != 0 || oldScale != 1.0F)) {
                        int elemWidth = imageElement.getWidth();
                        int elemHeight = imageElement.getHeight();
                        if (elemWidth > 0 && elemHeight > 0) {
                            float abOffsetX = oldOffsetX * elemWidth;
                            float abOffsetY = oldOffsetY * elemHeight;
                            imageElement.setTransform(oldScale, abOffsetX, abOffsetY);
                        }
                    }
                    imageElement.setEffects(oldEffectIds, oldMaskPath, oldFilteredBitmap);
                }
                // Passes filter changes on this element to the view model through
                // imageFilterChangedListener.
                imageElement.addFilterChangedListener(imageFilterChangedListener);
            }

            // 监听元素选择
            mPoster.addSelectListener(new Poster.ElementSelectListener() {
                @Override
                public void onElementSelect(PosterElement element) {
                    // Locked elements ignore both selection and clicks.
                    if (element.getData().isLocked()) {
                        return;
                    }
                    // Selecting a text element shows the action area, tells the view model which
                    // text is selected and opens the text-saying dialog. A later click on the
                    // already selected text element only reopens the dialog.
                    if (element instanceof IEditableText) {
                        showActionFrameLayout();
                        vm().selectTextElement(element);
                        showTextSayingDialogFragment();
                    }
                }

                @Override
                public void onSelectElementClick(PosterElement element) {
                    if (element.getData().isLocked()) {
                        return;
                    }
                    if (element instanceof IEditableText) {
                        showTextSayingDialogFragment();
                    }
                }

                @Override
                public void onElementUnSelect(PosterElement element) {
                }
            });

            // 准备文字编辑，更新编辑页
            mPoster.addPrepareTextEditListener((el, textBlock) -> {
                // Only an element that is both IEditableText and ITextRule opens the full-screen
                // text editor.
                if (!(el instanceof IEditableText)) {
                    return;
                }
                if (!(el instanceof ITextRule)) {
                    return;
                }
                IEditableText editableText = (IEditableText) el;
                // maxNum stays 0 when limitTextNum is 0 or less. Otherwise it is the larger of the
                // limit and the current text length; for example, a limit of 10 with 14 characters
                // of text gives 14.
                int maxNum = 0;
                if (editableText.limitTextNum() > 0) {
                    maxNum = Math.max(editableText.limitTextNum(), textBlock.getText().length());
                }
                // The text editor fills the full-size container. The text-saying dialog is
                // dismissed first, and pending transactions are run before the editor is added.
                mFullSizeLayout.setVisibility(View.VISIBLE);
                dismissTextSayingDialogFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                getSupportFragmentManager().executePendingTransactions();
                TextEditFragment textEditFragment = TextEditFragment.newInstance(editableText.textFontIds(),
                        ((ITextRule) el).suggestTextNum(), maxNum, el.getData().id);
                // On confirm, the editor is taken down through hideFragmentOnFullSizeContainer.
                // The element with that id is then removed when the result is null, or replaced by
                // a newly built element that is selected. The flag is cleared before
                // showTextSayingDialogFragment so that its guard lets the dialog reopen.
                textEditFragment.setOnConfirmListener((edited, elementId) -> {
                    hideFragmentOnFullSizeContainer();
                    if (mPoster != null) {
                        PosterElement old = mPoster.getElementById(elementId);
                        if (edited == null) {
                            mPoster.removeElement(old);
                        } else {
                            mPoster.replaceElement(old, PosterLoader.create(this)
                                    .createElement(mPoster, edited.getData(), edited.getResPackage()));
                        }
                        if (edited != null) {
                            mPoster.selectElement(mPoster.getElementById(edited.getData().id));
                        }
                    }
                    isTextEditPageShowing = false;
                    showTextSayingDialogFragment();
                });
                // commitAllowingStateLoss lets the add go through even after state has been saved.
                // The flag set right after it keeps showTextSayingDialogFragment from opening over
                // the editor.
                transaction.add(mFullSizeLayout.getId(), textEditFragment, "text_edit")
                        .commitAllowingStateLoss();
                isTextEditPageShowing = true;
            });

            // 启用保存按钮
            mIvNext.setEnabled(true);

            // The old poster is cleared only after its image state was read above and the new
            // poster is fully wired; after that its view is removed from the container.
            if (oldPoster != null) {
                // 释放上一个海报的资源
                oldPoster.clear();
                mPreviewContainer.removeAllViews();
            }
            // The poster view keeps the size from its own layout params and is centred in the
            // preview container.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mPoster.getView().getLayoutParams());
            layoutParams.gravity = Gravity.CENTER;
            mPreviewContainer.addView(mPoster.getView(), layoutParams);
        } else {
            // A null build leaves the save button disabled.
            mIvNext.setEnabled(false);
        }

    }

    // Animates the action area in only when it is not yet visible; later calls do nothing.
    private void showActionFrameLayout() {
        if (mActionLayout.getVisibility() != View.VISIBLE) {
            TransitionManager.beginDelayedTransition(mRootContainer);
            mActionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    private Boolean mOpenFoggyAutomaticWhenImageReady = null;

    // Runs once the first image element has its bitmap. It enables the filter tab and, if a foggy
    // open is pending and a poster exists, opens the foggy page for the current draft.
    private void onImageLoaded() {
        if (mViewFilter != null) {
            mViewFilter.setEnabled(true);
        }
        if (mOpenFoggyAutomaticWhenImageReady != null
                && mOpenFoggyAutomaticWhenImageReady && vm().getPoster() != null) {
            mOpenFoggyAutomaticWhenImageReady = false;
            openFoggyActivity(this, vm().getPoster(), vm().getDraftId());
        }
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void handleSave() {
        // The shine runnable is cancelled and recycleElements is called before rendering. The
        // chain then saves the shown bitmap, records its path as the original image path, saves to
        // the album and publishes, ending in a single Boolean.
        showProgressDialog();
        AppContext.removeCallbacks(shineEditableAreaRunnable);
        mPoster.recycleElements();
        vm().saveShowingBitmap()
                .flatMap((Function<String, ObservableSource<Boolean>>) imagePath -> {
                    return updateOriginalImagePathAndPublish(imagePath);
                })
                .subscribe((Consumer<Boolean>) result -> {
                    onSaveResult(result);
                }, (error) -> {
                    onSaveFailed(error);
                });
    }

    // Runs inside flatMap, so the saved path is stored before saveToAlbumAndPublish is subscribed.
    private ObservableSource<Boolean> updateOriginalImagePathAndPublish(String imagePath) throws Exception {
        vm().updateOriginalImagePath(imagePath);
        return vm().saveToAlbumAndPublish();
    }

    private void onSaveResult(Boolean success) throws Exception {
        hideProgressDialog();
        // On true, opens the finish page for this draft with REQUEST_CODE_FINISH and shows a saved
        // toast. On false, shows an error toast. Both outcomes hide the progress dialog first.
        if (success) {
            ActivityNavigator.startPosterEditFinish(PosterEditActivity.this, vm().getDraftId(), REQUEST_CODE_FINISH);
            ToastUtils.showShort("图片已保存到相册");
        } else {
            ToastUtils.showShort("保存出错");
        }
    }

    private void onSaveFailed(Throwable error) throws Exception {
        // The error is logged and reported to the crash reporter, and the progress dialog is
        // hidden before the failure toast.
        AppLogger.warn("------saveImage fail: " + Log.getStackTraceString(error));
        CrashReporter.getInstance().reportNormalException(error);
        hideProgressDialog();
        ToastUtils.showShort("保存失败");
    }

    // True between onResume and onPause; decides whether the foggy guide shows at once or waits
    // for onResume.
    private boolean isPageShowing = false;

    @Override
    protected void onResume() {
        super.onResume();
        isPageShowing = true;
        if (isDelayShowFoggyEffectGuide) {
            isDelayShowFoggyEffectGuide = false;
            showUseFoggyEffectGuide();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPageShowing = false;
    }

    private void doBinding() {
        // Bindings and event handlers are registered before onCreate chooses an entry path, so
        // events raised while the first poster loads already have handlers.
        doImageBinding();
        doTextBinding();
        doStickerBinding();
        doTemplateBinding();
        // True when no template was passed; loadUriTemplate can later set it back to false.
        vm().setFromPlusEntry(mTemplate == null);

        // Shows the foggy guide now if the page is in front; otherwise defers it to onResume.
        vm().bindVmEventHandler("vm_event_show_use_foggy_guide",
                new VmEventHandler() {
                    @Override
                    public void onEvent(Object value) {
                        if (isPageShowing) {
                            showUseFoggyEffectGuide();
                        } else {
                            isDelayShowFoggyEffectGuide = true;
                        }
                    }
                });

        // Switches to the effect tab and arms the automatic foggy open that onImageLoaded carries
        // out.
        vm().bindVmEventHandler("vm_event_location_foggy_tab",
                new VmEventHandler() {

                    @Override
                    public void onEvent(Object value) {
                        if (mFragmentController != null) {
                            mFragmentController.showFragment(FragmentTag.EFFECT);
                        }
                        // 标记：等待素材图片加载完毕，会自动打开虚化页面
                        if (mOpenFoggyAutomaticWhenImageReady == null) {
                            mOpenFoggyAutomaticWhenImageReady = true;
                        }
                    }
                });

        // A passed template is applied right away, with the progress view up.
        if (mTemplate != null) {
            showUseTemplateProgressView();
            vm().updateTemplate(mTemplate, true);
        }

        // Shows the original-photo button only while the bound value is true.
        vm().bind("key_view_original_photo", new ValueObserver<Boolean>() {
            @Override
            protected void onChanged(Boolean value) {
                if (value) {
                    mIvViewOrgPhoto.setVisibility(View.VISIBLE);
                } else {
                    mIvViewOrgPhoto.setVisibility(View.GONE);
                }
            }
        });

        // Slides the bottom bar down by its own height and the action area by its height plus 58
        // dp, over 200 ms, cancelling any running animations first. onActivityResult for
        // REQUEST_CODE_EFFECT slides both back to 0.
        vm().bindVmEventHandler("vm_event_on_open_effect_page", new VmEventHandler() {
            @Override
            public void onEvent(Object value) {
                mBottomContainer.animate().cancel();
                mBottomContainer.animate().translationY(mBottomContainer.getHeight()).setDuration(200L).start();
                mActionLayout.animate().cancel();
                mActionLayout.animate().translationY(mActionLayout.getHeight() + DensityUtil.dp2px(58.0F)).setDuration(200L).start();
            }
        });

    }

    private void doImageBinding() {
        // Applies the chosen filter to the first image element. The lut path is the parsed URI
        // path of resUrl, falling back to the raw resUrl if parsing throws.
        vm().bind("key_photo_filter", new ValueObserver<PhotoFilter>() {
            @Override
            protected void onChanged(PhotoFilter value) {
                if (mPoster != null) {
                    ImageElement imageElement = mPoster.getFirstElementOfType(ElementType.IMAGE);
                    if (imageElement != null) {
                        String lutPath = value.resUrl;
                        try {
                            lutPath = Uri.parse(value.resUrl).getPath();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // For an unmodified filter with one of two specific names, intensity is
                        // set to 1.0 on the PhotoFilter object itself before the filter is
                        // applied.
                        if (!value.modified) {
                            if (value.name.equalsIgnoreCase("黑白") || value.name.equalsIgnoreCase("灰色")) {
                                value.intensity = 1.0F;
                            }
                        }
                        imageElement.setFilter(value.filterId, value.name, lutPath, value.intensity);
                    }
                }
            }
        });
        // Intensity arrives by three routes: this binding calls updateFilterIntensity, the cancel
        // event calls reapplyFilterValue, and the confirm event passes its value to
        // setFilterValue. Each route targets the first image element and does nothing without a
        // poster or image.
        vm().bind("key_photo_filter_intensity", new ValueObserver<Float>() {
            @Override
            protected void onChanged(Float value) {
                if (mPoster != null) {
                    ImageElement imageElement = mPoster.getFirstElementOfType(ElementType.IMAGE);
                    if (imageElement != null) {
                        imageElement.updateFilterIntensity(value);
                    }
                }
            }
        });
        vm().bindVmEventHandler("vm_event_intensity_cancel", new VmEventHandler<Void>() {
            @Override
            public void onEvent(Void value) {
                if (mPoster != null) {
                    ImageElement imageElement = mPoster.getFirstElementOfType(ElementType.IMAGE);
                    if (imageElement != null) {
                        imageElement.reapplyFilterValue();
                    }
                }
            }
        });
        vm().bindVmEventHandler("vm_event_intensity_confirm", new VmEventHandler<Float>() {
            @Override
            public void onEvent(Float value) {
                if (mPoster != null) {
                    ImageElement imageElement = mPoster.getFirstElementOfType(ElementType.IMAGE);
                    if (imageElement != null) {
                        imageElement.setFilterValue(value);
                    }
                }
            }
        });
    }

    // Attached to the new image element in initPosterImpl; passes each new filter id on to the
    // view model.
    private final ImageElement.ImageFilterChangedListener imageFilterChangedListener = new ImageElement.ImageFilterChangedListener() {
        @Override
        public void onFilterChanged(ImageElement imageElement, long filterId) {
            vm().onFilterChangedListener(filterId);
        }
    };

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void doTextBinding() {
        // Each text binding acts on the poster's currently edited text, and does nothing when
        // there is no poster or no text being edited.
        vm().bind("key_text_preview", new ValueObserver<EmotionEditableText>() {
            @Override
            protected void onChanged(EmotionEditableText value) {
                if (mPoster != null) {
                    IEditableText editText = mPoster.getEditingText();
                    if (editText != null) {
                        editText.updateTextPreview(new EmotionEditableText(value));
                    }
                }
            }
        });
        // A two-way binding. The provider reads the edited text into a new EmotionEditableText, or
        // returns null when nothing is being edited. The consumer writes a new EmotionEditableText
        // built from the incoming value back, passing false as the second argument.
        vm().bind("key_text", new ValueBinding(null,
                null, new ValueBinding.ValueProvider() {
            @Override
            public Object provide(Object context) {
                if (mPoster != null) {
                    IEditableText editText = mPoster.getEditingText();
                    if (editText != null) {
                        return new EmotionEditableText(editText.getText());
                    }
                }
                return null;
            }
        }, new ValueBinding.ValueConsumer() {
            @Override
            public void consume(Object context, Object value) {
                if (mPoster != null) {
                    IEditableText editText = mPoster.getEditingText();
                    if (editText != null) {
                        editText.updateText(new EmotionEditableText((EmotionEditableText) value), false);
                    }
                }
            }
        }));
        vm().bind("key_text_font", new ValueObserver<TextFont>() {
            @Override
            protected void onChanged(TextFont value) {
                if (mPoster != null) {
                    IEditableText editText = mPoster.getEditingText();
                    if (editText != null) {
                        // The typeface for the given font comes from FontManager.
                        editText.updateFont(value.fontId, FontManager.getInstance()
                                .loadTypeface(value));
                    }
                }
            }
        });
        vm().bindVmEventHandler("vm_event_reload_text_font",
                (VmEventHandler<List>) value -> {
                    // Fonts are reloaded only while a text element is being edited.
                    if (mPoster == null || mPoster.getEditingText() == null) {
                        return;
                    }
                    mPoster.reloadFonts(value);
                });
        vm().bind("key_text_color", new ValueObserver<Integer>() {
            @Override
            protected void onChanged(Integer value) {
                if (mPoster != null) {
                    IEditableText editText = mPoster.getEditingText();
                    if (editText != null) {
                        editText.updateColor(value);
                    }
                }
            }
        });
        vm().bindVmEventHandler("vm_event_replace_text_element", new VmEventHandler<TextSaying>() {
            @Override
            public void onEvent(TextSaying value) {
                AppLogger.info("value " + value);
                // Builds every element of the sentence from its id, its meta and the sentence
                // resource package. An empty result only raises a toast through
                // toastIfConditionMet, and the list is added to the poster either way.
                List elements = PosterLoader.create(PosterEditActivity.this).createElements(
                        mPoster, value.sentenceId, value.meta,
                        FontResPackage.getInstance().createSentenceResPackage(value.sentenceId));
                AppContext.toastIfConditionMet(() -> CollectionUtil.isEmpty(elements),
                        "协议异常，构建元素失败...文字主题ID：" + value.sentenceId);
                mPoster.addElements(elements);
            }
        });
        vm().bindVmEventHandler("vm_cancel_text_edit", new VmEventHandler<Void>() {
            @Override
            public void onEvent(Void value) {
                if (mPoster != null) {
                    mPoster.cancelTextEdit();
                }
            }
        });
        vm().bindVmEventHandler("vm_event_remove_element", new VmEventHandler<PosterElement>() {
            @Override
            public void onEvent(PosterElement element) {
                // The element is deselected first when it is the current selection, and then
                // removed.
                if (mPoster.getSelectedElement() == element) {
                    mPoster.deselectElement(element);
                }
                mPoster.removeElement(element);
            }
        });
        vm().bindVmEventHandler("vm_event_add_element", new VmEventHandler<ElementData>() {
            @Override
            public void onEvent(ElementData data) {
                // Builds one element from a single-item ElementData list with no resource package,
                // takes the first result, adds it and selects it.
                PosterElement posterElement = CollectionUtil.first(ElementCreator.forContext(PosterEditActivity.this)
                        .createElements(mPoster, mPoster, Arrays.asList(new ElementData[]{data}), null));
                mPoster.addElement(posterElement);
                mPoster.selectElement(posterElement);
            }
        });
        vm().bindVmEventHandler("vm_event_add_text_saying", new VmEventHandler<RecommendTextSayingDataInfo>() {
            @Override
            public void onEvent(RecommendTextSayingDataInfo value) {
                // A null recommendation is ignored; otherwise the new element's resources come
                // from the file at resPath.
                if (value == null) {
                    return;
                }
                PosterElement posterElement = CollectionUtil.first(ElementCreator.forContext(PosterEditActivity.this)
                        .createElements(mPoster, mPoster, Arrays.asList(new ElementData[]{value.elementData}),
                                new FileResPackage(new File(value.resPath))));
                mPoster.addElement(posterElement);
                mPoster.selectElement(posterElement);
            }
        });
    }

    private void doStickerBinding() {
        vm().bindVmEventHandler("vm_event_add_sticker", new VmEventHandler<Sticker>() {

            @Override
            public void onEvent(Sticker value) {

                // Stickers take the same single-element path as added elements: data from
                // Sticker.newStickerData, no resource package, then added and selected.
                StickerData data = Sticker.newStickerData(value);

                PosterElement posterElement = CollectionUtil.first(ElementCreator.forContext(PosterEditActivity.this)
                        .createElements(mPoster, mPoster, Arrays.asList(new ElementData[]{data}), null));
                mPoster.addElement(posterElement);
                mPoster.selectElement(posterElement);
            }
        });
    }

    // Time the progress view was last shown; hideUseTemplateProgressView uses it to keep the view
    // up for at least one second.
    private long mTemplateApplyStartTs;

    /**
     * 显示使用模板的进度
     */
    private void showUseTemplateProgressView() {
        // Starting only when the view is not already visible keeps a second show call from
        // restarting the animation or moving the start time.
        if (mUseTemplateProgressView.getVisibility() != View.VISIBLE) {
            mProgressLottie.setRepeatMode(ValueAnimator.RESTART);
            mProgressLottie.setRepeatCount(ValueAnimator.INFINITE);
            mProgressLottie.setFrame(0);
            mProgressLottie.playAnimation();
            mUseTemplateProgressView.setVisibility(View.VISIBLE);
            mTemplateApplyStartTs = System.currentTimeMillis();
        }
    }

    /**
     * 隐藏使用模板的进度
     */
    private void hideUseTemplateProgressView() {
        // Hiding waits out the rest of one second from when the view was shown. Shown 300 ms ago
        // gives a delay of 300, so the hide is posted 700 ms later; after 1200 ms it runs at once.
        // Nothing happens if the view is already gone.
        if (mUseTemplateProgressView.getVisibility() != View.GONE) {
            final Runnable task = () -> {
                mUseTemplateProgressView.setVisibility(View.GONE);
                mProgressLottie.cancelAnimation();
                mProgressLottie.setFrame(0);
            };

            long now = System.currentTimeMillis();
            long delay = now - mTemplateApplyStartTs;
            if (delay > 1000L) {
                task.run();
            } else {
                AppContext.postDelayed(task, 1000L - delay);
            }
        }
    }

    private void doTemplateBinding() {
        vm().bindVmEventHandler("vm_event_download_template_start", new VmEventHandler<Void>() {

            @Override
            public void onEvent(Void value) {
                showUseTemplateProgressView();
            }
        });
        vm().bindVmEventHandler("vm_event_download_template_success", new VmEventHandler<Void>() {

            @Override
            public void onEvent(Void value) {
            }
        });
        vm().bindVmEventHandler("vm_event_download_template_failure", new VmEventHandler<Void>() {

            @Override
            public void onEvent(Void value) {
                hideUseTemplateProgressView();
                ToastUtils.showShort("下载模板失败");
            }
        });
        vm().bindVmEventHandler("vm_event_replace_template_start", new VmEventHandler<Void>() {

            @Override
            public void onEvent(Void value) {
                showUseTemplateProgressView();
            }
        });
        // The progress view is hidden, then the replaced template's data goes through the version
        // check in handleGetPosterData.
        vm().bindVmEventHandler("vm_event_replace_template", new VmEventHandler<PosterData>() {

            @Override
            public void onEvent(PosterData value) {
                hideUseTemplateProgressView();
                handleGetPosterData(value);
            }
        });
        vm().bindVmEventHandler("vm_event_replace_template_init", new VmEventHandler<PosterData>() {

            @Override
            public void onEvent(PosterData value) {
                // For an unsupported template version, the template is cleared and, if a picture
                // has already been chosen, a plain poster is built from that picture so editing
                // can continue. Otherwise, including null data, initPoster runs with the data as
                // given.
                if (value != null && !value.versionSupport()) {
                    ToastUtils.showShort("当前版本不支持该模板，请去应用商店升级~");
                    // 清除模板ID，优先加载用户图片
                    vm().clearTemplate();
                    if (vm().hasSelectedImage()) {
                        PosterData posterData = vm().getSimplePosterData(vm().getImagePath());
                        initPoster(posterData, vm().getTemplateId(), false);
                    }
                } else {
                    initPoster(value, vm().getTemplateId(), false);
                }
                hideUseTemplateProgressView();
            }
        });
        vm().bindVmEventHandler("vm_event_replace_template_failure", new VmEventHandler<Boolean>() {

            @Override
            public void onEvent(Boolean value) {
                hideUseTemplateProgressView();
                // A true value drops mTemplate, so later steps such as onPictureSelected treat the
                // page as having no template.
                if (value) {
                    mTemplate = null; // 清空模板
                }
                ToastUtils.showShort("获取模板信息失败");
            }
        });
        vm().bindVmEventHandler("vm_event_get_recommend_template_start", new VmEventHandler<Void>() {

            @Override
            public void onEvent(Void value) {
                showUseTemplateProgressView();
            }
        });
        vm().bindVmEventHandler("vm_event_get_recommend_template_failure", new VmEventHandler<Void>() {

            @Override
            public void onEvent(Void value) {
                hideUseTemplateProgressView();
                ToastUtils.showShort("获取模板信息失败");
            }
        });
        vm().bindVmEventHandler("vm_event_get_recommend_template_success", new VmEventHandler<PosterData>() {

            @Override
            public void onEvent(PosterData value) {
                // A recommended template goes straight to initPoster, without the version check
                // that handleGetPosterData does.
                initPoster(value, vm().getTemplateId(), false);
                hideUseTemplateProgressView();
            }
        });
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void requestSelectPicture() {
        // Permissions are only checked here, never requested. Without storage read access the page
        // shows a toast and finishes.
        boolean readExternalStorage = EasyPermissions.hasPermissions(AppContext.getContext(),
                "android.permission.READ_EXTERNAL_STORAGE");
        boolean requestCameraPermission = EasyPermissions.hasPermissions(AppContext.getContext(),
                "android.permission.CAMERA");
        AppLogger.info("readExternalStorage + " + readExternalStorage + ",camera = " + requestCameraPermission);
        if (readExternalStorage) {
            openPhotoSelector(this, vm().getPosterDraftInfo() != null ? vm().getPosterDraftInfo().editSource : "",
                    vm().getPosterDraftInfo() != null ? vm().getPosterDraftInfo().editId : "",
                    mTemplate, requestCameraPermission, REQUEST_CODE_CHOOSE, null);
        } else {
            ToastUtils.showShort("请在设置界面开启相关权限");
            finish();
        }
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    public static void openPhotoSelector(Activity activity, String editSource, String editId, Template template, boolean enableCapture, int requestCode, OnFinishHandler onFinishHandler) {
        // The picker is configured on one SelectionCreator chain. The readable settings are image
        // types from MimeType.ofImage, a CaptureStrategy using this package's provider authority,
        // a GlideImageEngine and R.style.PicSelectorStyle; requestCode and onFinishHandler are
        // handed over as given.
        SelectionCreator creator = Matisse.from(activity)
                .choose(MimeType.ofImage())
                .a(true)
                .b(true)
                .b(1);
        creator.c(false)
                .d(3)
                .a(new CaptureStrategy(false, activity.getPackageName() + ".provider"));
        creator.a(new com.zhihu.matisse.a.b(0, 0, AppContext.getInitConfig().minSelectPicSize * 1024))
                .e(DensityUtil.getScreenWidth() / 3)
                .c(-1)
                .a(0.85F)
                .a(new GlideImageEngine())
                .a(R.style.PicSelectorStyle)
                .c(1);
        // The sample list starts as the default three-entry list and is replaced only when a
        // non-null fetched list arrives on the main thread. A fetch error is only logged and
        // leaves the default in place. Template id 0 is used when no template is given.
        BehaviorSubject<List<String>> behaviorSubject = BehaviorSubject.createDefault(Arrays.asList("", "", ""));
        new SampleImageLoader().fetchSampleImages(template != null ? template.templateId : 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<List<String>>) item -> {
                    if (item == null) {
                        return;
                    }
                    behaviorSubject.onNext(item);
                }, error -> {
                    AppLogger.error("-------getSampleUrlList error: " + Log.getStackTraceString(error));
                });
        creator.a(behaviorSubject);
        creator.a(onFinishHandler);
        creator.f(requestCode);
        // A missing edit id only raises a toast; the picker's page-show stat is still reported
        // with whatever source and id were passed.
        AppContext.toastIfConditionMet(() -> TextUtils.isEmpty(editId), "edit_id is null");
        StatUtil.pageShow("choice_page", "")
                .param("edit_source", editSource)
                .param("edit_id", editId)
                .report();
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the picker finishes the page only when no picture has been chosen yet, so
        // cancelling a later re-pick keeps the current edit.
        if (requestCode == REQUEST_CODE_CHOOSE) {
            if (resultCode == Activity.RESULT_OK) {
                parsePicturePaths(Matisse.obtainPathResult(data));
            } else {
                AppLogger.info("user cancel chooseImage");
                if (!vm().hasSelectedImage()) {
                    finish();
                }
            }
        } else if (requestCode == REQUEST_CODE_FINISH) {
            if (resultCode == Activity.RESULT_OK) {
                // An OK result from the finish page starts a new edit: a fresh stat id is made,
                // the draft is copied under it, and onRecreateEditId refreshes stats and notifies
                // listeners.
                String newEditId = PosterStatManager.generateStatId(mTemplate);
                vm().copyNewDraft(newEditId);
                onRecreateEditId(newEditId);
            }
        } else if (requestCode == REQUEST_CODE_EFFECT) {
            // Whatever the effect page returns, the bars moved away by
            // vm_event_on_open_effect_page slide back to 0.
            mBottomContainer.animate().cancel();
            mBottomContainer.animate().translationY(0).setDuration(200L).start();
            mActionLayout.animate().cancel();
            mActionLayout.animate().translationY(0).setDuration(200L).start();
            if (resultCode == RESULT_OK) {
                String filePath = data.getStringExtra("result_effect_file_path");
                // -1 is the default when no effect id comes back; in that case a failure toast is
                // shown and the method returns before the view model is touched.
                int effectId = data.getIntExtra("result_effect_id", -1);
                if (effectId == -1) {
                    ToastUtils.showShort("应用特效失败");
                    AppLogger.error("EffectId is -1");
                    return;
                }
                vm().updateEffectImage(effectId, filePath);
            }
        }
    }

    /**
     * 重新创建 editId
     */
    private void onRecreateEditId(String newEditId) {
        // 更新页面统计属性
        updatePageProperties();

        // 通知更新创作 id
        TextHolder holder = new TextHolder(newEditId);
        // Listeners receive the new edit id over EventBus as a TextHolder, after the page
        // properties have been refreshed.
        EventBus.getDefault().post(holder);
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void parsePicturePaths(List<String> pictures) {
        showUseTemplateProgressView(); // 选取图片后不在加载中，显示一个加载过程

        // Compressed copies go into the draft's img folder, or the cache img folder when there is
        // no draft, and the folder is created if missing.
        final File cacheDir = getImgFile();
        FileUtils.ensureDir(cacheDir);

        String editId = vm().getPosterDraftInfo() != null ? vm().getPosterDraftInfo().editId : "";
        String editSource = vm().getPosterDraftInfo() != null ? vm().getPosterDraftInfo().editSource : "";
        StatUtil.event("choice_page", "photo_click")
                .param("edit_source", editSource)
                .param("edit_id", editId)
                .report();

        // On the io scheduler, pictures are scaled to at most the display width and screen height
        // at IMAGE_QUALITY. Only the first result's local path is used, paired with the first
        // original path. Any error hides the progress view, shows a toast and finishes the page.
        int maxWidth = DensityUtil.getDisplayWidth();
        int maxHeight = DensityUtil.getScreenHeight();
        io.reactivex.Observable.fromCallable((Callable<List>) () ->
                new PictureProcessor().compressPictures(pictures, maxWidth, maxHeight, IMAGE_QUALITY,
                        cacheDir.getAbsolutePath()))
                .subscribeOn(Schedulers.io())
                .map(picDescriptors -> {
                    PictureDesc picDescriptor = (PictureDesc) CollectionUtil.first(picDescriptors);
                    return picDescriptor.localPath;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<String>) filePath -> {
                    onPictureSelected(filePath, pictures.get(0));
                }, error -> {
                    hideUseTemplateProgressView();
                    AppLogger.error("------select pic error: " + Log.getStackTraceString(error));
                    ToastUtils.showShort("选择图片失败");
                    finish();
                });
    }

    private File getImgFile() {
        // A draft directory gives draftDir/img; without one, the img folder under the app cache
        // directory is used.
        File draftDir = PosterFileManager.getInstance().getDraftDir(vm().getDraftId());
        if (draftDir != null) {
            return new File(draftDir, "img");
        } else {
            return new File(getCacheDir(), "img");
        }
    }

    // Local path of the last picture applied through updateImage.
    private String picturePath;

    private void onPictureSelected(String filePath, String origUriPath) {
        // The upper-cased prefix check matches http and https URLs in any letter case. The
        // download is saved under the hash code of the URL, and the busy flag blocks the toolbar
        // meanwhile. On success this method is called again with the local file path, which then
        // takes the local branch; on failure a toast is shown and the page finishes.
        if (filePath.toUpperCase().startsWith("HTTP")) { // 下载图片
            File dir = getImgFile();
            vm().setDownloadingPicFile(true);
            Downloader.from(filePath)
                    .savePath(new File(dir, String.valueOf(filePath.hashCode())).getAbsolutePath())
                    .build()
                    .setListener(new DownloadListener() {
                        @Override
                        public void onTaskSuccess(DownloadTask task) {
                            vm().setDownloadingPicFile(false);
                            onPictureSelected(task.getFilePath(), origUriPath);
                        }

                        @Override
                        public void onTaskFailed(DownloadTask task, Throwable e) {
                            vm().setDownloadingPicFile(false);
                            ToastUtils.showShort("下载图片失败");
                            finish();
                        }

                        @Override
                        public void onProgress(DownloadTask task, float progress) {
                        }
                    })
                    .start();
        } else {
            picturePath = filePath;
            vm().updateImage(picturePath, origUriPath);
            // With a template, the progress view stays up while the initial template is still
            // downloading. Without one, a plain poster is built from the picture right away.
            if (mTemplate != null) {// 在更新模板中
                if (!vm().isDownloadingInitTemplate()) {
                    hideUseTemplateProgressView();
                }
            } else {
                PosterData posterData = vm().getSimplePosterData(picturePath);
                handleGetPosterData(posterData);
                hideUseTemplateProgressView();
            }
            // Reported to the view model after either branch.
            vm().onSelectPicDone();
        }
    }

    private void handleGetPosterData(PosterData data) {
        // Data that reports no version support only shows a toast and keeps the current poster.
        // Anything else, null included, goes to initPoster with the current template id.
        if (data != null && !data.versionSupport()) {
            ToastUtils.showShort("当前版本不支持该模板，请去应用商店升级~");
        } else {
            initPoster(data, vm().getTemplateId(), false);
        }
    }

    private Dialog mProgressDialog;

    private void showProgressDialog() {
        // Created once. The dim amount is set to 0 on every call, and show runs only when the
        // dialog is not already showing.
        if (mProgressDialog == null) {
            mProgressDialog = DialogUtils.showMessageLoading(this,
                    "正在生成中");
        }
        mProgressDialog.getWindow().setDimAmount(0.0f);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private Dialog mExitDialog;

    @Override
    protected void onDestroy() {
        // Undoes what onCreate and initPosterImpl set up: removes the command listener, clears the
        // poster and its view, dismisses each guide popup this page can show, and unregisters from
        // EventBus.
        super.onDestroy();
        if (mPoster != null) {
            mPoster.removeCommandListener(mCommandListListener);
            mPoster.clear();
        }
        if (mPreviewContainer != null) {
            mPreviewContainer.removeAllViews();
        }
        GuideManager.getInstance().dismissPopup("popup_emotion_text_saying_guide");
        GuideManager.getInstance().dismissPopup("popup_use_foggy_effect_guide");
        GuideManager.getInstance().dismissPopup("popup_one_click_typesetting_guide");
        GuideManager.getInstance().dismissPopup("popup_first_time_click_effect_guide");
        EventBus.getDefault().unregister(this);
    }

    // Returns true whenever a WeltezoBaseFragment fills the full-size container, even when that
    // fragment consumed back itself. It is removed and the container hidden only when it did not
    // consume back.
    private boolean hideFragmentOnFullSizeContainer() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_full_size_container);
        if (fragment instanceof WeltezoBaseFragment) {
            if (!((WeltezoBaseFragment) fragment).onBackPressed()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
                findViewById(R.id.fl_full_size_container).setVisibility(View.GONE);
            }
            return true;
        }
        return false;
    }

    private boolean isTextEditPageShowing = false;

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_poster_edit;
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order. A showing first-click effect guide may consume it first. Next,
        // a fragment in the full-size container handles it and the text-saying dialog reopens.
        // Otherwise the exit dialog asks before anything is discarded.
        FirstTimeClickEffectGuideDialogFragment effectGuideDialogFragment = GuideManager.getInstance()
                .getFirstClickEffectFragment();
        if (effectGuideDialogFragment != null && effectGuideDialogFragment.isShowing()) {
            if (effectGuideDialogFragment.onBackPressed()) {
                return;
            }
        }
        if (hideFragmentOnFullSizeContainer()) {
            isTextEditPageShowing = false;
            showTextSayingDialogFragment();
        } else {
            // Built once and reused. Confirming deletes the draft and finishes the page with the
            // bottom-in and edit-exit animations.
            if (mExitDialog == null) {
                int primarytheme2 = ContextCompat.getColor(this, R.color.primarytheme2);
                mExitDialog = DialogUtils.newCommonDialog(this)
                        .setTitle("提示")
                        .setMessage("退出当前页面，你的编辑将丢失")
                        .setPositiveListener((dialog, which) -> {
                            vm().deleteDraft();
                            finish();
                            overridePendingTransition(R.anim.bottom_in, R.anim.poster_edit_exit);
                        })
                        .setNegativeTextColor(primarytheme2)
                        .setPositiveTextColor(primarytheme2)
                        .create();
            }
            if (!mExitDialog.isShowing()) {
                mExitDialog.show();
            }
        }
    }

    // Anchors the foggy guide popup to the effect tab icon.
    private void showUseFoggyEffectGuide() {
        GuideManager.getInstance().showPopupNoText(mIvEffect,
                "popup_use_foggy_effect_guide",
                R.layout.layout_use_foggy_effect_guide, true);
    }

    /**
     * 接收 首页+入口 ，关闭界面。
     *
     * @param event 首页+event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoToHome(PosterStub event) {
        // On the home-entry event, closes this page and the picker activity.
        this.finish();
        ActivityManager.getInstance().finishActivity(TdMatisseActivity.class);
    }

    // region 一键排版引导相关
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOneClickTypesettingShowEvent(GuideOverlayHolder holder) {
        // 已展示过
        if (GuideManager.getInstance().isOneClickTypesettingGuideShown()) {
            return;
        }
        // No typesetting guide while the current template has a foggy effect, and it shows only
        // while the template tab is current. Its text depends on whether a template was passed.
        if (vm().isCurrentTemplateHasFoggyEffect()) {
            return;
        }
        if (holder != null && holder.view != null) {
            if (FragmentTag.TEMPLATE.equals(mFragmentController.getCurrentTag())) {
                String text;
                if (mTemplate == null) {
                    text = "快试一下我为你精心\n准备的模板吧~";
                } else {
                    text = "效果不满意？试试\n智能P图吧！";
                }
                GuideManager.getInstance().showGuidePopup(holder.view,
                        "popup_one_click_typesetting_guide",
                        R.layout.layout_newbie_one_click_typesetting_guide,
                        text, true);
            }
        }
    }
    // endregion

    //region 字效页面首次使用引导
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirstEmotionTextSayingBindingEvent(GuideTargetHolder holder) {
        // && binds tighter than ||, so the guide is skipped for an emotion-text template, or
        // whenever the view model reports the banner emotion-text entry.
        if (mTemplate != null && mTemplate.isEmotionText()
                || vm().isFromBannerUseEmotionText()) {
            return;
        }
        // 已展示过
        if (GuideManager.getInstance().isEmotionTextSayingGuideShown()) {
            return;
        }
        // Shown only when a target view exists and the element tab is current.
        if (holder != null && holder.view != null) {
            if (FragmentTag.ELEMENT.equals(mFragmentController.getCurrentTag())) {
                GuideManager.getInstance().showPopupNoText(holder.view,
                        "popup_emotion_text_saying_guide",
                        R.layout.layout_newbie_emotion_text_saying_guide, true);
            }
        }
    }
    // endregion 字效页面首次使用引导

    @SuppressLint({"AutoDispose", "CheckResult"})
    public static void openFoggyActivity(final Activity activity, Poster poster, long draftId) {
        // Writes the first image element's display bitmap to the temp effect file. Then, on the
        // main thread, opens FoggyActivity for REQUEST_CODE_EFFECT with that path and the draft
        // id. With no image element nothing happens, and errors are only printed.
        ImageElement imageElement = poster.getFirstElementOfType(ElementType.IMAGE);
        if (imageElement != null) {
            imageElement.getDisplayBitmapObservable()
                    .map(input -> {
                        clearUselessTempFiles();
                        return saveToTempPicFile(input);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<String>) str -> {
                        Intent intent = new Intent(activity, FoggyActivity.class);
                        intent.putExtra("extra_pic_file_path", str);
                        intent.putExtra("extra_draft_id", draftId);
                        activity.startActivityForResult(intent, REQUEST_CODE_EFFECT);
                        activity.overridePendingTransition(R.anim.activity_alpha_enter,
                                R.anim.activity_alpha_exit);
                    }, (error) -> {
                        error.printStackTrace();
                    });
        }
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    public static void openImageCoverEffectActivity(final Activity activity, Poster poster, Effect effect, long draftId) {
        // Uses the same temp-file path as openFoggyActivity. The boolean passed on is true only
        // when the image element, read again after the save, has no mask and a filter id equal to
        // -1.
        ImageElement imageElement = poster.getFirstElementOfType(ElementType.IMAGE);
        if (imageElement != null) {
            imageElement.getDisplayBitmapObservable()
                    .map(input -> {
                        clearUselessTempFiles();
                        return saveToTempPicFile(input);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<String>) str -> {
                        ImageElement currentImageElement = poster.getFirstElementOfType(ElementType.IMAGE);
                        ImageCoverEffectActivity.startForResult(activity, effect, str,
                                currentImageElement != null && !currentImageElement.hasMask()
                                        && currentImageElement.getFilterId() == -1L,
                                draftId, REQUEST_CODE_EFFECT);
                    }, (error) -> {
                        error.printStackTrace();
                    });
        }
    }

    // Deletes every file in the effect image folder whose name starts with temp_effect, including
    // the previous temp_effect.webp, before a new one is written. A missing folder means nothing
    // to do.
    private static void clearUselessTempFiles() {
        File dir = EffectCacheDir.getImageDir();
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles((dir1, name) -> name.startsWith("temp_effect"));
        if (files != null) {
            for (File file : files) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    // Writes the bitmap as WEBP at quality 100 under the fixed name temp_effect.webp, so each call
    // overwrites the same file. The stream is closed even if compress throws.
    private static String saveToTempPicFile(Bitmap input) throws Exception {
        File dir = EffectCacheDir.getImageDir();
        FileUtils.ensureDir(dir);
        File file = new File(dir, "temp_effect.webp");
        String filePath = file.getAbsolutePath();
        FileOutputStream fileOutputStream = new FileOutputStream(filePath);
        try {
            input.compress(Bitmap.CompressFormat.WEBP, 100, fileOutputStream);
        } finally {
            fileOutputStream.close();
        }
        return filePath;
    }

    // A source-only annotation that holds the tab tag strings shared by the FragmentController
    // registrations, the menu highlighting and the guide checks.
    @Retention(RetentionPolicy.SOURCE)
    public @interface FragmentTag {

        //获取模板
        String TEMPLATE = "template";
        String EFFECT = "effect";
        String FILTER = "filter";
        //元素
        String ELEMENT = "element";
        String STICKER = "sticker";
    }

}
