/*
 * Describes a downloadable font as an IResource, with its id taken from fontId and its checksum
 * read from the JSON key rawResMd5. getFileName maps a font id back to a file name by searching
 * the fonts that ResourceManager lists under the "font" type.
 */
package com.gallavik.pin.module.text.pojo;

import com.google.gson.annotations.SerializedName;
import com.gallavik.pin.module.edit.poster.element.IResource;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;

public class TextFont implements IResource {

    public String fontName;
    public String fileName;
    public int fontId;
    public String icon;
    public String resUrl;
    @SerializedName("rawResMd5")
    public String md5;
    public long size;

    @Override
    public String toString() {
        return "TextFont{" +
                "fontName='" + fontName + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fontId=" + fontId +
                ", icon='" + icon + '\'' +
                ", resUrl='" + resUrl + '\'' +
                ", md5='" + md5 + '\'' +
                ", size='" + size + '\'' +
                '}';
    }

    @Override
    public long id() {
        return fontId;
    }

    @Override
    public String type() {
        return "font";
    }

    @Override
    public String downloadUrl() {
        return resUrl;
    }

    @Override
    public String md5() {
        return md5;
    }

    @Override
    public String fileName() {
        return fileName;
    }

    public long size() {
        return size;
    }

    public static String getFileName(long id) {
        // A linear search in which the first font with a matching id wins. If no listed font has
        // that id, the method returns null.
        for (TextFont font: ResourceManager.<TextFont>listResources("font")) {
            if (font.fontId == id) {
                return font.fileName();
            }
        }
        return null;
    }

}
