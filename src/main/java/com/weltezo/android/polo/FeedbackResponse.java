/*
 * Result of a feedback submit. isSuccessful just delegates to the inherited isOK check.
 */
package com.weltezo.android.polo;

import com.draratro.android.http.Response;

/**
 * Answer to a feedback submit.
 */
public class FeedbackResponse extends Response<Object> {

    public boolean isSuccessful() {
        return isOK();
    }

    @Override
    public String toString() {
        return "FeedbackResponse{code=" + code + ", message='" + message + "', requestId='" + requestId + "'}";
    }
}
