/*
 * Recommendation block with a title, a description, a list of templates and the banner id that
 * RecommendTagItem uses as its id.
 */
package com.gallavik.pin.module.edit.poster.pojo;

import java.util.List;

/**
 * 推荐tab下的recommendation问题(每个分类下的热门模板) 广告占位
 */
public class RecommendTag {

    public String title;
    public String description;


    public List<Template> templateList;

    public int bannerId;

}
