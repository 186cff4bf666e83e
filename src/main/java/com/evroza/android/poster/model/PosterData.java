/*
 * Describes a poster: background colour and image, canvas width and height, a list of element
 * data, and version and platform fields. add creates the sprite list lazily and skips elements
 * equal to one already listed. copy deep-copies sprites through each element's copy() and copies
 * background and canvas, while copyFrame keeps only the canvas. The background colour is stored as
 * a #RRGGBB string and parsed back to an int on read.
 */
package com.evroza.android.poster.model;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 海报信息描述类
 */
public class PosterData {
    /** 当前描述信息版本号 */
    private static final int POSTER_DATA_VERSION = 1;
    /** 描述信息产生于安卓平台 */
    public static final int SOURCE_ANDROID = 1;

    /** 背景信息 */
    public Bg bg;
    /** 画布尺寸信息 */
    public StateRate stateRate = new StateRate();
    /** 海报元素列表 */
    public List<ElementData> sprites;
    /** 版本号 */
    public int version = POSTER_DATA_VERSION;
    /** 平台标识 */
    public int source = SOURCE_ANDROID;


    public PosterData() {
    }

    /**
     * Copies only background and canvas, not sprites, version or source; the source must be
     * non-null since its fields are read directly, and a null source.bg still yields an empty Bg.
     */
    public PosterData(PosterData source) {
        // 画布背景
        this.bg = new Bg(source.bg);
        // 画布区域
        this.stateRate = new StateRate(source.stateRate);
    }

    public void add(ElementData elementData) {
        if (elementData != null) {
            if (sprites == null) {
                sprites = new ArrayList<>();
            }
            // Compared with equals, so an equal element already present is not added again.
            if (!sprites.contains(elementData)) {
                sprites.add(elementData);
            }
        }
    }

    public void remove(ElementData elementData) {
        if (elementData != null && sprites != null) {
            sprites.remove(elementData);
        }
    }

    public void replace(ElementData oldData, ElementData newData) {
        if (oldData != null && newData != null && sprites != null) {
            // Only the first equal element is replaced, in place; nothing changes if none is
            // found.
            int indexOf = sprites.indexOf(oldData);
            if (indexOf >= 0 && indexOf < sprites.size()) {
                sprites.set(indexOf, newData);
            }
        }
    }

    /**
     * version and source are not copied; the new object keeps their defaults.
     */
    public PosterData copy() {
        // 创建一个拷贝的对象
        PosterData poster = new PosterData();

        // 拷贝图层数据
        poster.sprites = new ArrayList<>();
        // The copy always gets a non-null sprite list, empty when this one has none.
        if (sprites != null) {
            for (ElementData data : sprites) {
                poster.sprites.add(data.copy());
            }
        }

        // 画布背景
        if (bg != null) {
            poster.bg = new Bg(bg);
        }

        // 画布区域
        if (stateRate != null) {
            poster.stateRate = new StateRate(stateRate);
        }

        // 返回新的对象
        return poster;
    }

    /**
     * 复制一份只含画布尺寸的 PosterData，不含图层与背景
     */
    public PosterData copyFrame() {
        // 创建一个拷贝的对象
        PosterData poster = new PosterData();

        // 空的图层列表
        poster.sprites = new ArrayList<>();

        // 画布区域
        if (stateRate != null) {
            poster.stateRate = new StateRate(stateRate);
        }

        // 返回新的对象
        return poster;
    }

    /**
     * @return 背景色，未设置或解析失败时为透明
     */
    public int getBgColor() {
        if (bg != null && !TextUtils.isEmpty(bg.color)) {
            try {
                // Any parse failure, such as a malformed string, gives transparent instead of an
                // exception.
                return Color.parseColor(bg.color);
            } catch (Throwable t) {
                t.printStackTrace();
                return Color.TRANSPARENT;
            }
        }
        return Color.TRANSPARENT;
    }

    /**
     * Alpha is dropped: 0x80FF0000 is stored as #FF0000, which getBgColor reads back as opaque
     * red.
     */
    public void setBgColor(int bgColor) {
        if (bg == null) {
            bg = new Bg();
        }
        // 去掉透明度，只保留 RGB，格式为 #RRGGBB
        bg.color = String.format("#%06X", 0xFFFFFF & bgColor);
    }

    public void setBgImg(String bgImg) {
        if (bg == null) {
            bg = new Bg();
        }
        bg.imgUrl = bgImg;
    }

    public String getBgImgUrl() {
        // An empty string comes back only when bg is null; a bg without an image gives null.
        return bg != null ? bg.imgUrl : "";
    }

    public boolean versionSupport() {
        // Data with a version below the current one is reported unsupported.
        return version >= POSTER_DATA_VERSION;
    }

    public float getWHRatio() {
        // Returns a fixed 1; the ratio from canvas width and height is computed by
        // StateRate.whRatio.
        return 1;
    }


    @Override
    public String toString() {
        return "PosterData{" +
                "bg=" + bg +
                ", stateRate=" + stateRate +
                ", sprites=" + sprites +
                '}';
    }


    /** 背景信息 */
    public static class Bg {
        /** 背景色，16进制 */
        public String color;
        /** 背景图地址 */
        public String imgUrl;

        public Bg() {
        }

        public Bg(Bg source) {
            if (source != null) {
                this.color = source.color;
                this.imgUrl = source.imgUrl;
            }
        }

        @Override
        public String toString() {
            return "Bg{" +
                    "color='" + color + '\'' +
                    ", imgUrl='" + imgUrl + '\'' +
                    '}';
        }
    }


    public static class StateRate {
        /** 画布宽 */
        public int width = 1;
        /** 画布高 */
        public int height = 1;


        public StateRate() {
        }

        public StateRate(StateRate source) {
            if (source != null) {
              this.width = source.width;
              this.height = source.height;
            }
        }

        public float whRatio() {
            // Non-positive width or height gives 1; otherwise width over height, so 1080 by 1920
            // gives 0.5625.
            if (height > 0 && width > 0) {
                return (float) width / height;
            }
            return 1;
        }

        @Override
        public String toString() {
            return "StateRate{" +
                    "width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

}
