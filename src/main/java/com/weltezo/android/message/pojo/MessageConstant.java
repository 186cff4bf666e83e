/*
 * Groups the int and string constants shared by the messaging code: message send states, chat
 * message kinds, sync modes, chat session kinds, IPC event keys and server error codes. The IntDef
 * and StringDef annotations only let lint check values passed where these types are used; at
 * runtime each member is a plain compile-time constant. IPCMessageService compares
 * ChatMessageSync.syncType with SyncType, uses RemoteMessageType strings as messenger event keys,
 * and tests send failures against the ErrorCode range bounds.
 */
package com.weltezo.android.message.pojo;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import com.draratro.android.utils.ContentFormatUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageConstant {
    // 互动消息会话ID常量
    public static final long CHAT_WORKGROUP_ID = ContentFormatUtils.idPrimary;
    public static final int SEND_MESSAGE_TIMEOUT = 10 * 1000;

    @IntDef({
            MessageState.SYNCHRONIZED,
            MessageState.PENDING,
            MessageState.FAILED,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageState {
        // The values run PENDING 1, SYNCHRONIZED 2, FAILED 3; the IntDef list above is in a
        // different order, which IntDef ignores.
        int PENDING = 1;
        int SYNCHRONIZED = 2;
        int FAILED = 3;
    }

    // 聊天消息类型
    @IntDef({
            MessageType.TEXT,
            MessageType.VOICE,
            MessageType.IMAGE,
            MessageType.NORMAL_CHAT_MESSAGE_MAX,
            MessageType.SYSTEM_MESSAGE,
            MessageType.UNKNOWN,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageType {
        int TEXT = 1;
        int VOICE = 4;
        int IMAGE = 5;
        // NORMAL_CHAT_MESSAGE_MAX shares IMAGE's value 5, so a bound of 5 covers TEXT 1, VOICE 4
        // and IMAGE 5, while SYSTEM_MESSAGE 100 and UNKNOWN 9999 fall outside it; the values 2 and
        // 3 have no name here.
        int NORMAL_CHAT_MESSAGE_MAX = 5;
        int SYSTEM_MESSAGE = 100;
        int UNKNOWN = 9999;
    }

    @IntDef({
            SyncType.FULL,
            SyncType.INCREMENTAL,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface SyncType {
        // IPCMessageService routes a sync response to syncFull for 1 and to syncIncremental for 2,
        // and only logs any other value.
        int FULL = 1;
        int INCREMENTAL = 2;
    }

    // 聊天session type
    @IntDef({
            ChatType.SINGLE,
            ChatType.GROUP
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChatType {
        int SINGLE = 1;
        int GROUP = 2;
    }

    /**
     * REMOTE_ keys name events for the main process, and INTERNAL_ keys name requests passed
     * between the processes. dispatchResponse forwards each response under its raw server cmd, so
     * REMOTE_SEND_MSG_RESP equals "sendMsgResp", the key the main process receives for send
     * responses.
     */
    @StringDef({
            RemoteMessageType.REMOTE_NEW_MESSAGES,
            RemoteMessageType.REMOTE_SEND_MSG_RESP,
            RemoteMessageType.REMOTE_UPDATE_CHAT_SESSION,
            RemoteMessageType.REMOTE_CHAT_SESSION_LIST,
            RemoteMessageType.REMOTE_NEW_CHAT_SESSION,
            RemoteMessageType.REMOTE_CHAT_MESSAGE_LIST,
            RemoteMessageType.REMOTE_UPDATE_CHAT_SESSION_AS_EXPIRED,
            RemoteMessageType.REMOTE_VOICE_OR_IMAGE_MESSAGE_FILE_UPLOADED,
            RemoteMessageType.REMOTE_CHAT_SESSION_DELETED,
            RemoteMessageType.REMOTE_CHAT_SESSION_UNREAD_COUNT,
            RemoteMessageType.REMOTE_SEND_MSG_DONE,
            RemoteMessageType.INTERNAL_REMOTE_REQUEST_QUERY_SESSION,
            RemoteMessageType.INTERNAL_REMOTE_REQUEST_SYNC_MSG,
            RemoteMessageType.INTERNAL_REMOTE_REQUEST_RESEND_MSG,
            RemoteMessageType.INTERNAL_LOCAL_PUSH_MESSAGE,
            RemoteMessageType.INTERNAL_REMOTE_REQUEST_LOGOUT,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface RemoteMessageType {
        /**
         * 远端有新消息
         */
        String REMOTE_NEW_MESSAGES = "new_msgs";
        /**
         * 会话新消息响应
         */
        String REMOTE_CHAT_MESSAGE_LIST = "msg_list";
        /**
         * 发消息响应
         */
        String REMOTE_SEND_MSG_RESP = "sendMsgResp";
        /**
         * 会话更新信息
         */
        String REMOTE_UPDATE_CHAT_SESSION = "update_sess";
        /**
         * 会话已过期
         */
        String REMOTE_UPDATE_CHAT_SESSION_AS_EXPIRED = "sess_expired";
        /**
         * 会话信息列表
         */
        String REMOTE_CHAT_SESSION_LIST = "sess_list";
        /**
         * 会话更新
         */
        String REMOTE_NEW_CHAT_SESSION = "new_sess";
        /**
         * 语音或者图片消息上传完成
         */
        String REMOTE_VOICE_OR_IMAGE_MESSAGE_FILE_UPLOADED = "voice_msg_file_uploaded";
        /**
         * 删除会话响应
         */
        String REMOTE_CHAT_SESSION_DELETED = "sess_deleted";

        /**
         * 未读消息数量
         */
        String REMOTE_CHAT_SESSION_UNREAD_COUNT = "msg_unread_count";

        /**
         * 发消息任务完成
         */
        String REMOTE_SEND_MSG_DONE = "send_msg_done";


        /**
         * 内部接口。请求查询会话详情
         */
        String INTERNAL_REMOTE_REQUEST_QUERY_SESSION = "remote_req_query_sess";
        /**
         * 请求同步消息
         */
        String INTERNAL_REMOTE_REQUEST_SYNC_MSG = "remote_req_sync_msg";
        /**
         * 内部接口。请求重发特定消息
         */
        String INTERNAL_REMOTE_REQUEST_RESEND_MSG = "remote_req_resend_msg";
        /**
         * 本地推送消息
         */
        String INTERNAL_LOCAL_PUSH_MESSAGE = "local_push_msg";
        /**
         * 请求登出
         */
        String INTERNAL_REMOTE_REQUEST_LOGOUT = "remote_req_logout";
    }

    @IntDef({
            ErrorCode.TIMEOUT,
            ErrorCode.SENSITIVE_CONTENT,
            ErrorCode.USER_BLACKLISTED,
            ErrorCode.USER_REPORTED,
            ErrorCode.SESSION_EXPIRED,
            ErrorCode.SESSION_NON_EXIST,
            ErrorCode.USER_DELETED,
            ErrorCode.SUCCEEDED,
            ErrorCode.HIT_RATE_LIMIT,
            ErrorCode.SEND_MESSAGE_TIMED_OUT,
    })
    public @interface ErrorCode {
        // These large negative values, -1000000 and -1000002, cannot collide with server codes
        // such as 200 or the 40xxx range.
        int TIMEOUT = -100_0000;
        int SEND_MESSAGE_TIMED_OUT = -100_0002;
        int SUCCEEDED = 200;
        // 40501 lies outside SEND_MSG_ERROR_START..SEND_MSG_ERROR_END, so handleSendFailure marks
        // a rate-limited send as failed without the server's reason text.
        int HIT_RATE_LIMIT = 40501;

        // Inclusive bounds for the six rejection codes 40401 to 40406. They repeat the values of
        // USER_BLACKLISTED and SENSITIVE_CONTENT, so a new rejection code also needs END moved.
        // For example, 40403 passes the range check, and the message is marked failed with
        // header.msg.
        int SEND_MSG_ERROR_START = 40401;
        int USER_BLACKLISTED = 40401;
        int USER_REPORTED = 40402;
        int SESSION_EXPIRED = 40403;
        int SESSION_NON_EXIST = 40404;
        int USER_DELETED = 40405;
        int SENSITIVE_CONTENT = 40406;
        int SEND_MSG_ERROR_END = 40406;
    }


}
