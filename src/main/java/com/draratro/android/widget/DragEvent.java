package com.draratro.android.widget;

/**
 * One step of dragging a float window: start, move or drop.
 */
public class DragEvent {

    public enum Action {
        DRAG_START, DRAG_MOVE, DRAG_DROP
    }

    private final Action mAction;

    public DragEvent(Action action) {
        mAction = action;
    }

    public Action getAction() {
        return mAction;
    }
}
