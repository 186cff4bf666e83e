/*
 * Feed item wrapping a template ad; its id is the ad's bannerId, or TemplateData's 0 when data is
 * null.
 */
package com.gallavik.pin.module.edit.poster.pojo;

public class TemplateAdItem extends TemplateData<TemplateAd<Template>> {

  @Override
  public long id() {
    if (data == null) {
      return super.id();
    }
    return data.bannerId;
  }
}
