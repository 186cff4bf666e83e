/*
 * FrameLayout that gives press feedback through a ClickItemUtil, which shrinks it on touch-down
 * and restores it on release.
 */
package com.gallavik.pin.widgets.clickitem;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ClickItemFrameLayout extends FrameLayout {

    /**
     * Created after the FrameLayout constructor finishes, which the helper needs because it reads
     * the view's context and installs a touch listener.
     */
    private ClickItemUtil mClickItemUtil = new ClickItemUtil(this);

    public ClickItemFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public ClickItemFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickItemFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops an unfinished press or restore animation when the layout is detached.
        mClickItemUtil.release();
    }
}
