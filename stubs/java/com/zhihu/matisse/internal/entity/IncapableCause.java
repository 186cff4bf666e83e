// Stand-in for the Matisse gallery picker: why a picture cannot be selected, shown as a toast.
package com.zhihu.matisse.internal.entity;

import android.content.Context;
import android.widget.Toast;

public class IncapableCause {

    private final String mMessage;

    public IncapableCause(String message) {
        mMessage = message;
    }

    public static void handleCause(Context context, IncapableCause cause) {
        if (cause == null || cause.mMessage == null) {
            return;
        }
        Toast.makeText(context, cause.mMessage, Toast.LENGTH_SHORT).show();
    }
}
