/*
 * Reports a share outcome as a result code from Result, together with the business type and id of
 * what was shared.
 */
package com.draratro.android.event;

import com.gallavik.pin.module.share.ShareInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ShareEvent {

    @Retention(RetentionPolicy.SOURCE)
    public @interface Result {
        int SUCCESS = 1;
        int CANCEL = 2;
        int ERROR = 3;
    }

    public int resultCode;
    public int bizType;
    public long bizId;


    public ShareEvent(int resultCode, int bizType, long bizId) {
        this.resultCode = resultCode;
        this.bizType = bizType;
        this.bizId = bizId;
    }

    /**
     * This factory tolerates nulls: a null shareInfo gives bizType -1 and bizId -1, and a null
     * extraShareInfo gives bizId -1 but keeps bizType.
     */
    public static ShareEvent fromShareInfo(int resultCode, ShareInfo shareInfo) {
        int bizType = shareInfo != null ? shareInfo.bizType : -1;
        long bizId = shareInfo != null && shareInfo.extraShareInfo != null ? shareInfo.extraShareInfo.bizId : -1L;
        return new ShareEvent(resultCode, bizType, bizId);
    }
}
