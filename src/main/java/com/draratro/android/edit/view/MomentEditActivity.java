/*
 * Runs a screen for composing a post from text with emoji, pictures, hashtags and a private flag,
 * and a next button that opens a preview for the draft's id. onCreate builds the views in
 * initView, then doBinding wires named view-model events and list bindings and loads the draft.
 * All post state lives in the view model from vm(), and the activity mirrors it back into views
 * through those events. Pictures arrive either through the picker, reached after a permission
 * request and compressed on an IO thread in onActivityResult, or as images pasted from the
 * keyboard through ImageLinkFilter. After each text or picture change, updatePublishState asks
 * vm().canPublish() whether to enable the next button.
 */
package com.draratro.android.edit.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.image.GlideImageEngine;
import com.weltezo.android.manager.rxpermission.PermissionResult;
import com.weltezo.android.manager.rxpermission.RxPermissions;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.NetworkUtil;
import com.weltezo.android.util.PictureProcessor;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.util.EmojiUtils;
import com.weltezo.android.widget.NoScrollGridLayoutManager;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.draratro.android.app.AppContext;
import com.draratro.android.comment.emotion.LengthLimitFilter;
import com.draratro.android.edit.binding.EditTagBinding;
import com.draratro.android.edit.binding.EmojiItemBinding;
import com.draratro.android.edit.binding.PictureBinding;
import com.draratro.android.edit.viewmodel.MomentEditViewModel;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.home.item.ContentItemBindings;
import com.draratro.android.pojo.PictureDesc;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.widget.imagelink.ImageLinkFilter;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.BaseSwitchPanelActivity;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Editor activity built on BaseSwitchPanelActivity, which receives the editor, content container
 * and panel views through the three getter overrides below. The "post_edit" page name matches the
 * stat page given to ImageLinkFilter.
 */
@PageName("post_edit")
@ParallaxBack(edgeMode = ParallaxBack.EdgeMode.EDGE)
public class MomentEditActivity extends BaseSwitchPanelActivity<MomentEditViewModel> {

    /**
     * onActivityResult acts only on results carrying this request code.
     */
    private static final int REQUEST_CODE_CHOOSE = 1002;
    private static final int CHOOSE_IMG_PERMISSIONS = 1001;
    /**
     * Quality value passed to PictureProcessor.compressPictures for every picked image.
     */
    private static final int IMAGE_QUALITY = 70;
    /**
     * Column count of the emoji grid.
     */
    private static final int ITEM_COUNT_PER_LINE = 8;
    /**
     * Intent extra key; start writes a HashTagInfo under it and onHandleNewIntent reads it back.
     */
    private static final String ARG_HASH_TAG_INFO = "arg_hash_tag_info";

    /**
     * Next button; it starts disabled at half opacity and follows vm().canPublish().
     */
    private TextView mTvNext;
    private CheckBox mCbPrivate;
    private EditText mEtContent;
    private RecyclerView mPictureListView;
    private TextView mTvWordCount;
    private ImageView mIvSwitch;
    private RecyclerView mEmojiListView;
    private LinearLayout mPanelRoot;
    private ViewGroup mRootView;
    /**
     * Horizontal chip list of selected tags; it is visible only while the view model reports
     * has_tag as true.
     */
    private RecyclerView mTagListView;
    /**
     * Hint beside the add-tag button whose wording changes with has_tag.
     */
    private TextView mTvAddTagHint;
    /**
     * 标签搜索弹窗引用
     */
    private MomentTagSearchFragment mTagDialogFragment;

    /**
     * 标签面板伸展动画
     */
    private Transition mTransition;

    /**
     * Launches the editor with one hashtag preselected; the tag is carried as a parcelable extra.
     */
    public static void start(Context context, HashTagInfo hashTagInfo) {
        Intent intent = new Intent(context, MomentEditActivity.class);
        intent.putExtra(ARG_HASH_TAG_INFO, hashTagInfo);
        context.startActivity(intent);
    }

    @Override
    public void onHandleNewIntent(Intent intent) {
        super.onHandleNewIntent(intent);
        // Intents without extras, or without a tag under the key, leave the current selection
        // alone. A present tag replaces the whole selection with a one-element list.
        if (intent.getExtras() != null) {
            HashTagInfo hashTagInfo = intent.getParcelableExtra(ARG_HASH_TAG_INFO);
            if (hashTagInfo != null) {
                List<HashTagInfo> hashTags = new ArrayList<>();
                hashTags.add(hashTagInfo);
                vm().setSelectedTagList(hashTags);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before doBinding, because the event handlers bound there write to
        // fields that initView assigns.
        initView();
        doBinding();
        mEtContent.requestFocus();
        KeyboardUtils.showKeyboardDelayed(mEtContent, this);
    }

    /**
     * Converts the whole inserted text into emoji spans sized to the editor's text size and
     * returns that in place of the source. It is the last entry in the filter array, so it sees
     * text that the earlier filters let through.
     */
    private class EmojiTextFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return EmojiUtils.buildEmojiText(MomentEditActivity.this, source,
                    (int) mEtContent.getTextSize());
        }
    }

    @Override
    protected EditText getEditText() {
        return findViewById(R.id.moment_content);
    }

    @Override
    protected LinearLayout getContentContainer() {
        return findViewById(R.id.content_container);
    }

    @Override
    protected View getPanelLayout() {
        return findViewById(R.id.panel_root);
    }

    private void initView() {
        mRootView = findViewById(R.id.root_view);
        // Clears the title bar's background so the bar takes the look of the layout behind it.
        findViewById(R.id.fl_title_bar).setBackgroundResource(0);
        TextView cancelView = findViewById(R.id.tv_cancel);
        ViewUtils.setThrottledClickListener(cancelView, v -> {
            StatUtil.newEvent(StatUtil.getPageName(this), "cancel_click").send();
            MomentEditActivity.this.finish();
        });
        mTvWordCount = findViewById(R.id.word_count);
        // Shows zero until the view model sends vme_content_count.
        updateContentWordCountTips(0);
        mTvNext = findViewById(R.id.tv_action);
        mTvNext.setText("下一步");
        mTvNext.setEnabled(false);
        mTvNext.setAlpha(0.5f);
        ViewUtils.setThrottledClickListener(mTvNext, v -> {
            // The preview opens only from the checkLogin callback, after vm().onNextClick(), and
            // it uses the draft id read from the view model at that moment. The returned action is
            // handed to setDelayAction.
            setDelayAction(LoginHelper.checkLogin(this, status -> {
                vm().onNextClick();
                ActivityNavigator.startMomentPreview(this, vm().getMomentDraftInfo().draftId);
            }));
        });
        mCbPrivate = findViewById(R.id.cb_private);
        ViewUtils.setThrottledClickListener(mCbPrivate, v -> {
            // The checkbox has already toggled when the click is delivered, so isChecked() is the
            // new value.
            vm().setPrivate(mCbPrivate.isChecked());
        });

        mEtContent = findViewById(R.id.moment_content);
        // Fixes the editor's line height at 26dp.
        ContentItemBindings.applyLineHeight(mEtContent, DensityUtil.dp2px(26f));
        List<InputFilter> inputFilters = new ArrayList<>();
        // The keyboard image-link filter is installed only when the init config flag enableImeGif
        // equals 1.
        if (AppContext.getInitConfig().enableImeGif == 1) {
            ImageLinkFilter imageLinkFilter;
            inputFilters.add(imageLinkFilter = new ImageLinkFilter(mEtContent) {
                @Override
                public boolean isAllowedSource(String keyBoardPkgName) {
                    // Rejects a pasted image, with a toast, when the network is down or nine
                    // pictures are already selected. For example, with 9 selected the check 9 >= 9
                    // makes it return false.
                    if (!NetworkUtil.isNetworkAvailable(MomentEditActivity.this)) {
                        ToastUtils.showShort("网络貌似不可用~");
                        return false;
                    } else {
                        if (vm().selectedPictureCount() >= 9) {
                            ToastUtils.showShort(String.format("最多只能选择%d张图~", 9));
                            return false;
                        }
                        return true;
                    }
                }

                @Override
                public boolean onImageLoadFailed(String url, String contentLink) {
                    return false;
                }

                @Override
                public void onParseStart(String contentLink) {

                }

                @Override
                public void onImageLoading(String imageUrl, String contentLink) {

                }

                @Override
                public void onImageReady(String imageUrl, String contentLink, File imageFile) {
                    // A downloaded image joins the pictures as a single path. This path bypasses
                    // the TextWatcher, so the publish state is refreshed here.
                    vm().onSelectPictures(Arrays.asList(imageFile.getAbsolutePath()));
                    updatePublishState();
                }
            });
            imageLinkFilter.setStatPage("post_edit");
        }
        // Filters run in array order: the optional image-link filter, then the 500-character
        // limit, then emoji conversion.
        inputFilters.add(new LengthLimitFilter(500));
        inputFilters.add(new EmojiTextFilter());
        InputFilter[] list = new InputFilter[inputFilters.size()];
        inputFilters.toArray(list);
        mEtContent.setFilters(list);
        mEtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit, including programmatic setText from the vme_content event,
                // so the view model's content and the button state stay in step with the editor.
                vm().updateContent(s.toString());
                updatePublishState();
            }
        });
        mPictureListView = findViewById(R.id.picture_list);
        ImageView btnAddPic = findViewById(R.id.add_pic);
        ViewUtils.setThrottledClickListener(btnAddPic, v -> {
            // Only tells the view model; it answers with vm_event_open_pic_selector, which leads
            // to requestPermission.
            vm().onAddPicBtnClick();
        });
        mIvSwitch = findViewById(R.id.open_emoji);
        ViewUtils.setThrottledClickListener(mIvSwitch, v -> {
            // The same button toggles the emoji panel open or shut.
            if (isPanelShowing()) {
                hidePanel(true);
            } else {
                showPanel();
            }
        });
        View btnAddTags = findViewById(R.id.add_tags_container);
        ViewUtils.setThrottledClickListener(btnAddTags, v -> {
            handleAddTags();
        });
        mPanelRoot = findViewById(R.id.panel_root);
        mEmojiListView = findViewById(R.id.emoji_list);

        mTransition = new AutoTransition();
        // A 100ms auto transition animates the tag row in updateTagViews.
        mTransition.setDuration(100);
        mTagListView = findViewById(R.id.tag_list);
        mTvAddTagHint = findViewById(R.id.add_tag_hint);
    }

    @Override
    protected void onSwitch(boolean isKeyboardShowing) {
        // The icon is swapped whenever the base class reports a switch between keyboard and panel.
        super.onSwitch(isKeyboardShowing);
        if (isKeyboardShowing) {
            mIvSwitch.setImageResource(R.drawable.ic_keyboard);
        } else {
            mIvSwitch.setImageResource(R.drawable.ic_face);
        }
    }

    /**
     * Hint text is shorter when at least one tag is selected.
     */
    private void updateAddTagHint(boolean hasTag) {
        if (hasTag) {
            mTvAddTagHint.setText("添加标签");
        } else {
            mTvAddTagHint.setText("添加标签，标记此瞬间");
        }
    }

    /**
     * Button state is never stored here; each call asks vm().canPublish() again.
     */
    private void updatePublishState() {
        if (vm().canPublish()) {
            mTvNext.setAlpha(1f);
            mTvNext.setEnabled(true);
        } else {
            mTvNext.setAlpha(0.5f);
            mTvNext.setEnabled(false);
        }
    }

    private void doBinding() {
        // Event keys must match the strings the view model sends; a handler under a different key
        // is never called.
        vm().bindVmEventHandler("vme_content_count", (VmEventHandler<Integer>) count ->
                updateContentWordCountTips(count));
        vm().bindVmEventHandler("vme_content_private", (VmEventHandler<Boolean>) isPrivate ->
                mCbPrivate.setChecked(isPrivate));
        vm().bindVmEventHandler("vme_content", (VmEventHandler<String>) content -> {
            mEtContent.setText(content);
            // Moves the caret to the end after programmatic text, so typing continues after the
            // loaded content.
            mEtContent.setSelection(mEtContent.getText().length());
        });

        // An 8dp gap on the right and bottom sides only, shared by the picture grid and the emoji
        // grid. PictureBinding receives the same three columns and margin as the grid.
        int pictureItemMargin = DensityUtil.dp2px(8f);
        SpaceItemDecoration pictureLineMargin = new SpaceItemDecoration(0, 12, (side, position,
            index) -> {
            if (side == SpaceItemDecoration.SIDE_RIGHT) {
                return pictureItemMargin;
            } else if (side == SpaceItemDecoration.SIDE_BOTTOM) {
                return pictureItemMargin;
            } else {
                return 0;
            }
        });
        RecyclerViewBinding pictureBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mPictureListView).setItemDecoration(pictureLineMargin)
                .setLayoutManager(new NoScrollGridLayoutManager(this, 3))
                .addItemBinder(new PictureBinding(vm(), 3, pictureItemMargin))
                .setClickHandler("view_event_click_pic_item", vm()).build();
        // Lists start empty; the view model fills them through the bound keys.
        vm().bind("picture_list", Collections.emptyList(), pictureBinding);
        SpaceItemDecoration tagLineMargin = new SpaceItemDecoration(0, SpaceItemDecoration.SIDE_RIGHT,
                (side, position, index) -> { return pictureItemMargin; });
        RecyclerViewBinding tagBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mTagListView).setItemDecoration(tagLineMargin).setLayoutManager(
                        new LinearLayoutManager(MomentEditActivity.this,
                                LinearLayoutManager.HORIZONTAL, false))
                .addItemBinder(new EditTagBinding())
                .setClickHandler("view_event_click_tag_item", vm()).build();
        vm().bind("tag_list", Collections.emptyList(), tagBinding);

        vm().bindVmEventHandler("vm_event_open_pic_selector", obj -> {
            requestPermission();
        });
        vm().bindVmEventHandler("vm_event_open_pic_view", (VmEventHandler<Integer>) position -> {
            // Ignores negative positions and an empty selection, so the preview is never opened
            // with nothing to show.
            if (position >= 0 && !CollectionUtil.isEmpty(vm().getSelectedPictures())) {
                ActivityNavigator.startPreview(this, vm().getSelectedPictures(),
                        position, null);
            }
        });

        vm().bindVmEventHandler("vm_event_publish_start", obj -> {
            // Publishing closes the editor.
            finish();
        });

        vm().bindVmEventHandler("has_tag", (VmEventHandler<Boolean>) hasTag -> {
            updateTagViews(hasTag);
        });

        // Loads the draft only after every handler is bound, so the content, private and tag
        // events it triggers can reach the views. The button state is then synced once.
        vm().loadDraft();
        updatePublishState();

        RecyclerViewBinding emojiBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mEmojiListView).setLayoutManager(
                        new GridLayoutManager(MomentEditActivity.this, ITEM_COUNT_PER_LINE))
                .setItemDecoration(pictureLineMargin)
                .setClickHandler("", (ListItemViewEventHandler<com.draratro.android.utils.EmojiUtils.EmojiEntry>) (viewEvent, position,
                                                                             data, item, extraData) -> {
                    // Inserts the emoji span at the selection start. Editable insert passes
                    // through the editor's filters, so the length limit still applies.
                    SpannableString emojiText = EmojiUtils.buildEmojiText(this, data.getText(), (int) mEtContent.getTextSize());
                    mEtContent.getEditableText().insert(mEtContent.getSelectionStart(), emojiText);
                }, false)
                .addItemBinder(new EmojiItemBinding())
                .build();
        vm().bind("emoji_list", Collections.emptyList(), emojiBinding);
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void requestPermission() {
        // Asks for storage and camera together, then rechecks each permission with EasyPermissions
        // instead of reading the result list. The picker opens only with storage access; camera
        // access only adds capture.
        new RxPermissions(this)
                .request2(getString(R.string.perm_request_choose_image_permissions_tips),
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .subscribe(new Consumer<List<PermissionResult>>() {
                    @Override
                    public void accept(List<PermissionResult> permissionResults) throws Exception {
                        boolean readExternalStorage = EasyPermissions.hasPermissions(AppContext.getContext(),
                                Manifest.permission.READ_EXTERNAL_STORAGE);
                        boolean camera = EasyPermissions.hasPermissions(AppContext.getContext(),
                                Manifest.permission.CAMERA);
                        AppLogger.info("readExternalStorage + " + readExternalStorage + ",camera = "
                                + camera);
                        if (readExternalStorage) {
                            openPhotoSelector(camera);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Errors are only logged; the picture list stays as it was.
                        AppLogger.error(Log.getStackTraceString(throwable));
                    }
                });
    }

    private void openPhotoSelector(boolean hasCameraPermission) {
        // When the view model allows no more pictures, it shows a toast and skips the picker. The
        // picker's count limit is the view model's remaining count.
        if(vm().getPicMaxSelectable() == 0) {
            ToastUtils.showShort("最多只能选9张图");
            return;
        }
        SelectionCreator selectionCreator = Matisse.from(this)
                .a(MimeType.ofImage()).a(true).b(true)
                .b(vm().getPicMaxSelectable());
        if (hasCameraPermission) {
            // Capture is set up only with camera permission, using a CaptureStrategy whose
            // authority is the package name plus ".provider".
            selectionCreator.c(true)
                    .a(new CaptureStrategy(false, getPackageName() + ".provider"));
        }
        selectionCreator.e(DensityUtil.getDisplayWidth() / 4)
                .c(-1)
                .a(0.85f).a(new GlideImageEngine()).a(R.style.PicSelectorStyle).f(REQUEST_CODE_CHOOSE);
        // Picture clicks stay off until onActivityResult handles the picker result; each branch
        // there turns them back on.
        vm().setPicListClickable(false);
    }

    private void updateTagViews(boolean hasTag) {
        // The transition must begin before the visibility change so that the change is animated.
        TransitionManager.beginDelayedTransition(mRootView, mTransition);
        if (hasTag) {
            mTagListView.setVisibility(View.VISIBLE);
        } else {
            mTagListView.setVisibility(View.GONE);
        }
        updateAddTagHint(hasTag);
    }

    private void updateContentWordCountTips(int count) {
        mTvWordCount.setText(count + "");
    }

    @SuppressLint({"AutoDispose", "CheckResult"}) 
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes fall through to the base class only.
        if (requestCode == REQUEST_CODE_CHOOSE) {// 选择照片
            if(resultCode == Activity.RESULT_OK) {
                List uris = Matisse.a(data);
                // Compressed copies go into an "img" folder under the app cache, which is created
                // if absent.
                File cacheDir = new File(getCacheDir(), "img");
                FileUtils.ensureDir(cacheDir);
                // Screen size is read on the main thread before the background work and passed as
                // the compression bounds.
                int screenWidth = DensityUtil.getScreenWidth();
                int screenHeight = DensityUtil.getScreenHeight();
                // Compression runs on an IO thread, each PictureDesc is reduced to its localPath,
                // and the paths are delivered on the main thread.
                io.reactivex.Observable.fromCallable((Callable<List<PictureDesc>>) () -> {
                    return new PictureProcessor().compressPictures(uris, screenWidth, screenHeight, IMAGE_QUALITY,
                            cacheDir.getAbsolutePath());
                })
                        .map(new Function<List<PictureDesc>, List<String>>() {
                            @Override
                            public List<String> apply(List<PictureDesc> pictureDescs)
                                    throws Exception {
                                List<String> paths = new ArrayList<>();
                                for (PictureDesc pictureDesc : pictureDescs) {
                                    paths.add(pictureDesc.localPath);
                                }
                                return paths;
                            }
                        }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<List<String>>) localPaths -> {
                    // New paths go to the view model, then the button is refreshed and picture
                    // clicks are re-enabled.
                    vm().onSelectPictures(localPaths);
                    updatePublishState();
                    vm().setPicListClickable(true);
                }, throwable -> {
                    // On any compression failure it logs, shows a toast and re-enables the list,
                    // so the user can try again.
                    AppLogger.error(Log.getStackTraceString(throwable));
                    ToastUtils.showShort("图片处理失败~");
                    vm().setPicListClickable(true);
                });
            } else {
                // A cancelled or failed pick re-enables the picture list without changes.
                AppLogger.info("user cancel chooseImage");
                vm().setPicListClickable(true);
            }
        }
    }

    private void handleAddTags() {
        // The dialog fragment is created once and reused for later openings.
        if (mTagDialogFragment == null) {
            mTagDialogFragment = MomentTagSearchFragment.newInstance();
        }
        // Seeds the dialog with the view model's current tags each time, so it opens with the
        // latest selection.
        mTagDialogFragment.setSelectedTags(vm().getSelectedTagList());
        // The listener is replaced on each opening. On dismiss it copies the dialog's selection
        // back to the view model and brings the keyboard back.
        mTagDialogFragment.setOnDismissListener( dialogFragment -> {
            vm().setSelectedTagList(mTagDialogFragment.getSelectTags());
            KeyboardUtils.showKeyboardDelayed(mEtContent, MomentEditActivity.this);
        });
        // Hides the keyboard before the dialog is shown.
        KeyboardUtils.hideKeyboard(MomentEditActivity.this);
        mTagDialogFragment.showFragment(getSupportFragmentManager());
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_moment_edit;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        // The default header is off; the title bar comes from this activity's own layout.
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the base back handling, a still-visible emoji panel is hidden.
        if (mPanelRoot.getVisibility() == View.VISIBLE) {
            mPanelRoot.setVisibility(View.GONE);
        }
    }
}
