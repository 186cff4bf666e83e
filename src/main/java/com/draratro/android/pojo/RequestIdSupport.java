package com.draratro.android.pojo;

/**
 * Data that keeps the requestId of the response it came with.
 */
public interface RequestIdSupport {
    void setRequestId(String requestId);

    String getRequestId();
}
