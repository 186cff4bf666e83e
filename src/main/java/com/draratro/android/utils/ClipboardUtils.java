/*
 * Copies text to the system clipboard as plain-text clip data and can confirm with a short toast;
 * copyToClipboard labels the clip with the app name and delegates to copyLabeledText.
 */
package com.draratro.android.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.annotation.Nullable;

import com.au.vm.R;
import com.weltezo.android.util.ToastUtils;

public class ClipboardUtils {
    public static void copyToClipboard(Context context, @Nullable String content, boolean showToast) {
        copyLabeledText(context, context.getResources().getString(R.string.app_name), content, showToast);
    }

    public static void copyLabeledText(Context context, @Nullable String label,
                                @Nullable String content, boolean showToast) {
        ClipboardManager clipboard = (ClipboardManager) context.
                getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, content);
        // Replaces whatever clip was primary before; the label is metadata and is not pasted.
        clipboard.setPrimaryClip(clip);
        if (showToast) {
            ToastUtils.showShort("内容已经放入粘贴板");
        }
    }
}
