package com.weltezo.android.manager.oss;

/**
 * Failures of the manager itself (no STS token, no client), not of one file.
 */
public interface OSSStateListener {

    void onFailure(OSSException e);
}
