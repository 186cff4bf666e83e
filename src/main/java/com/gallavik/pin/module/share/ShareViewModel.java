/*
 * Holds the share sheet's platform list and the bound ShareInfo, and turns a platform click into a
 * ShareInfo ready to send. A click first checks through SocialManager that the target app is
 * installed. Link shares then swap their URL for a short link from the API, other shares go out at
 * once, and both end by firing VM_EVENT_CREATE_SHARE_INFO_COMPLETE for the activity. After a
 * completed share, the activity calls increaseShareCount, which reports the share to the server.
 */
package com.gallavik.pin.module.share;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.manager.social.SocialManager;
import com.weltezo.android.polo.ShortLink;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：分享ViewModel
 */
public class ShareViewModel extends BaseViewModel {
    public static final String KEY_SHARE_IMAGE = "key_share_image";
    /**
     * Same string as ShareActivity.KEY_SHARE_INFO, which is the key the activity binds the info
     * under.
     */
    public static final String KEY_SHARE_INFO = "key_share_info";

    public static final String KEY_RECYCLER_VIEW = "key_recycler_view";
    public static final String VIEW_EVENT_ITEM_CLICK = "view_event_item_click";

    public static final String VM_EVENT_CREATE_SHARE_INFO_COMPLETE = "vm_event_create_share_info_complete";
    public static final String VME_APP_NOT_INSTALL = "vme_app_not_install";

    private List<PlatformInfo> mPlatformInfoList = new ArrayList<>();

    public ShareViewModel(@NonNull Application application) {
        super(application);
        // The list is filled before the activity reads it through getPlatformInfoList and binds it
        // to the RecyclerView.
        initData();
        registerViewEventHandler();
    }

    private void registerViewEventHandler() {
        bindListItemViewEventHandler(VIEW_EVENT_ITEM_CLICK, (eventName, position, itemData, extra, view) -> {
            // itemData is the PlatformInfo of the tapped row, since the bound list holds only
            // PlatformInfo items.
            PlatformInfo platformInfo = (PlatformInfo) itemData;
            share(platformInfo);
        });
    }

    public void share(PlatformInfo platformInfo) {
        Context context = AppContext.getContext();
        if (SocialManager.getInstance(context).getHandler(platformInfo.platform).isInstalled(context)) {
            // The platform is written into the ShareInfo returned by getBindingValue, and that
            // same object is what the event carries.
            ShareInfo shareInfo = (ShareInfo) getBindingValue(KEY_SHARE_INFO);
            // 链接分享先换短链
            if (shareInfo.shareType == 1) {
                generateShortLink(platformInfo);
                return;
            }
            shareInfo.sharePlatform = platformInfo.platform;
            fireEvent(VM_EVENT_CREATE_SHARE_INFO_COMPLETE, shareInfo);
        } else {
            ToastUtils.showShortRes(R.string.social_app_not_installed);
            // The not-installed event carries the bound info without setting sharePlatform for
            // this click.
            fireEvent(VME_APP_NOT_INSTALL, getBindingValue(KEY_SHARE_INFO));
        }
    }

    private void initData() {
        // Cleared first so that a repeat call does not add duplicates; the add order is the order
        // shown in the sheet.
        mPlatformInfoList.clear();
        mPlatformInfoList.add(new PlatformInfo(Platform.WECHAT,
                R.drawable.ic_wechat, getString(R.string.platform_wechat)));
        mPlatformInfoList.add(new PlatformInfo(Platform.WECHAT_MOMENT,
                R.drawable.ic_wechat_moment, getString(R.string.platform_wechat_moment)));
        mPlatformInfoList.add(new PlatformInfo(Platform.QQ,
                R.drawable.ic_qq, getString(R.string.platform_qq)));
        mPlatformInfoList.add(new PlatformInfo(Platform.QZONE,
                R.drawable.ic_qzone, getString(R.string.platform_qzone)));
        mPlatformInfoList.add(new PlatformInfo(Platform.WEIBO,
                R.drawable.ic_weibo, getString(R.string.platform_weibo)));
    }

    public List<PlatformInfo> getPlatformInfoList() {
        return mPlatformInfoList;
    }

    @SuppressLint({"CheckResult", "AutoDispose"})
    private void generateShortLink(PlatformInfo platformInfo) {
        ShareInfo shareInfo = (ShareInfo) getBindingValue(KEY_SHARE_INFO);
        // Set before the request so that the platform is in place whichever callback runs.
        shareInfo.sharePlatform = platformInfo.platform;

        ApiManager.getInstance()
                .getApiService()
                .generateShortLink(shareInfo.bizType, shareInfo.shareUrl)
                .compose(RxSchedulers.singleTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((ShortLink shortLink) -> {
                    AppLogger.info("platformInfo = %s,ShortLink = %s", platformInfo, shortLink.link);
                    // On success the short link replaces the long URL in the info before it is
                    // sent.
                    shareInfo.shareUrl = shortLink.link;
                    fireEvent(ShareViewModel.VM_EVENT_CREATE_SHARE_INFO_COMPLETE, shareInfo);
                }, (Throwable throwable) -> {
                    AppLogger.error(Log.getStackTraceString(throwable));
                    // On failure the share still goes ahead with the original long URL.
                    fireEvent(ShareViewModel.VM_EVENT_CREATE_SHARE_INFO_COMPLETE, shareInfo);
                });
    }

    @SuppressLint({"CheckResult", "AutoDispose"})
    public void increaseShareCount() {
        ShareInfo shareInfo = (ShareInfo) getBindingValue(KEY_SHARE_INFO);
        int bizType = shareInfo.bizType;
        // Expects extraShareInfo to be set, because bizId is read from it.
        long bizId = shareInfo.extraShareInfo.bizId;

        ApiManager.getInstance()
                .getApiService()
                .increaseShareCount(bizType, bizId)
                .compose(RxSchedulers.observableTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Response response) -> AppLogger.info("response = %s", response),
                        (Throwable throwable) -> AppLogger.error(Log.getStackTraceString(throwable)));
    }

    /**
     * Used by the activity's error and cancel callbacks, which receive no ShareInfo of their own.
     */
    public ShareInfo getShareInfo() {
        return (ShareInfo) getBindingValue(KEY_SHARE_INFO);
    }
}
