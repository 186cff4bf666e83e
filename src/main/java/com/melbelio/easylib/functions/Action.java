package com.melbelio.easylib.functions;

/**
 * A deferred piece of work without arguments.
 */
public interface Action {
    void run();
}
