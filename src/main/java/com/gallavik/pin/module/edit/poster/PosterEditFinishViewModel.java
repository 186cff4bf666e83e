/*
 * Finish-page view model that holds the current draft and guards sharing. setDraftId looks the
 * draft up in DraftManager, and setLocalImagePath records the poster image. share refuses to run
 * without that path; otherwise it delegates to ShareViewModel and records a share_click stat.
 */
package com.gallavik.pin.module.edit.poster;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.uc.android.library.log.LibLogger;

import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.module.edit.poster.manager.DraftManager;
import com.gallavik.pin.module.share.PlatformInfo;
import com.gallavik.pin.module.share.ShareViewModel;
import com.gallavik.pin.utils.PosterStatManager;

import java.util.Map;

/**
 * 海报完成页面ViewModel
 */
public class PosterEditFinishViewModel extends ShareViewModel{
    static final String VME_SHARE_FAILURE = "vme_share_failure";
    private static String mLocalImagePath; // 海报图片的本地路径
    private PosterDraftInfo mPosterDraftInfo;     // 当前草稿的样式信息

    public PosterEditFinishViewModel(@NonNull Application application) {
        super(application);
    }

    void setDraftId(long draftId) {
        // The log prints true when no draft was found for the id, leaving mPosterDraftInfo null.
        mPosterDraftInfo = DraftManager.getInstance().getDraft(draftId);
        LibLogger.debug("draftId = " + draftId + "," + (mPosterDraftInfo == null));
    }

    public PosterDraftInfo getPosterDraftInfo(){
        return mPosterDraftInfo;
    }

    @Override
    public void share(PlatformInfo platformInfo) {
        // An empty or null path fires VME_SHARE_FAILURE, which the activity shows as a toast, and
        // returns before the base share and the stat.
        if (TextUtils.isEmpty(mLocalImagePath)) {
            fireEvent(PosterEditFinishViewModel.VME_SHARE_FAILURE);
            return;
        }
        super.share(platformInfo);

        // 分享统计
        Map<String, String> params = PosterStatManager.getDraftParams(mPosterDraftInfo);
        params.put("share_type", platformInfo.platform.name());
        StatUtil.click("finish_page", "share_click").params(params).send();
    }

    void setLocalImagePath(String localImagePath){
        PosterEditFinishViewModel.mLocalImagePath = localImagePath;
    }
}
