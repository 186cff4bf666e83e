package stubserver;

import com.google.gson.JsonElement;

/**
 * A business failure: answered with HTTP 200 and the envelope {code, message, data}, the way the
 * app's Response expects (code != 200 means failure).
 */
final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    static final int NOT_LOGIN = 401;
    static final int FORWARD_LOGIN = 303;
    static final int PHONE_EXIST = 40002;
    static final int VERIFY_CODE_ERROR = 40003;
    static final int PHONE_NOT_EXIST = 40007;
    static final int OPEN_ID_NOT_EXIST = 40008;
    static final int PHONE_ALREADY_BIND = 40010;
    static final int BAD_PARAM = 400;
    static final int FORBIDDEN = 403;
    static final int NOT_FOUND = 404;

    final int code;
    final JsonElement data;

    ApiError(int code, String message) {
        this(code, message, null);
    }

    ApiError(int code, String message, JsonElement data) {
        super(message);
        this.code = code;
        this.data = data;
    }

    static ApiError notFound(String what) {
        return new ApiError(NOT_FOUND, what + "不存在");
    }
}
