/*
 * Shows a share sheet anchored to the bottom over a dimmed background, lists the share platforms
 * in a horizontal row, and hands the user's choice to the social SDK. The ShareInfo arrives
 * through the intent and is bound into ShareViewModel. An item click goes to the view model, which
 * fires VM_EVENT_CREATE_SHARE_INFO_COMPLETE back here, and SocialManager.share then runs with the
 * listener stored by initShareListener. Results from other activities are passed on to
 * SocialManager, and closing goes through the overridden finish, which plays a fade.
 */
package com.gallavik.pin.module.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.manager.social.SocialListener;
import com.weltezo.android.manager.social.SocialManager;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.BitmapUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.app.AppContext;
import com.draratro.android.event.ShareEvent;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * 描述：分享抽屉
 */
public class ShareActivity extends WeltezoBaseActivity<ShareViewModel> {
    /**
     * Intent extra key for the ShareInfo. Its value equals ShareViewModel.KEY_SHARE_INFO: onCreate
     * binds the info under this constant, and the view model reads it back under its own, so the
     * two strings have to stay equal.
     */
    public static final String KEY_SHARE_INFO = "key_share_info";
    /**
     * Intent extra key for a boolean that decides whether the listener callbacks post a ShareEvent
     * on EventBus.
     */
    public static final String KEY_POST_SHARE_EVENT = "key_post_share_event";

    private ImageView mIvImage;
    private RecyclerView mRecyclerView;

    /**
     * Built by initShareListener and passed to SocialManager for every share started from this
     * screen.
     */
    private SocialListener<ShareInfo> mShareListener;

    public static void openShareActivity(Context context, ShareInfo shareInfo) {
        openShareActivity(context, shareInfo, false);
    }

    /**
     * Puts the info and the post-event flag into the intent. The fade is applied only when context
     * is an Activity, because overridePendingTransition exists only there.
     */
    public static void openShareActivity(Context context, ShareInfo shareInfo, boolean isPostShareEven) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra(KEY_SHARE_INFO, shareInfo);
        intent.putExtra(KEY_POST_SHARE_EVENT, isPostShareEven);
        ActivityNavigator.startActivitySafely(context, intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.fragment_share;
    }

    @Override
    protected boolean isOrientationPortrait() {
        return false;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing ShareInfo ends the screen at once with a toast, before any binding or listener
        // is set up.
        ShareInfo shareInfo = getExtraSafe().getParcelable(KEY_SHARE_INFO);
        if (shareInfo == null) {
            ToastUtils.showLong("分享信息不能为null");
            finish();
            return;
        }
        // Bound first so that the view model's share, increaseShareCount and getShareInfo can read
        // it later.
        vm().bind(KEY_SHARE_INFO, shareInfo);

        // The window content stays transparent while layout_container gets the constant_black40
        // color, and a tap on the content area closes the sheet.
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.layout_container)
                    .setBackgroundColor(ContextCompat.getColor(AppContext.getContext(), R.color.constant_black40));
            contentView.setOnClickListener((v) -> ShareActivity.this.finish());
        }

        mIvImage = findViewById(R.id.iv_share_image);
        mRecyclerView = findViewById(R.id.recycler_view);
        findViewById(R.id.layout_share)
                .setBackground(DrawableUtils.createSolidDrawable(Color.WHITE, DensityUtil.dp2px(20f)));

        setWindowPosition();

        // Every item gets the same 19dp gap on its right side; the lambda ignores side, position
        // and index.
        int divider = DensityUtil.dp2px(19f);
        // Clicks on items go to the view model under VIEW_EVENT_ITEM_CLICK, where
        // registerViewEventHandler takes the PlatformInfo and starts the share.
        RecyclerViewBinding recyclerViewBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
                .setItemDecoration(new SpaceItemDecoration(Color.WHITE, SpaceItemDecoration.SIDE_RIGHT,
                        (side, position, index) -> divider))
                .setClickHandler(ShareViewModel.VIEW_EVENT_ITEM_CLICK, vm())
                .addItemBinder(new SharePlatformBinding())
                .build();

        vm().bind(ShareViewModel.KEY_RECYCLER_VIEW, vm().getPlatformInfoList(), recyclerViewBinding);

        // Runs with the bound ShareInfo. Type 2 (image share) shows the view and loads
        // localImagePath, type 1 (link share) hides it, and any other type leaves the view as it
        // is.
        vm().bind(ShareViewModel.KEY_SHARE_IMAGE, shareInfo, new ValueBinding<ImageView, ShareInfo>(mIvImage, (imageView, info) -> {
            if (info.shareType == 2) {
                mIvImage.setVisibility(View.VISIBLE);
                Glide.with(mIvImage)
                        .asBitmap()
                        .load(shareInfo.localImagePath())
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // Returning false leaves failure handling to Glide, and the page
                                // background stays as set earlier in onCreate.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false keeps Glide's normal path, so the bitmap is
                                // still put into mIvImage after the blurred background is set.
                                return blurBackground(resource, model, target, dataSource, isFirstResource);
                            }

                            // Uses a blurred copy of the shared image as the page background
                            public boolean blurBackground(Bitmap resource, Object model, Target<Bitmap> target,
                                                          DataSource dataSource, boolean isFirstResource) {
                                long before = System.currentTimeMillis();
                                // Ratio of 30dp to the screen width in pixels. For example, at 3x
                                // density, 90px over a 1080px-wide screen gives about 0.083.
                                float scaleRatio = DensityUtil.dp2px(30f) * 1.f / DensityUtil.getScreenWidth();
                                Bitmap blurBitmap = BitmapUtils.blurBitmap(ShareActivity.this, resource,
                                        15, scaleRatio, getResources().getColor(R.color.black_30_p));
                                AppLogger.info("blur cost " + (System.currentTimeMillis() - before) + "ms");
                                Drawable backgroundDrawable = new BitmapDrawable(getResources(), blurBitmap);
                                // contentView is captured from onCreate and may be null; in that
                                // case the blur is computed but not shown.
                                if (contentView != null) {
                                    contentView.setBackground(backgroundDrawable);
                                }
                                return false;
                            }
                        })
                        .into(mIvImage);
            } else if (info.shareType == 1) {
                mIvImage.setVisibility(View.GONE);
            }
        }));

        // Sets mShareListener, which the share handler below passes to SocialManager.
        initShareListener();

        // Fired by the view model once the target platform is set on the info. For link shares, it
        // fires after the short-link request ends, whether it succeeded or failed.
        vm().bindVmEventHandler(ShareViewModel.VM_EVENT_CREATE_SHARE_INFO_COMPLETE, new VmEventHandler<ShareInfo>() {
            @Override
            public void onEvent(ShareInfo shareInfo) {
                shareWithPlatform(shareInfo);
            }

            public void shareWithPlatform(ShareInfo shareInfo) {
                AppLogger.info("ShareInfo = %s", shareInfo);
                SocialManager.getInstance(AppContext.getContext())
                        .share(ShareActivity.this, shareInfo.sharePlatform, shareInfo, mShareListener);
            }
        });

        // When the chosen app is not installed, a ShareEvent with code 3 is posted whatever
        // KEY_POST_SHARE_EVENT says, unlike the listener callbacks.
        vm().bindVmEventHandler(ShareViewModel.VME_APP_NOT_INSTALL,
                (VmEventHandler<ShareInfo>) info -> EventBus.getDefault().post(ShareEvent.fromShareInfo(3, info)));

        // Touches outside the window also close the sheet.
        setFinishOnTouchOutside(true);

        ParallaxBackHelper.attach(this);
    }

    /**
     * Anchors the window to the bottom edge and stretches it to full width, so the sheet sits like
     * a drawer. If there is no window, nothing is changed.
     */
    private void setWindowPosition() {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.info("requestCode = %d,resultCode = %d,data = %s", requestCode, resultCode, data);
        // Every result is passed on to SocialManager after logging, without checking requestCode.
        Context context = AppContext.getContext();
        SocialManager.getInstance(context).onActivityResult(requestCode, resultCode, data);
    }

    private void initShareListener() {
        // Read once here and captured by the three callbacks below.
        boolean isPostEvent = getExtraSafe().getBoolean(KEY_POST_SHARE_EVENT);
        mShareListener = new SocialListener<ShareInfo>() {
            @Override
            public void onComplete(Platform platform, ShareInfo shareInfo) {
                AppLogger.info("%s share onComplete ", platform.name());
                // A completed share is reported to the server through the view model before the
                // sheet closes. ShareEvent code 1 is posted only when the flag is set.
                vm().increaseShareCount();
                smoothFinishActivity();
                if (isPostEvent) {
                    EventBus.getDefault().post(ShareEvent.fromShareInfo(1, shareInfo));
                }
                ShareActivity.this.finish();
            }

            @Override
            public void onError(Platform platform, String errMsg) {
                AppLogger.error("%s share onError,errMsg = %s", platform.name(), errMsg);
                // An error shows a toast and closes the sheet. With the flag set, it posts code 3
                // using the info bound in the view model, since this callback carries no
                // ShareInfo.
                ToastUtils.showShortRes(R.string.share_result_failure);
                smoothFinishActivity();
                if (isPostEvent) {
                    EventBus.getDefault().post(ShareEvent.fromShareInfo(3,
                            vm().getShareInfo()));
                }
            }

            @Override
            public void onCancel(Platform platform) {
                AppLogger.info("%s share onCancel ", platform.name());
                // A cancel closes the sheet without a toast, and posts code 2 from the bound info
                // when the flag is set.
                smoothFinishActivity();
                if (isPostEvent) {
                    EventBus.getDefault().post(ShareEvent.fromShareInfo(2,
                            vm().getShareInfo()));
                }
            }
        };
    }

    private void smoothFinishActivity() {
        finish();
    }

    /**
     * Overridden so that each close that goes through finish, including taps outside or on the
     * content area, plays the fade animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
