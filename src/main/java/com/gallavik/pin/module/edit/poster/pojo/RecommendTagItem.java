/*
 * Feed item wrapping a RecommendTag block; its id is the block's bannerId, falling back to
 * TemplateData's 0 when data is null.
 */
package com.gallavik.pin.module.edit.poster.pojo;

public class RecommendTagItem extends TemplateData<RecommendTag> {

  @Override
  public long id() {
    if (data == null) {
      return super.id();
    }
    return data.bannerId;
  }
}
