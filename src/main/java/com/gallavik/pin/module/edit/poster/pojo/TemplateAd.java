/*
 * Ad record with display texts, button text, jump URL, image and video URLs, a banner id and typed
 * extra data in extData.
 */
package com.gallavik.pin.module.edit.poster.pojo;

public class TemplateAd<T> {

  public String icon;
  public String title;
  public String description;
  public String btnText;
  public String jumpUrl;
  public String imgUrl;
  public String videoUrl;
  public T extData;
  public int bannerId;
}
