/*
 * Builds and shows the app's loading dialogs and a common two-button dialog. showLoading and
 * showMessageLoading are shorthands for the two loading variants. Both variants make the window
 * background transparent. When needSys is true, they show the window unfocusable, apply
 * hideSystemUi, and then make it focusable again. CommonDialogBuilder inflates one layout, lets
 * callers set text, colors and listeners in a chain, and creates an AlertDialog whose width is set
 * from the screen width each time it is shown.
 */
package com.weltezo.android.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.gallavik.pin.R;

public class DialogUtils {
    public static AlertDialog showLoading(Context context) {
        return showCancelableLoading(context, false);
    }

    /**
     * Touching outside never closes this dialog, but Back still cancels it, because cancelable is
     * left at the builder's default of true.
     */
    public static AlertDialog showCancelableLoading(Context context, boolean needSys) {
        AlertDialog dialog = new AlertDialog.Builder(context).setView(R.layout.dialog_loading).create();
        dialog.setCanceledOnTouchOutside(false);
        // The transparent background lets only the inflated layout show, not the default dialog
        // frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (needSys) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Show unfocusable so the system bars stay hidden
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                // This runs while the window is still unfocusable, before gaining focus can bring
                // the bars back.
                hideSystemUi(dialog);
                // Focus is given back only after the flags are in place, so the dialog can take
                // input again.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                dialog.show();
            }
        } else {
            dialog.show();
        }
        return dialog;
    }

    public static AlertDialog showMessageLoading(Context context, String message) {
        return showLottieLoading(context, message, false, false);
    }

    /**
     * cancelable controls both touch-outside and back cancelling. An empty message hides the text
     * view.
     */
    public static AlertDialog showLottieLoading(
            Context context, String message, boolean cancelable, boolean needSys) {
        // The view is inflated here rather than passed as a layout id, so its children can be
        // looked up before the dialog is shown.
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_lottie_loading, null);
        AlertDialog dialog =
                new AlertDialog.Builder(context).setView(contentView).create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LottieAnimationView lottieView = contentView.findViewById(R.id.progress_lottie);
        TextView mesTv = contentView.findViewById(R.id.message);
        if (!TextUtils.isEmpty(message)) {
            mesTv.setText(message);
            mesTv.setVisibility(View.VISIBLE);
        } else {
            mesTv.setVisibility(View.GONE);
        }
        // Each showing restarts the animation from frame 0. The null check covers a layout that
        // has no Lottie view.
        dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        if (lottieView != null) {
                            lottieView.setFrame(0);
                            lottieView.playAnimation();
                        }
                    }
                });
        // Dismissing stops the animation and rewinds it, so it does not keep running while hidden.
        dialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (lottieView != null) {
                            lottieView.cancelAnimation();
                            lottieView.setFrame(0);
                        }
                    }
                });
        if (needSys) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Same show sequence as showCancelableLoading, to keep the system bars hidden.
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                hideSystemUi(dialog);
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                dialog.show();
            }
        } else {
            dialog.show();
        }

        return dialog;
    }

    /**
     * A null dialog or one that is already hidden is ignored, so calling this again after
     * dismissal does nothing.
     */
    public static void dismissDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 普通弹框
     **/
    public static CommonDialogBuilder newCommonDialog(final Context context) {
        return new CommonDialogBuilder(context);
    }

    /**
     * Puts the dialog window into fullscreen and hides the status and navigation bars. It returns
     * quietly if the dialog, its window or its decor view is null.
     */
    private static void hideSystemUi(Dialog dialog) {
        if (dialog == null) {
            return;
        }

        final Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final View decorView = dialog.getWindow().getDecorView();
        if (decorView == null) {
            return;
        }

        int visibility;
        // From KitKat on, IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide
        // again; older versions use LOW_PROFILE instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        decorView.setSystemUiVisibility(visibility);
    }


    /**
     * Fluent builder for the common dialog. create() must run before either button is clicked,
     * because the click handlers dismiss the dialog field, which only create() sets. Text, color
     * and visibility setters act on the inflated views, so they work before or after create().
     * setCancelable and setOnDismissListener go to the AlertDialog.Builder and take effect only if
     * called before create().
     */
    public static class CommonDialogBuilder {
        private AlertDialog.Builder builder;
        private View contentView;
        private TextView messageView;
        private TextView titleView;
        private Button positiveButton;
        private Button negativeButton;
        private AlertDialog dialog;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener positiveListener;

        /**
         * All child views are looked up once. Both buttons go through this builder, so every click
         * first closes the dialog and then notifies the listener.
         */
        public CommonDialogBuilder(Context context) {
            builder = new AlertDialog.Builder(context);
            contentView = LayoutInflater.from(context).inflate(R.layout.dialog_common_layout, null);
            messageView = contentView.findViewById(R.id.message);
            titleView = contentView.findViewById(R.id.title);
            positiveButton = contentView.findViewById(R.id.positive);
            negativeButton = contentView.findViewById(R.id.negative);
            positiveButton.setOnClickListener(this::onPositiveClick);
            negativeButton.setOnClickListener(this::onNegativeClick);
            builder.setView(contentView);
        }

        /**
         * The listener runs after dismiss with BUTTON_POSITIVE; with no listener, the click only
         * closes the dialog.
         */
        private void onPositiveClick(View view) {
            dialog.dismiss();
            if (positiveListener != null) {
                positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        }

        /**
         * Same as the positive button but reports BUTTON_NEGATIVE.
         */
        private void onNegativeClick(View view) {
            dialog.dismiss();
            if (negativeListener != null) {
                negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        }

        public CommonDialogBuilder setMessage(String message) {
            messageView.setText(message);
            return this;
        }

        public CommonDialogBuilder setMessageRes(@StringRes int messageRes) {
            messageView.setText(messageRes);
            return this;
        }

        public CommonDialogBuilder setTitle(String title) {
            titleView.setText(title);
            return this;
        }

        /**
         * Sets the label and the listener together; a null listener makes the button only close
         * the dialog.
         */
        public CommonDialogBuilder setPositiveButton(String text,
                                                     DialogInterface.OnClickListener positiveListener) {
            positiveButton.setText(text);
            return setPositiveListener(positiveListener);
        }

        public CommonDialogBuilder setPositiveListener(
                DialogInterface.OnClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public CommonDialogBuilder setPositiveTextColor(@ColorInt int color) {
            positiveButton.setTextColor(color);
            return this;
        }

        public CommonDialogBuilder setNegativeButton(String text,
                                                     DialogInterface.OnClickListener negativeListener) {
            negativeButton.setText(text);
            return setNegativeListener(negativeListener);
        }

        public CommonDialogBuilder setNegativeListener(
                DialogInterface.OnClickListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        public CommonDialogBuilder setNegativeTextColor(@ColorInt int color) {
            negativeButton.setTextColor(color);
            return this;
        }

        public CommonDialogBuilder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public CommonDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            builder.setOnDismissListener(listener);
            return this;
        }

        /**
         * For example, View.GONE leaves only the positive button.
         */
        public CommonDialogBuilder setNegativeVisibility(int visibility) {
            negativeButton.setVisibility(visibility);
            return this;
        }

        /**
         * The dialog is built but not shown, so the caller must call show(). Calling this again
         * replaces the dialog the buttons act on.
         */
        public AlertDialog create() {
            dialog = builder.create();
            dialog.setOnShowListener(this::adjustWindowSize);
            return dialog;
        }

        /**
         * Runs each time the dialog is shown, once its window exists.
         */
        private void adjustWindowSize(DialogInterface dialog) {
            Window window = this.dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams lay = this.dialog.getWindow().getAttributes();
                // Leaves 104 dp of margin across the screen width. For example, on a
                // 1080-pixel-wide screen where 104 dp comes to 312 pixels, the dialog is 768
                // pixels wide.
                lay.width = DensityUtil.getScreenWidth() - DensityUtil.dp2px(104.0F);
                window.setAttributes(lay);
            }
        }
    }

}
