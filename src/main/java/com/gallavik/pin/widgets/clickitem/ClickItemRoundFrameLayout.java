/*
 * RoundFrameLayout with press feedback supplied by a ClickItemUtil, which scales the layout down
 * on touch and back up when the touch ends.
 */
package com.gallavik.pin.widgets.clickitem;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltezo.android.widget.round.RoundFrameLayout;

public class ClickItemRoundFrameLayout extends RoundFrameLayout {

    /**
     * Created after the RoundFrameLayout constructor completes, which the helper relies on to read
     * the context and set its touch listener.
     */
    private ClickItemUtil mClickItemUtil = new ClickItemUtil(this);

    public ClickItemRoundFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public ClickItemRoundFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickItemRoundFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends any press animation still running on detach.
        mClickItemUtil.release();
    }
}
