/*
 * Lists attribute resource ids for each custom view. A constructor passes the array to
 * obtainStyledAttributes and reads each value by its position in the array. The class has no
 * instances and only static constants.
 */
package com.weltezo.android.res;

import com.gallavik.pin.R;

/**
 * Attribute sets of the custom views, in the index order their constructors read them with.
 */
public final class Styleable {

    private Styleable() {
    }

    /**
     * Index 0 is angleHeight, 1 is percent, 2 is arrowRoundRadius and 3 is roundRadius. Reordering
     * the entries changes which value each index returns.
     */
    public static final int[] ArrowBgView = {
            R.attr.angleHeight, R.attr.percent, R.attr.arrowRoundRadius, R.attr.roundRadius};

    public static final int[] CountdownView = {
            R.attr.fromAlpha, R.attr.fromNumber, R.attr.fromTextSize,
            R.attr.toAlpha, R.attr.toNumber, R.attr.toTextSize};

    public static final int[] CustomSwitch = {
            R.attr.checkTextColor, R.attr.uncheckTextColor};

    /**
     * These ten entries give indices 0 to 9, from alwaysShowGender through textStyle.
     */
    public static final int[] NicknameGenderView = {
            R.attr.alwaysShowGender, R.attr.iconMarginText, R.attr.genderIconPadding,
            R.attr.genderIconSize, R.attr.showGender, R.attr.showIconBg, R.attr.textColor,
            R.attr.textMaxLength, R.attr.textSize, R.attr.textStyle};

    public static final int[] OverlayImgContainer = {
            R.attr.imgPadding, R.attr.imgSize, R.attr.maxImgCount};

    /**
     * Index 0 is maxPicCount, and the ratio attributes follow at indices 1 to 3.
     */
    public static final int[] PictureView = {
            R.attr.maxPicCount, R.attr.onePicRatio, R.attr.threePicRatio, R.attr.twoPicRatio};
}
