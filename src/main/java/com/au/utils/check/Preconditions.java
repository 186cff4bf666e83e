/*
 * Each check builds its exception only when the condition is false and hands it to fail. fail
 * throws it when checks are enabled and otherwise logs it as a warning with its stack trace and
 * returns, so code after a failed check goes on running.
 */
package com.au.utils.check;

import android.util.Log;

/**
 * 断言工具：只在 {@link #setEnabled(boolean)} 打开后抛异常（debug 包），
 * 关闭时只把失败打到日志里，不打断流程。
 */
public final class Preconditions {

    /**
     * Volatile so setEnabled on one thread is seen by checks on any other; false until
     * setEnabled(true).
     */
    private static volatile boolean sEnabled = false;

    private Preconditions() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void check(boolean condition) {
        if (!condition) {
            fail(new IllegalStateException("check failed"));
        }
    }

    public static void checkArgument(boolean condition) {
        if (!condition) {
            fail(new IllegalArgumentException());
        }
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            fail(new IllegalArgumentException(message));
        }
    }

    public static void checkState(boolean condition) {
        if (!condition) {
            fail(new IllegalStateException());
        }
    }

    public static void checkState(boolean condition, String message) {
        if (!condition) {
            fail(new IllegalStateException(message));
        }
    }

    public static void checkTrue(boolean condition) {
        if (!condition) {
            fail(new IllegalStateException("expected true"));
        }
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            fail(new AssertionError("assertion failed"));
        }
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            fail(new AssertionError(message));
        }
    }

    public static void assertWithMessage(boolean condition, String message) {
        assertTrue(condition, message);
    }

    private static void fail(Throwable error) {
        if (sEnabled) {
            // Every caller passes either a RuntimeException subclass or an AssertionError, so the
            // cast to Error is only reached for the latter.
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            }
            throw (Error) error;
        }
        Log.w(CheckConfig.getLogTag(), "precondition failed", error);
    }
}
