package com.draratro.android.module.home.view;

/**
 * Posted when the last visible position of the recommend list changes.
 */
public class RecommendScrollEvent {

    public int lastPosition;

    public RecommendScrollEvent(int lastPosition) {
        this.lastPosition = lastPosition;
    }
}
