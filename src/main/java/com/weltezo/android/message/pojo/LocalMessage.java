/*
 * Immutable holder for one frame received on the ACCS channel, with the user and data ids it
 * arrived under.
 */
package com.weltezo.android.message.pojo;

/**
 * ACCS 通道收到的一帧数据，转给 IM 服务解析
 */
public class LocalMessage {
    public final String userId;
    public final String dataId;
    /** 帧内容，ResponseMessage 的 JSON */
    public final String data;

    public LocalMessage(String userId, String dataId, String data) {
        this.userId = userId;
        this.dataId = dataId;
        this.data = data;
    }
}
