/*
 * Shows the finished poster for one draft and lets the user share it. The draft id arrives in the
 * intent and is handed to PosterEditFinishViewModel, which looks up the PosterDraftInfo. That
 * draft supplies both the image path shown and shared and the parameters of the stat events.
 * doBinding wires a horizontal list of share platforms whose clicks go to the view model, which
 * answers with events this activity turns into a SocialManager share or a toast. Back returns
 * RESULT_OK, while home deletes the draft and returns RESULT_CANCELED.
 */
package com.gallavik.pin.module.edit.poster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.bumptech.glide.Glide;
import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.manager.social.SocialListener;
import com.weltezo.android.manager.social.SocialManager;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.draratro.android.app.AppContext;
import com.draratro.android.event.ShareEvent;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.module.edit.poster.manager.DraftManager;
import com.gallavik.pin.module.edit.poster.manager.PosterFileManager;
import com.gallavik.pin.module.share.ShareHelper;
import com.gallavik.pin.module.share.ShareInfo;
import com.gallavik.pin.utils.PosterStatManager;
import com.gallavik.pin.utils.StatEvent;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 海报制作完成页面
 */
@ParallaxBack(edgeMode = ParallaxBack.EdgeMode.EDGE)
@PageName("finish_page")
public class PosterEditFinishActivity extends WeltezoBaseActivity<PosterEditFinishViewModel> {
    private static final String ARG_DRAFT_ID = "arg_draft_id";

    private long mDraftId;                     // 草稿id
    private String mLocalImagePath;            // 海报本地存储的路径
    private RecyclerView mSharePlatformList;   // 分享列表
    private SocialListener<ShareInfo> mShareListener; // 分享回调

    /**
     * 从其他页面跳入页面
     * @param context           上下文
     * @param draftId   表示当前海报制作的草稿id
     */
    public static void start(Context context, long draftId) {
        Intent intent = new Intent(context, PosterEditFinishActivity.class);
        intent.putExtra(ARG_DRAFT_ID, draftId);
        context.startActivity(intent);
    }

    /**
     * 从其他页面跳入页面，并需要回调
     * @param activity          上下文
     * @param requestCode       请求码
     * @param draftId   表示当前海报制作的草稿id
     */
    public static void startForResult(Activity activity, long draftId, int requestCode) {
        Intent intent = new Intent(activity, PosterEditFinishActivity.class);
        intent.putExtra(ARG_DRAFT_ID, draftId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected int getContentLayoutResId() {
        // Both layouts must contain the ids looked up in initView and doBinding.
        if(DensityUtil.isLongScreen()){
            return R.layout.activity_poster_edit_finish_long_screen;
        }else{
            return R.layout.activity_poster_edit_finish;
        }
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        // Uses the draft the view model holds, which is null until setDraftId has found one.
        return PosterStatManager.getDraftParams(vm().getPosterDraftInfo());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives 0, which initView treats as no draft, so no image is loaded.
        mDraftId = getIntent().getLongExtra(ARG_DRAFT_ID, 0L);
        // The draft is loaded first because initView reads it for the image path; initView then
        // fills mLocalImagePath, mSharePlatformList and mShareListener before doBinding uses them.
        vm().setDraftId(mDraftId);
        updatePageProperties();
        initView();
        doBinding();
    }

    private void initView(){
        // 返回
        ViewUtils.setThrottledClickListener(findViewById(R.id.back), view -> {
            StatUtil.click(pageName(), "return_click").params(PosterStatManager.getDraftParams(vm().getPosterDraftInfo())).send();
            // Goes through the overridden onBackPressed, so the return button also finishes with
            // RESULT_OK.
            onBackPressed();
        });

        // 回到首页
        ViewUtils.setThrottledClickListener(findViewById(R.id.home), view -> {
            // Unlike back, home deletes the draft, posts a PosterStub on the EventBus for the
            // editing pages, and reports RESULT_CANCELED.
            DraftManager.getInstance().deleteDraft(mDraftId);
            // 退出制作页面
            EventBus.getDefault().post(new PosterStub());
            setResult(Activity.RESULT_CANCELED);

            StatUtil.click(pageName(), "home_click").params(PosterStatManager.getDraftParams(vm().getPosterDraftInfo())).send();
            finish();
        });

        // 生成的海报
        ImageView contentIv = findViewById(R.id.content);
        // 根据屏幕调整图片尺寸
        contentIv.getLayoutParams().height = DensityUtil.getScreenWidth() - DensityUtil.dp2px(40.0F);

        // Above, the poster height is set to the screen width minus 40dp (a 1080 px screen at
        // density 3 gives 1080 - 120 = 960 px); with draft id 0 no image loads and mLocalImagePath
        // stays null, which later makes share() fire the share-failure event.
        if(mDraftId != 0L){
            // 加载合成的图
            PosterDraftInfo posterDraftInfo = vm().getPosterDraftInfo();
            // The draft's composite path comes first; only when the view model found no draft is
            // the exported image file for the id used instead.
            mLocalImagePath = posterDraftInfo!=null ? posterDraftInfo.compositeImagePath : PosterFileManager.getInstance().getExportedImage(mDraftId).getPath();
            Glide.with(this).load(mLocalImagePath).into(contentIv);
        }

        // 加载出分享列表
        mSharePlatformList = findViewById(R.id.share_platform_list);

        // 初始化分享监听器
        initShareListener();
    }

    private void doBinding() {
        // Splits the width left after five 42dp icons and two 5dp edges into six equal gaps; a
        // 1080 px screen at density 3 gives (1080 - 30 - 630) / 6 = 70 px, and integer division
        // drops any remainder.
        int itemSize = (DensityUtil.getScreenWidth() - DensityUtil.dp2px(5.0F) * 2 - DensityUtil.dp2px(42.0F)*5) / 6;

        RecyclerViewBinding recyclerViewBinding = new RecyclerViewBinding.Builder()
            .setRecyclerView(mSharePlatformList)
            .setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
            .setItemDecoration(new SpaceItemDecoration(0, 6, new SpaceItemDecoration.ItemDecorationProvider() {
              @Override
              public int itemDecorationSize(int side, int position, int index) {
                // Every item gets one gap on its left, and the first also gets the 5dp edge; only
                // position 4, the fifth item, gets a gap on its right, so the six gaps fit exactly
                // five platforms.
                if(side == SpaceItemDecoration.SIDE_LEFT){
                  if(position == 0){
                    return DensityUtil.dp2px(5.0F) + itemSize;
                  }
                  return itemSize;
                }
                if(side == SpaceItemDecoration.SIDE_RIGHT && position == 4){
                  return itemSize;
                }
                return 0;
              }
            }))
            .setClickHandler("view_event_item_click", vm())
            .addItemBinder(new SharePlatformItemBinder())
            .build();
        // Item clicks go to the view model under view_event_item_click, and the list shows the
        // view model's platform list.
        vm().bind("key_recycler_view", vm().getPlatformInfoList(), recyclerViewBinding);

        vm().bind("key_share_info", createShareInfo());
        // The view model's share() checks this path and fires VME_SHARE_FAILURE when it is empty.
        vm().setLocalImagePath(mLocalImagePath);

        // 绑定分享失败事件
        vm().bindVmEventHandler(PosterEditFinishViewModel.VME_SHARE_FAILURE, new VmEventHandler(){
            @Override
            public void onEvent(Object obj) {
                ToastUtils.showShort("分享失败");
            }
        });
        // 绑定分享事件
        vm().bindVmEventHandler("vm_event_create_share_info_complete", new VmEventHandler<ShareInfo>(){
            @Override
            public void onEvent(ShareInfo shareInfo) {
                // SocialManager shares to shareInfo.sharePlatform and reports the outcome to
                // mShareListener.
                shareWith(shareInfo);
            }

            protected void shareWith(ShareInfo shareInfo){
                AppLogger.debug("ShareInfo = %s", shareInfo);
                // 第三方分享
                SocialManager.getInstance(AppContext.getContext())
                        .share(PosterEditFinishActivity.this, shareInfo.sharePlatform, shareInfo, mShareListener);
            }
        });
        // 绑定App没有安装事件
        vm().bindVmEventHandler("vme_app_not_install", (VmEventHandler<ShareInfo>)info -> {
                // A missing app is reported as a ShareEvent on the EventBus rather than by a toast
                // here.
                EventBus.getDefault().post(ShareEvent.fromShareInfo(3, info));
        });
    }

    private ShareInfo createShareInfo() {
        return ShareHelper.createImageShareInfo(1, mLocalImagePath, 0L, null);
    }

    @Override
    public void onBackPressed() {
        // With no super call, back always finishes with RESULT_OK, which callers of startForResult
        // can tell apart from the home button's RESULT_CANCELED.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.debug("requestCode = %d,resultCode = %d,data = %s", requestCode, resultCode, data);
        // Every result is passed to SocialManager whatever its requestCode.
        SocialManager.getInstance(AppContext.getContext())
                .onActivityResult(requestCode, resultCode, data);
    }

    private void initShareListener(){
        mShareListener = new SocialListener<ShareInfo>() {
            @Override
            public void onComplete(Platform platform, ShareInfo mShareInfo) {
                AppLogger.debug("%s share onComplete ", platform.name());
                // A completed share bumps the count first and then sends share_suc with the
                // draft's params plus the platform name.
                vm().increaseShareCount();

                Map<String, String> params = PosterStatManager.getDraftParams(vm().getPosterDraftInfo());
                // The map returned by getDraftParams is written to, so it must be mutable.
                params.put("share_type", platform.name());
                // With a server id, template_id goes straight into the stat. With remoteId 0 or no
                // draft, a share_return stat holding the same params map is queued in
                // PosterStatManager under the draft id instead. share_suc is sent in both cases.
                if (vm().getPosterDraftInfo() != null && vm().getPosterDraftInfo().remoteId != 0) {
                    params.put("template_id", vm().getPosterDraftInfo().remoteId + "");
                } else {
                    StatEvent statEvent = new StatEvent();
                    statEvent.page = PosterEditFinishActivity.this.pageName();
                    statEvent.action = "share_return";
                    statEvent.params = params;
                    PosterStatManager.getInstance().putPendingStat(mDraftId, statEvent);
                }

                StatUtil.result(PosterEditFinishActivity.this.pageName(), "share_suc")
                    .params(params)
                    .send();
            }

            @Override
            public void onError(Platform platform, String errorMsg) {
                AppLogger.error("%s share onError,errMsg = %s", platform.name(), errorMsg);
                // Errors only show a toast; a cancel below is only logged.
                ToastUtils.showShortRes(R.string.share_result_failure);
            }

            @Override
            public void onCancel(Platform s) {
                AppLogger.debug("%s share onCancel ", s.name());
            }
        };
    }
}
