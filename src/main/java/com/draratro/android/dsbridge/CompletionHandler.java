package com.draratro.android.dsbridge;

/**
 * Answer of an asynchronous JS call. complete ends the call; intermediateResult hands the page a
 * value and keeps the callback alive for more.
 */
public interface CompletionHandler<T> {
    void complete(T retValue);

    void intermediateResult(T value);
}
