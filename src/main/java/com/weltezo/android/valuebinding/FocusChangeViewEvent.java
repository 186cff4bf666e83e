package com.weltezo.android.valuebinding;

import android.view.View;

import cn.uc.android.lib.valuebinding.event.BatchViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;

/**
 * Reports focus changes of a view as the event: data is the new focus state (Boolean), extra the
 * view.
 */
public class FocusChangeViewEvent implements ViewEventWrapper {

    @Override
    public void bindEvent(String event, Object view, BatchViewEventHandler handler) {
        if (!(view instanceof View)) {
            return;
        }
        ((View) view).setOnFocusChangeListener((v, hasFocus) -> handler.onViewEvent(event, hasFocus, v));
    }
}
