/*
 * Receives ACCS channel callbacks. onData is the only callback that acts on its input: it turns
 * the payload bytes into text and sends it to the remote process under
 * INTERNAL_LOCAL_PUSH_MESSAGE. onBind, onUnbind, onSendData and onResponse only log, at debug
 * level when errorCode is 200 and at error level otherwise.
 */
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
     * it. userId and dataId go into LocalMessage in that order, and the bytes are turned into a
     * string.
     */
    @Override
    public void onData(String serviceId, String userId, String dataId, byte[] bytes, ExtraInfo extraInfo) {
        // The bytes are converted to text twice, once for this log line and again for the
        // forwarded message.
        AppLogger.debug(
                "serviceId=%s, userId=%s, dataId=%s, data=%s", serviceId, userId, dataId,
                MiscUtils.bytesToString(bytes)
        );
        // serviceId and extraInfo are dropped here; only userId, dataId and the text reach the
        // other process.
        IPCRemoteMessenger.getInstance().send(
                MessageConstant.RemoteMessageType.INTERNAL_LOCAL_PUSH_MESSAGE,
                new LocalMessage(userId, dataId, MiscUtils.bytesToString(bytes)), IPCRemoteMessenger.TARGET_REMOTE
        );
    }

    @Override
    public void onBind(String serviceId, int errorCode, ExtraInfo extraInfo) {
        if (errorCode == 200) {
            AppLogger.debug("serviceId=%s, errorCode=%d", serviceId, errorCode);
        } else {
            AppLogger.error("serviceId=%s, errorCode=%d", serviceId, errorCode);
        }
    }

    @Override
    public void onUnbind(String serviceId, int errorCode, ExtraInfo extraInfo) {
        if (errorCode == 200) {
            AppLogger.debug("serviceId=%s, errorCode=%d", serviceId, errorCode);
        } else {
            AppLogger.error("serviceId=%s, errorCode=%d", serviceId, errorCode);
        }
    }

    /**
     * Same 200 test as the other callbacks, made through a flag; the log line includes dataId to
     * identify the sent frame.
     */
    @Override
    public void onSendData(String serviceId, String dataId, int errorCode, ExtraInfo extraInfo) {
        boolean isSuccess = false;
        if (errorCode == 200) {
            isSuccess = true;
        }
        if (isSuccess) {
            AppLogger.debug("serviceId=%s, dataId=%s, errorCode=%d", serviceId, dataId, errorCode);
        } else {
            AppLogger.error("serviceId=%s, dataId=%s, errorCode=%d", serviceId, dataId, errorCode);
        }
    }

    /**
     * The response payload is only logged and never forwarded, unlike in onData; null bytes print
     * a placeholder, and new String uses the platform default charset.
     */
    @Override
    public void onResponse(String serviceId, String dataId, int errorCode, byte[] bytes, ExtraInfo extraInfo) {
        if (errorCode == 200) {
            AppLogger.debug("serviceId=%s, dataId=%s, errorCode=%d,bytes = %s", serviceId, dataId, errorCode, bytes == null ? "bytes is null" : new String(bytes));
        } else {
            AppLogger.error("serviceId=%s, dataId=%s, errorCode=%d,bytes = %s", serviceId, dataId, errorCode, bytes == null ? "bytes is null" : new String(bytes));
        }
    }
}
