/*
 * Sticker element; both copy constructors read their source's fields directly, so the source must
 * be non-null, and a null sticker in the source stays null in the copy.
 */
package com.evroza.android.poster.model;

public class StickerData extends ElementData {
    /** 贴纸信息 */
    public Sticker sticker;

    public StickerData() {
    }

    public StickerData(StickerData source) {
        super(source);
        if (source.sticker != null) {
            this.sticker = new Sticker(source.sticker);
        }
    }

    /** 贴纸信息 */
    public static class Sticker {
        /** 贴纸ID */
        public int id;
        /** 贴纸图片地址 */
        public String imgUrl;

        public Sticker() {
        }

        public Sticker(Sticker sticker) {
            this.id = sticker.id;
            this.imgUrl = sticker.imgUrl;
        }
    }
}
