/*
 * A single exception type for two kinds of failure, told apart by errorType. API_ERROR is a server
 * reply that carries a business error code and message; HTTP_ERROR is a transport failure that
 * carries an HTTP status. The static helpers let callers inspect any Throwable and fall back to a
 * default when it is not an API error.
 */
package com.draratro.android.http;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/**
 * HTTP exception
 */
public class HttpException extends Exception {

    /**
     * A source-only annotation that marks errorType as holding one of the listed int constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
        int HTTP_ERROR = 1;
        int API_ERROR = 2;
    }

    public @ErrorType int errorType;
    public int errorCode;
    public String errorMsg;

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getErrorType() {
        return errorType;
    }

    public static HttpException buildAPIException(int errorCode, String msg) {
        HttpException exception;
        // A fixed locale keeps the number formatting in the message independent of the device
        // setting.
        exception = new HttpException(String.format(Locale.CHINA, "API Error code: %d, message: %s", errorCode, msg));
        exception.errorType = ErrorType.API_ERROR;
        exception.errorCode = errorCode;
        exception.errorMsg = msg;
        return exception;
    }

    public static HttpException buildHttpException(int httpCode, @NonNull Throwable throwable) {
        // errorMsg stays null here. Only the cause's message goes into the exception text, and the
        // cause itself is not attached.
        HttpException exception = new HttpException("Http Error message: " + throwable.getMessage());
        exception.errorType = ErrorType.HTTP_ERROR;
        exception.errorCode = httpCode;
        return exception;
    }

    public static boolean matchErrorCode(Throwable throwable, int errorCode) {
        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            return httpException.errorType == ErrorType.API_ERROR && httpException.errorCode == errorCode;
        }
        return false;
    }

    public static int getAPIErrorCode(Throwable throwable) {
        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            if (httpException.errorType == ErrorType.API_ERROR) {
                return httpException.errorCode;
            }
        }
        // -1 means the throwable is not an API error; this covers non-HttpException throwables and
        // HTTP errors alike.
        return -1;
    }

    public static String getAPIErrorMsg(Throwable throwable, String defaultMsg) {
        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            if (httpException.errorType == ErrorType.API_ERROR) {
                return httpException.errorMsg;
            }
        }
        return defaultMsg;
    }
}
