/*
 * Maps a category ID and a sticker ID to a sticker URL string.
 */
package com.evroza.android.poster.iface;

public interface IStickerManager {
    String getStickerUrl(int categoryId,int stickerId);
}
