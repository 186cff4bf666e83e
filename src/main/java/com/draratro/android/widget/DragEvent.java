package com.draratro.android.widget;

/**
 * One step of dragging a float window: start, move or drop, at the window position (x, y).
 */
public class DragEvent {

    public enum Action {
        DRAG_START, DRAG_MOVE, DRAG_DROP
    }

    private final Action mAction;
    private final int mX;
    private final int mY;

    public DragEvent(Action action, int x, int y) {
        mAction = action;
        mX = x;
        mY = y;
    }

    public Action getAction() {
        return mAction;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }
}
