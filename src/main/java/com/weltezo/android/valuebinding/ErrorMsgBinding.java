package com.weltezo.android.valuebinding;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

/**
 * Error hint under a form: a message shows the TextView with it, an empty one hides it (the
 * space stays, so the form does not jump).
 */
public class ErrorMsgBinding extends ValueBinding<TextView, String> {

    public ErrorMsgBinding(TextView textView) {
        super(textView, (TextView view, String msg) -> {
            if (TextUtils.isEmpty(msg)) {
                view.setText("");
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setText(msg);
                view.setVisibility(View.VISIBLE);
            }
        });
    }
}
