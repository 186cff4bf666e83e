package com.weltezo.android.util;

import android.view.View;
import android.widget.TextView;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

/**
 * Unread badges bound to a count.
 */
public class BadgeUtil {

    private static final int MAX_COUNT = 99;

    /**
     * Binding for a badge view: a count above 0 shows it, 0 or no value hides it. With showCount
     * a TextView shows the number, capped at "99+"; without, it is a plain dot.
     */
    public static ValueBinding<View, Object> createBadgeBinding(View badgeView, boolean showCount) {
        return new ValueBinding<>(badgeView, (View view, Object value) -> {
            int count = value instanceof Number ? ((Number) value).intValue() : 0;
            if (count <= 0) {
                view.setVisibility(View.GONE);
                return;
            }
            view.setVisibility(View.VISIBLE);
            if (view instanceof TextView) {
                ((TextView) view).setText(!showCount ? "" : count > MAX_COUNT ? MAX_COUNT + "+" : String.valueOf(count));
            }
        });
    }
}
