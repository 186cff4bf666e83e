/*
 * Poster template with scene, emotion, hashtag, author, resource URL and md5, JSON meta describing
 * the poster, fonts to download and int flags that the boolean helpers treat as true only when 1.
 * It is Parcelable, an IResource of type "template" and an IStatItem, with id and equality both
 * keyed by templateId. getSentenceId lazily parses meta with Gson to find the sentence id of the
 * first text or group sprite and caches it in a field that is also parceled.
 */
package com.gallavik.pin.module.edit.poster.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.au.utils.collection.CollectionUtil;
import com.google.gson.Gson;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.ElementType;
import com.evroza.android.poster.model.PosterData;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.IStatItem;
import com.gallavik.pin.module.edit.poster.element.IResource;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 模板数据
 */

public class Template implements Parcelable, IStatItem, IResource {
  public Scene scene;
  public Emotion emotion;
  public String icon;
  public String imgUrl;
  public String meta;
  public String name;
  public String resUrl;
  public String resMd5;
  public int templateId;
  public HashTag hashTag;
  public User userInfo;
  public int isFeatured;
  /**
   * Starts at 1, so a template built with the no-arg constructor counts as official until the
   * field is set.
   */
  public int isOfficial = 1; // 默认是官方模板
  public int isFoggy; // 是否是单张多句模板
  public int isEmotionText; // 是否是emotion text
  /**
   * Read through getSentenceId, which fills it from meta while it is still 0.
   */
  private int sentenceId; // 情绪文本 对应的text_sentence的id
  public List<SimpleFontInfo> fontList; // 模板出现的字体列表 用以下载
  public int hasEffect; //是否支持合成特效

  public Template() {
  }

  /**
   * Only 1 means true; 0, 2 or negative values count as false. The same rule holds for the four
   * helpers below.
   */
  public boolean isFoggy() {
    return isFoggy == 1;
  }

  public boolean isEmotionText() {
    return isEmotionText == 1;
  }

  public boolean isFeatured() {
    return isFeatured == 1;
  }

  public boolean isOfficial() {
    return isOfficial == 1;
  }

  public boolean hasEffect() {
    return hasEffect == 1;
  }

  @Override
  public String toString() {
    return "Template{"
        + "scene="
        + scene
        + ", emotion="
        + emotion
        + ", icon='"
        + icon
        + '\''
        + ", imgUrl='"
        + imgUrl
        + '\''
        + ", meta='"
        + meta
        + '\''
        + ", name='"
        + name
        + '\''
        + ", resUrl='"
        + resUrl
        + '\''
        + ", resMd5='"
        + resMd5
        + '\''
        + ", templateId="
        + templateId
        + ", hashTag="
        + hashTag
        + ", userInfo="
        + userInfo
        + ", isFeatured="
        + isFeatured
        + ", isOfficial="
        + isOfficial
        + ", isFoggy="
        + isFoggy
        + ", isEmotionText="
        + isEmotionText
        + ", sentenceId="
        + sentenceId
        + ", fontList="
        + fontList
        + ", hasEffect="
        + hasEffect
        + '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(this.scene, flags);
    dest.writeParcelable(this.emotion, flags);
    dest.writeString(this.icon);
    dest.writeString(this.imgUrl);
    dest.writeString(this.meta);
    dest.writeString(this.name);
    dest.writeString(this.resUrl);
    dest.writeString(this.resMd5);
    dest.writeInt(this.templateId);
    dest.writeParcelable(this.hashTag, flags);
    dest.writeParcelable(this.userInfo, flags);
    dest.writeInt(this.isFeatured);
    dest.writeInt(this.isOfficial);
    dest.writeInt(this.isFoggy);
    dest.writeInt(this.isEmotionText);
    dest.writeInt(this.sentenceId);
    dest.writeList(this.fontList);
    dest.writeInt(this.hasEffect);
  }

  /**
   * Reads in the same order as writeToParcel, using each nested class's loader so the right
   * CREATOR is found.
   */
  protected Template(Parcel in) {
    this.scene = in.readParcelable(Scene.class.getClassLoader());
    this.emotion = in.readParcelable(Emotion.class.getClassLoader());
    this.icon = in.readString();
    this.imgUrl = in.readString();
    this.meta = in.readString();
    this.name = in.readString();
    this.resUrl = in.readString();
    this.resMd5 = in.readString();
    this.templateId = in.readInt();
    this.hashTag = in.readParcelable(HashTag.class.getClassLoader());
    this.userInfo = in.readParcelable(User.class.getClassLoader());
    this.isFeatured = in.readInt();
    this.isOfficial = in.readInt();
    this.isFoggy = in.readInt();
    this.isEmotionText = in.readInt();
    this.sentenceId = in.readInt();
    // fontList is always a fresh list, so after unparceling it is never null, even if it was null
    // when written.
    this.fontList = new ArrayList<>();
    in.readList(this.fontList, SimpleFontInfo.class.getClassLoader());
    this.hasEffect = in.readInt();
  }

  public static final Creator<Template> CREATOR = new Creator<Template>() {
    @Override
    public Template createFromParcel(Parcel source) {
      return new Template(source);
    }

    @Override
    public Template[] newArray(int size) {
      return new Template[size];
    }
  };

  /**
   * Returns the cached id when non-zero; otherwise parses meta as PosterData and takes the
   * sentence id of the first TEXT or GROUP sprite whose id is positive. Example: sprites [STICKER
   * 5, TEXT 0, GROUP 12, TEXT 7] give 12, since STICKER is skipped, 0 is not positive and the loop
   * stops at the first match. With no match or a parse error the result is 0 and the parse runs
   * again on the next call.
   */
  public int getSentenceId() {
    if (sentenceId == 0) {
      try {
        PosterData posterData = new Gson().fromJson(meta, PosterData.class);
        if (posterData != null && !CollectionUtil.isEmpty(posterData.sprites)) {
          for (ElementData elementData : posterData.sprites) {
            final int id = getSentenceIdFromElementData(elementData);
            if (id > 0) {
              sentenceId = id;
              break;
            }
          }
        }
      } catch (Exception e) {
        // Malformed meta only logs at debug level; the method still returns 0 instead of throwing.
        AppLogger.d("------getSentenceId from meta error: " + Log.getStackTraceString(e));
      }
    }
    return sentenceId;
  }

  /**
   * Only TEXT and GROUP elements count; any other type, or a sentence id of 0 or below, yields 0,
   * which the caller treats as no match.
   */
  private int getSentenceIdFromElementData(ElementData elementData) {
    if ((elementData.type == ElementType.TEXT || elementData.type == ElementType.GROUP) && elementData.sentenceId > 0) {
      return elementData.sentenceId;
    }
    return 0;
  }

  @Override
  public String type() {
    return "template";
  }

  @Override
  public long id() {
    return templateId;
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
    return getFileName(templateId);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Template template = (Template) o;
    return templateId == template.templateId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(templateId);
  }

  /**
   * File name is the decimal template id, e.g. 1024 becomes "1024".
   */
  public static String getFileName(long id) {
    return String.valueOf(id);
  }
}
