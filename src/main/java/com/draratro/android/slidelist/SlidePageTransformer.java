package com.draratro.android.slidelist;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * The current page slides away on top (the pager draws in reverse order) and uncovers the next
 * one, which waits in place underneath and grows to full size as it is uncovered.
 */
public class SlidePageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.9f;

    @Override
    public void transformPage(@NonNull View page, float position) {
        if (position <= -1f || position >= 1f || position <= 0f) {
            // off screen, or the page moving away on top: as laid out
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
            page.setAlpha(1f);
        } else {
            // the page underneath: held in place, a little smaller and dimmer until uncovered
            page.setTranslationX(-page.getWidth() * position);
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setAlpha(1f - 0.5f * position);
        }
    }
}
