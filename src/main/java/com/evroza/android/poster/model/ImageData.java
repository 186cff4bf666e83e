/*
 * Image element: an Image with a URL and optional Filter, copied field by field through copy
 * constructors, with accessors falling back to an empty string for a missing URL and -1 for a
 * missing filter.
 */
package com.evroza.android.poster.model;

import android.text.TextUtils;

public class ImageData extends ElementData {
    /** 贴图信息，包括图片地址和滤镜信息 */
    public Image image;


    public ImageData() {
    }

    public ImageData(ImageData source) {
        super(source);
        if (source != null) {
            // A non-null source whose image is null still gets an empty Image here, not null, so
            // getImgUrl then returns an empty string.
            image = new Image(source.image);
        }
    }

    public String getImgUrl() {
        return image != null && !TextUtils.isEmpty(image.url) ? image.url : "";
    }

    public long getFilterId() {
        return image != null && image.filter != null ? image.filter.id : -1L;
    }


    /** 贴图信息 */
    public static class Image {
        /** 图片地址 */
        public String url;
        /** 滤镜信息 */
        public Filter filter;


        public Image() {
        }

        public Image(Image image) {
            if (image != null) {
                this.url = image.url;
                if (image.filter != null) {
                    this.filter = new Filter(image.filter);
                }
            }
        }
    }


    /** 滤镜信息 */
    public static class Filter {
        /** id */
        public long id = -1;
        /** 名称 */
        public String name;
        /** 滤镜参数 */
        public float value = 1;
        /** 滤镜文件地址 */
        public String url;


        public Filter() {
        }

        public Filter(Filter source) {
            if (source != null) {
                this.id = source.id;
                this.name = source.name;
                this.value = source.value;
                this.url = source.url;
            }
        }

        /**
         * Clamps the absolute value to at most 1: -0.4 gives 0.4 and 2.5 gives 1.
         */
        public float intensity() {
            // 滤镜强度 [0-1]
            return Math.max(0f, Math.min(Math.abs(value), 1f));
        }
    }
}
