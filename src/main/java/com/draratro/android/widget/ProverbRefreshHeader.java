/*
 * Header that inflates a layout holding a text view and an animation view and moves along with the
 * content while it is pulled. When a drag begins, the text view is given one entry from the
 * configured saying list. The animation plays when the refresh opens, is cancelled when it starts
 * finishing, and is rewound to its start once the header settles at offset zero without a finger
 * on it. Each reaction in onStateChanged fires only on the step where a state flag turns from
 * false to true, so staying in a phase repeats nothing.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.weltezo.android.util.MiscUtils;
import com.weltezo.android.widget.lottie.QrLottieAnimationView;
import com.draratro.android.app.AppContext;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.gallavik.pin.R;

import java.util.List;

public class ProverbRefreshHeader extends LinearLayout implements RefreshHeader {

    private TextView mTvProverb;
    private QrLottieAnimationView mLottieRhino;

    public ProverbRefreshHeader(Context context) {
        this(context, null);
    }

    public ProverbRefreshHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProverbRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Fields are filled once here from the inflated layout and never reassigned.
        inflate(context, R.layout.layout_proverb_refresh_header, this);
        mTvProverb = findViewById(R.id.tv_proverb);
        mLottieRhino = findViewById(R.id.lottie_rhino);
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Translate moves the header down together with the content instead of keeping it fixed.
        return SpinnerStyle.Translate;
    }

    @Override
    public void setPrimaryColors(int... colors) {
    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        // Only a return to offset zero that is not driven by the finger rewinds the animation, so
        // dragging back up by hand keeps the current frame.
        if (!isDragging) {
            if (offset == 0) {
                if (mLottieRhino != null) {
                    mLottieRhino.setProgress(0);
                }
            }
        }
    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        // True once per gesture, on entering a dragging state, so the text changes with each new
        // pull but not during one; an empty list keeps the previous text.
        if (!oldState.isDragging && newState.isDragging) {
            List<String> famousSayingList = AppContext.getInitConfig().famousSayingList;
            if (!famousSayingList.isEmpty()) {
                // The index comes from MiscUtils.nextInt given the list size, and is used directly
                // to read the list.
                int index = MiscUtils.nextInt(famousSayingList.size());
                String proverb = famousSayingList.get(index);
                mTvProverb.setText(proverb);
            }
        }
        if (!oldState.isOpening && newState.isOpening) {
            // Plays when the layout starts opening for the refresh.
            mLottieRhino.playAnimation();
        }
        if(!oldState.isFinishing && newState.isFinishing) {
            // Stops when the layout starts closing; the frame is reset later by onMoving at offset
            // zero.
            mLottieRhino.cancelAnimation();
        }
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        return 100;//延迟100毫秒之后再弹回
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public boolean autoOpen(int duration, float dragRate, boolean animationOnly) {
        // No open animation of its own: auto open is left to the layout.
        return false;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {
    }

}
