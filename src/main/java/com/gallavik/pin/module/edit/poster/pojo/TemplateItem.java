/*
 * Feed item wrapping a Template; its id is the templateId, or TemplateData's 0 when data is null.
 */
package com.gallavik.pin.module.edit.poster.pojo;

public class TemplateItem extends TemplateData<Template> {

  @Override
  public long id() {
    if (data == null) {
      return super.id();
    }
    return data.templateId;
  }
}
