/*
 * Top-level data for the recommend tab's feed: a list of columns, each an emotion tab that carries
 * its own list of template items and a list header.
 */
package com.gallavik.pin.module.edit.poster.pojo;

import com.draratro.android.http.ListData;

import java.util.List;

/**
 * 首页推荐tab下, 二级feed列表最外层
 */
public class RecommendFeedData {
    public List<Column> columnList;

    public static class Column extends EmotionTabData {
        public TemplateList templateList;
    }

    public static class TemplateList {
        public List<TemplateData> list;
        public ListData.Header header;
    }
}
