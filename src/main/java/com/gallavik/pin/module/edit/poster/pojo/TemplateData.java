/*
 * Top-level item for the template feed adapter, wrapping a template, an ad or a recommend-tag
 * block in data. Gson picks the subclass from the JSON "type" field through the factory below. The
 * base id() returns 0, which subclasses fall back to when data is null.
 */
package com.gallavik.pin.module.edit.poster.pojo;

import com.google.gson.annotations.JsonAdapter;
import com.weltezo.android.util.RuntimeTypeAdapterFactory;
import com.draratro.android.stat.IStatItem;

/**
 * Adapter中顶级数据类型 不管是广告还是 普通模板都封装成该数据对象
 */
@JsonAdapter(TemplateData.JsonAdapterFactory.class)
public class TemplateData<T> implements IStatItem {
  // TemplateItem 模板类型 2
  // TemplateAdItem 广告模板类型 3
  // RecommendTagItem 热门模板类型 4
  public int type;
  public T data;
  public boolean isSelected;
  // 顶部距离上一item的高度
  public int currentTop;

  @Override
  public long id() {
    return 0;
  }

  public static class JsonAdapterFactory extends RuntimeTypeAdapterFactory<TemplateData> {
    public JsonAdapterFactory() {
      super(TemplateData.class, "type", true);
      // Labels are strings: "2" maps to TemplateItem, "3" to TemplateAdItem and "4" to
      // RecommendTagItem.
      registerSubtype(TemplateItem.class, String.valueOf(2));
      registerSubtype(TemplateAdItem.class, String.valueOf(3));
      registerSubtype(RecommendTagItem.class, String.valueOf(4));
    }
  }
}
