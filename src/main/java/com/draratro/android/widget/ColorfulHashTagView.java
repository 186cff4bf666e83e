/*
 * Text view that shows a hash tag's name on a background filled with the tag's own color, rounded
 * to 12dp.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.draratro.android.log.AppLogger;

public class ColorfulHashTagView extends AppCompatTextView {

    public ColorfulHashTagView(Context context) {
        super(context);
    }

    public ColorfulHashTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorfulHashTagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This overloads View.setTag(Object). A call with a HashTagInfo argument lands here and sets
     * text and background, not the view tag.
     */
    public void setTag(HashTagInfo hashTagInfo) {
        if (hashTagInfo == null) {
            return;
        }
        setText(hashTagInfo.name);
        try {
            // If parseColor cannot read the color string it throws. The text stays set, the
            // rounding is skipped and the error is only logged.
            setBackgroundColor(Color.parseColor(hashTagInfo.color));
            DrawableUtils.roundCorners(this, DensityUtil.dpToPx(12.0F));
        } catch (Throwable t) {
            AppLogger.d(Log.getStackTraceString(t));
        }
    }
}
