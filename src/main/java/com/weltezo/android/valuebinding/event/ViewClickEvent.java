package com.weltezo.android.valuebinding.event;

import android.view.View;

import com.weltezo.android.util.ViewUtils;

import cn.uc.android.lib.valuebinding.event.BatchViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;

/**
 * Reports clicks on a view as the event (data null, extra the view). Quick repeated taps count
 * once, so a submit is not sent twice.
 */
public class ViewClickEvent implements ViewEventWrapper {

    @Override
    public void bindEvent(String event, Object view, BatchViewEventHandler handler) {
        if (!(view instanceof View)) {
            return;
        }
        ViewUtils.setThrottledClickListener((View) view, v -> handler.onViewEvent(event, null, v));
    }
}
