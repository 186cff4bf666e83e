package com.draratro.android.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;

/**
 * Base of the simple list dialogs: subclasses put their view into {@link #builder}; the click on a
 * row goes to the {@link ItemClickListener} with its position and label.
 */
public class BaseDialog {

    public interface ItemClickListener {
        void onClickItem(int position, String label);
    }

    protected Context context;
    protected LayoutInflater inflater;
    protected AlertDialog.Builder builder;
    protected Dialog dialog;
    protected ItemClickListener listener;

    public BaseDialog(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.builder = new AlertDialog.Builder(context);
    }

    /**
     * Returns this dialog, typed as the caller needs it, so calls can be chained.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseDialog> T setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
        return (T) this;
    }

    public void show() {
        if (dialog == null) {
            dialog = builder.create();
        }
        dialog.show();
    }
}
