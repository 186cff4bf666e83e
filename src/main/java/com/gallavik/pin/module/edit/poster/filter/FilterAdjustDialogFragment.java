/*
 * Shows a full-width, undimmed dialog anchored to the bottom of the screen, with a seek bar that
 * adjusts one filter's intensity. It starts from the id, name and intensity that newInstance packs
 * into its arguments. Dragging the bar sends intensity fractions to the listener as previews and
 * sets the dirty flag. The close button sends onCancel and the confirm button sends onConfirm with
 * the filter id and final fraction; both clear the flag and then dismiss. onDismiss sends onCancel
 * only if the flag is still set, then drops the listener, so the listener should be set before the
 * dialog is shown.
 */
package com.gallavik.pin.module.edit.poster.filter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltezo.android.util.ViewUtils;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;

public class FilterAdjustDialogFragment extends WeltezoBaseDialogFragment {

    private static final String ARG_FILTER_ID = "arg_filter_id";
    private static final String ARG_FILTER_NAME = "arg_filter_name";
    private static final String ARG_FILTER_INTENSITY = "arg_filter_intensity";

    private SeekBar mSeekBarIntensity;
    private ImageView mIvIntensityClose;
    private ImageView mIvIntensityConfirm;
    private TextView mTvIntensityValue;
    private TextView mTvFilterName;

    private OnFilterAdjustListener mOnFilterAdjustListener;
    private long mFilterId;
    /**
     * Set by any user drag and cleared by either button; if it is still set when the dialog is
     * dismissed some other way, onDismiss reports the unconfirmed previews as a cancel.
     */
    private boolean mDirty;

    /**
     * Intensity is a fraction of the seek bar range: 1.0 maps to the bar's maximum and 0.5 to half
     * of it.
     */
    public static FilterAdjustDialogFragment newInstance(long filterId, String filterName, float filterIntensity) {
        FilterAdjustDialogFragment fragment = new FilterAdjustDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_FILTER_ID, filterId);
        bundle.putString(ARG_FILTER_NAME, filterName);
        bundle.putFloat(ARG_FILTER_INTENSITY, filterIntensity);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_filter_adjust;
    }

    @Override
    public int getTheme() {
        return R.style.CommentDialogStyle;
    }

    public void setOnFilterAdjustListener(OnFilterAdjustListener onFilterAdjustListener) {
        mOnFilterAdjustListener = onFilterAdjustListener;
    }

    @Override
    public void onStart() {
        // Window styling runs in onStart, once the dialog window exists; the transparent
        // background and zero dim let the panel sit over the screen behind it without darkening
        // it.
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() may return null, and a dialog may have no window; either case skips the
        // styling.
        Window window = (dialog == null ? null : dialog.getWindow());
        if (window != null) {
            window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.BOTTOM;
            window.setAttributes(layoutParams);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.0f);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSeekBarIntensity = view.findViewById(R.id.sb_intensity);
        mIvIntensityClose = view.findViewById(R.id.iv_intensity_close);
        mIvIntensityConfirm = view.findViewById(R.id.iv_intensity_confirm);
        mTvIntensityValue = view.findViewById(R.id.tv_seekbar_indicator);
        mFilterId = getArgumentsSafe().getLong(ARG_FILTER_ID);

        mTvFilterName = view.findViewById(R.id.tv_filter_name);
        mTvFilterName.setText(getArgumentsSafe().getString(ARG_FILTER_NAME, ""));

        // The stored fraction is scaled to the bar's integer range and truncated: with a max of
        // 100, 0.755 becomes progress 75. A missing value defaults to 1.0, the full bar.
        mSeekBarIntensity.setProgress((int) (getArgumentsSafe().getFloat(ARG_FILTER_INTENSITY, 1.0f) * mSeekBarIntensity.getMax()));
        // This normally runs before layout, while the bar width is still 0, so the label placement
        // is deferred to the next layout pass.
        updateIndicatorTextPos();

        mSeekBarIntensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count here; the initial setProgress above ran before this
                // listener was attached, so the starting value neither marks the dialog dirty nor
                // sends a preview.
                if (fromUser) {
                    updateIndicatorTextPos();
                    mDirty = true;
                    if (mOnFilterAdjustListener != null) {
                        // Progress is turned back into a fraction, so progress 40 of max 100 sends
                        // 0.4.
                        mOnFilterAdjustListener.onUpdateIntensity((float) progress / seekBar.getMax());
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ViewUtils.setThrottledClickListener(mIvIntensityClose, v -> {
            if (mOnFilterAdjustListener != null) {
                mOnFilterAdjustListener.onCancel();
            }
            // The flag is cleared after onCancel has been sent, so the dismiss below does not
            // report a second cancel.
            mDirty = false;
            dismiss();
        });

        ViewUtils.setThrottledClickListener(mIvIntensityConfirm, v -> {
            if (mOnFilterAdjustListener != null) {
                mOnFilterAdjustListener.onConfirm(mFilterId,
                    (float) mSeekBarIntensity.getProgress() / mSeekBarIntensity.getMax());
            }
            // Clearing the flag stops onDismiss from following this confirmation with an onCancel.
            mDirty = false;
            dismiss();
        });
    }

    /**
     * Moves the value label along the bar in proportion to progress over the track width minus
     * start and end padding. For example, progress 50 of max 100 on a 600 px bar with 24 px of
     * padding on each side shifts the label by 0.5 × 552 = 276 px, and the label shows the raw
     * progress, 50. If the bar has no width yet, the method runs again after the next layout pass.
     */
    private void updateIndicatorTextPos() {
        if (mSeekBarIntensity.getWidth() > 0) {
            int seekbarTextWidth = (int) (mSeekBarIntensity.getProgress() * 1.0f / mSeekBarIntensity.getMax()
                * (mSeekBarIntensity.getWidth() - mSeekBarIntensity.getPaddingStart() - mSeekBarIntensity.getPaddingEnd()));
            mTvIntensityValue.setTranslationX(seekbarTextWidth);
            mTvIntensityValue.setText(String.valueOf(mSeekBarIntensity.getProgress()));
        } else {
            ViewUtils.addOneShotGlobalLayoutListener(mSeekBarIntensity, () -> updateIndicatorTextPos());
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // This covers dismissals that did not come from a button, so the listener learns that the
        // previewed intensity was never confirmed.
        if(mDirty) {
            if(mOnFilterAdjustListener != null) {
                mOnFilterAdjustListener.onCancel();
            }
        }
        // Releasing the listener means a dialog that has been dismissed sends no further
        // callbacks.
        mOnFilterAdjustListener = null;
    }

    /**
     * onUpdateIntensity can fire many times during one drag. onConfirm comes only from the confirm
     * button, and onCancel comes from the close button or from a dismissal after unconfirmed
     * drags. All intensities are fractions of the seek bar maximum.
     */
    public interface OnFilterAdjustListener {
        void onCancel();

        void onConfirm(long filterId, float intensity);

        void onUpdateIntensity(float intensity);
    }
}
