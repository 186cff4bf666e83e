package com.weltezo.android.dialog;

import android.content.Context;

import com.draratro.android.popup.BaseDialog;
import com.draratro.android.popup.ReportDialog;

/**
 * Shared dialogs of the content pages.
 */
public class DialogHelper {

    /**
     * Report dialog: the user picks a reason from the list; the listener gets its position and
     * text after the dialog has closed.
     */
    public static void show(Context context, BaseDialog.ItemClickListener listener) {
        ReportDialog dialog = new ReportDialog(context);
        dialog.setOnItemClickListener(listener);
        dialog.show();
    }
}
