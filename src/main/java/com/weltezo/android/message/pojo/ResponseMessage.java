/*
 * One long-connection frame parsed from JSON: the header names the command, result code and
 * request id, the body carries the command's content.
 */
package com.weltezo.android.message.pojo;

import com.google.gson.JsonObject;
import com.draratro.android.utils.GsonListStore;

/**
 * IM 长连接的一帧：header 说明命令与结果，body 为内容
 */
public class ResponseMessage {
    public Header header;
    public JsonObject body;

    public <T> T getBodyAs(Class<T> cls) {
        // The caller picks the target class, so each command maps the same raw body to its own
        // type.
        return GsonListStore.gson.fromJson(body, cls);
    }

    public static class Header {
        /** 命令，响应以 Resp 结尾，如 sendMsgResp */
        public String cmd;
        public int code;
        /** 请求 id，响应带回请求时的 id */
        public String id;
        public String msg;

        @Override
        public String toString() {
            return "Header{cmd='" + cmd + "', code=" + code + ", id='" + id + "', msg='" + msg + "'}";
        }
    }
}
