/*
 * The envelope the API server wraps around each payload: a status code, a message, an optional
 * typed data field and a request ID. Code 200 means success, and the constants name other codes
 * that callers compare against code.
 */
package com.draratro.android.http;

public class Response<T> {
    public static final int CODE_NOT_LOGIN = 401;
    public static final int CODE_PHONE_EXIST = 40002;
    public static final int CODE_PHONE_NOT_EXIST = 40007;
    public static final int CODE_OPEN_ID_NOT_EXIST = 40008;
    public static final int CODE_PHONE_ALREADY_BIND = 40010;
    public static final int CODE_VERIFY_CODE_ERROR = 40003;

    public static final int CODE_FORWARD_LOGIN = 303;

    // 踢人登录返回的 code
    public static final int CODE_LOGIN_KICK_OUT = 413;

    public static final int CODE_FORBIDDEN_BY_LAW = 414;

    public String requestId = "";
    public int code;
    public String message;
    public T data;

    public boolean isOK() {
        return code == 200;
    }

    public String fullErrorMsg() {
        StringBuilder builder = new StringBuilder();
        // For example, code 500 with a null or empty message gives "(500)". Otherwise the trimmed
        // message is returned and the code is left out.
        if (message == null || message.isEmpty()) {
            builder.append("(");
            builder.append(code);
            builder.append(")");
        } else {
            builder.append(message.trim());
        }
        return builder.toString();
    }
}
