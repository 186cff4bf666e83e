/*
 * Gesture callbacks for a poster element: start, progress and end of one-finger drags by dx and
 * dy, of two-finger scale and rotate around a focus point, and of one-finger scale and rotate,
 * plus taps, long click and delete.
 */
package com.evroza.android.poster;

public interface ElementActionListener {

    void onSingleFingerMoveStart();

    void onSingleFingerMoveProcess(float dx, float dy);

    void onSingleFingerMoveEnd();

    void onDoubleFingerMoveScaleRotateStart();

    void onDoubleFingerMoveScaleAndRotateProcess(float scale, float rotation, float focusX,
                                                 float focusY);

    void onDoubleFingerMoveScaleRotateEnd();

    void onSingleFingerScaleRotateStart();

    void onSingleFingerScaleRotateProcess(float scale, float rotation);

    void onSingleFingerScaleRotateEnd();

    void onClick();

    void onDoubleTap();

    void onLongClick();

    void onDelete();
}
