package com.weltezo.android.manager.oss;

/**
 * Failure of an upload. The cause is the SDK's ClientException / ServiceException when the request
 * reached OSS (a cancelled request is a ClientException with isCanceledException()).
 */
public class OSSException extends Exception {

    public OSSException(String message) {
        super(message);
    }

    public OSSException(String message, Throwable cause) {
        super(message, cause);
    }
}
