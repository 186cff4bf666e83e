/*
 * Recommended text-style resource: a text template with download URL, md5, meta and optional
 * replacement resource fields, plus display state such as a loading flag and a local path. As an
 * IResource it reports textTemplateId, resUrl, resMd5, a file name built from the id and the type
 * "text_style". Equality and hashing rest on textTemplateId alone.
 */
package com.gallavik.pin.module.edit.poster.pojo;

import com.draratro.android.stat.IStatItem;
import com.gallavik.pin.module.edit.poster.element.IResource;

import java.util.Objects;

public class RecommendTextSaying implements IStatItem, IResource {

    public int textTemplateId;
    public int sentenceId;
    public String resMd5;
    public String resUrl;
    public String meta;
    public int isEmotionText;
    public String icon;
    public String bgColor = "";
    public String content;
    public String resPath;
    public boolean showLoading;
    public String replaceResUrl;
    public String replaceMeta;
    public String replaceResMd5;

    /**
     * Two sayings are equal when they share a textTemplateId, even if content, URLs or paths
     * differ, so a set or map keeps one entry per text template; hashCode hashes the same single
     * field to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RecommendTextSaying that = (RecommendTextSaying) o;
        return textTemplateId == that.textTemplateId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(textTemplateId);
    }

    @Override
    public long id() {
        return textTemplateId;
    }

    @Override
    public String downloadUrl() {
        return resUrl;
    }

    @Override
    public String md5() {
        return resMd5;
    }

    @Override
    public String fileName() {
        return getFileName(textTemplateId);
    }

    /**
     * The file name is the decimal id, e.g. 305 gives "305"; fileName() passes textTemplateId
     * here.
     */
    public static String getFileName(long id) {
        return String.valueOf(id);
    }

    @Override
    public String type() {
        return "text_style";
    }
}
