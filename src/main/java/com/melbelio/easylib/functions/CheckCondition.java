package com.melbelio.easylib.functions;

/**
 * A condition evaluated only when it is needed.
 */
public interface CheckCondition {
    boolean isConditionMet();
}
