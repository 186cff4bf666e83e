/*
 * Receives a Throwable to report; implementations decide where it goes.
 */
package com.evroza.android.poster.iface;

public interface IExceptionReporter {
    void reportNormalException(Throwable ex);
}
