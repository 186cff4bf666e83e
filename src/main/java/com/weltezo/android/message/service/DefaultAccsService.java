package com.weltezo.android.message.service;

import cn.uc.android.library.easyipc.IPCRemoteMessenger;

import com.weltezo.android.message.pojo.LocalMessage;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.util.MiscUtils;
import com.draratro.android.log.AppLogger;
import com.taobao.accs.base.TaoBaseService;

/**
 * Accs 服务回调，收到的数据作为本地推送消息转发出去
 */
public class DefaultAccsService extends TaoBaseService {

    /**
     * Every data frame is forwarded as INTERNAL_LOCAL_PUSH_MESSAGE, where IPCMessageService parses
     * it. s2 and s3, which the log labels userId and dataId, go into LocalMessage in that order,
     * and the bytes are turned into a string.
     */
    @Override
    public void onData(String s, String s2, String s3, byte[] bytes, ExtraInfo extraInfo) {
        AppLogger.debug(
                "serviceId=%s, userId=%s, dataId=%s, data=%s", s, s2, s3,
                MiscUtils.bytesToString(bytes)
        );
        IPCRemoteMessenger.getInstance().send(
                MessageConstant.RemoteMessageType.INTERNAL_LOCAL_PUSH_MESSAGE,
                new LocalMessage(s2, s3, MiscUtils.bytesToString(bytes)), IPCRemoteMessenger.TARGET_REMOTE
        );
    }

    @Override
    public void onBind(String s, int i, ExtraInfo extraInfo) {
        // 200 counts as success, the same value as MessageConstant.ErrorCode.SUCCEEDED. Any other
        // code logs at error level.
        if (i == 200) {
            AppLogger.debug("serviceId=%s, errorCode=%d", s, i);
        } else {
            AppLogger.error("serviceId=%s, errorCode=%d", s, i);
        }
    }

    @Override
    public void onUnbind(String s, int i, ExtraInfo extraInfo) {
        if (i == 200) {
            AppLogger.debug("serviceId=%s, errorCode=%d", s, i);
        } else {
            AppLogger.error("serviceId=%s, errorCode=%d", s, i);
        }
    }

    @Override
    public void onSendData(String s, String s2, int i, ExtraInfo extraInfo) {
        boolean isSuccess = false;
        if (i == 200) {
            isSuccess = true;
        }
        if (isSuccess) {
            AppLogger.debug("serviceId=%s, dataId=%s, errorCode=%d", s, s2, i);
        } else {
            AppLogger.error("serviceId=%s, dataId=%s, errorCode=%d", s, s2, i);
        }
    }

    @Override
    public void onResponse(String s, String s2, int i, byte[] bytes, ExtraInfo extraInfo) {
        if (i == 200) {
            // bytes may be null, so it is checked before building the string. new String uses the
            // platform default charset.
            AppLogger.debug("serviceId=%s, dataId=%s, errorCode=%d,bytes = %s", s, s2, i, bytes == null ? "bytes is null" : new String(bytes));
        } else {
            AppLogger.error("serviceId=%s, dataId=%s, errorCode=%d,bytes = %s", s, s2, i, bytes == null ? "bytes is null" : new String(bytes));
        }
    }
}
