/*
 * Yields successive top-left positions for a width-by-height box moving diagonally in the unit
 * square, 0.05 per call after starting centred.
 */
package com.gallavik.pin.module.edit.poster;

import android.graphics.PointF;

/**
 * 在上下左右弹跳移动的点
 */
public class BouncingPointMover {
    private static float centerX = 0.5f;
    private static float centerY = 0.5f;

    private float step = 0.05f;

    private float x = centerX;
    private float y = centerY;

    private int frameCount;

    private int dirX = 1;
    private int dirY = 1;

    public PointF nextPosition(float width, float height) {
        PointF point = new PointF();

        // Bounds are tested against the previous position, so the box may cross an edge by one
        // step before it turns.
        if (x + width > 1 || x < 0) {
            dirX *= -1;
        }
        if (y + height > 1 || y < 0) {
            dirY *= -1;
        }

        // The first call centres the box: width 0.2 gives x = 0.5 - 0.1 = 0.4.
        if (frameCount == 0) {
            x = centerX - width / 2;
            y = centerY - height / 2;
        } else {
            x += step * dirX;
            y += step * dirY;
        }

        point.x = x;
        point.y = y;

        frameCount++;

        return point;
    }
}
