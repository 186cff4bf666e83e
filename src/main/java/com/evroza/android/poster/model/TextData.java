/*
 * Models a text element of a poster: ElementData extended with a Font that holds the text, its
 * styling and a list of EmotionTextMap entries tying spans of the text to custom emotion images.
 * Getters read through font and return fallbacks when it is null, while setters first create a
 * Font, so callers need not check it. Copy constructors chain down through Font, Shadow, Stroke
 * and each mapping, giving the copy its own instances of them. EmotionTextMap.split breaks a
 * multi-picture mapping into one-picture pieces, and the sort and duplicate-removal methods order
 * the mapping list by index and drop repeated entries. newTextData builds a centred default
 * element and hands it to a Configurer last.
 */
package com.evroza.android.poster.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TextData extends ElementData {
  public Font font = new Font();
  public ElementData.TextRule textRule;

  public TextData() {
  }

  /**
   * ElementData fields are copied by super; font and textRule get fresh copies so edits to this
   * element do not reach another, and when another or its font is null this keeps the default new
   * Font() while textRule stays null.
   */
  public TextData(TextData another) {
    super(another);
    if (another != null && another.font != null) {
      this.font = new Font(another.font);
    }
    if (another != null && another.textRule != null) {
      this.textRule = new ElementData.TextRule(another.textRule);
    }
  }

  /**
   * font is public and may be set to null from outside, so every setter calls this first and
   * writing a field never dereferences null.
   */
  private void ensureFont() {
    if (font == null) {
      font = new Font();
    }
  }

  @Deprecated
  public String text() {
    // Returns "" rather than null when font or its text is missing.
    return font != null && font.text != null ? font.text : "";
  }

  @Deprecated
  public void text(String text) {
    ensureFont();
    font.text = text;
  }

  public int fontId() {
    return font != null ? font.id : 0;
  }

  public void fontId(int id) {
    ensureFont();
    font.id = id;
  }

  public String textColor() {
    // Yields "" only when font is null; a Font whose color field is null still returns null.
    return font != null ? font.color : "";
  }

  public void textColor(String hexColor) {
    ensureFont();
    font.color = hexColor;
  }

  public int limitTextNum() {
    // Non-positive limits, including negative ones, read as 0, e.g. -5 gives 0.
    return font != null && font.limitTextNum > 0 ? font.limitTextNum : 0;
  }

  public void limitTextNum(int limitTextNum) {
    ensureFont();
    font.limitTextNum = limitTextNum;
  }

  public boolean isEditable() {
    // Only isEditable == 1 counts; 0, 2 or any other value means not editable.
    return font != null && font.isEditable == 1;
  }

  /**
   * Builds a new wrapper on each call from the current text and mapping list; null when there is
   * no font.
   */
  public EmotionEditableText emotionEditableText() {
    if (font == null) {
      return null;
    }
    return new EmotionEditableText(font.text, font.emotionTextMapping);
  }

  /**
   * The list field is assigned, not copied, so the Font and the wrapper then share one list; the
   * argument must not be null.
   */
  public void emotionEditableText(EmotionEditableText emotionEditableText) {
    ensureFont();
    font.text = emotionEditableText.getText();
    font.emotionTextMapping = emotionEditableText.mEmotionTextMapList;
  }

  /**
   * 对 EmotionTextMap 按 index 进行升序排序
   */
  public void sortEmotionTextMapping() {
    if (font == null || font.emotionTextMapping == null) {
      return;
    }
    // 排序
    Collections.sort(font.emotionTextMapping, new Comparator<EmotionTextMap>() {
      @Override
      public int compare(EmotionTextMap o1, EmotionTextMap o2) {
        // Ascending by index; Collections.sort is stable, so mappings with equal index keep their
        // relative order.
        return Integer.compare(o1.index, o2.index);
      }
    });
  }

  /**
   * Keeps the first of each group of equal mappings and removes later ones in place; equality uses
   * only id, index, picIndex and picNum, so entries differing only in url or length count as
   * duplicates, e.g. [A(id 1, index 0), B(id 1, index 0), C(id 2, index 0)] leaves [A, C].
   */
  public void removeDuplicateEmotionTextMapping() {
    if (font == null || font.emotionTextMapping == null) {
      return;
    }
    Log.d("TextData", font.text + " 有 " + font.emotionTextMapping.size() + "组映射关系");
    // 删除 EmotionTextMap 的重复项
    Map<EmotionTextMap, Integer> filteredMap = new HashMap<>();
    // Removing through the iterator lets the list shrink while it is walked without a
    // ConcurrentModificationException.
    Iterator<EmotionTextMap> iterator = font.emotionTextMapping.iterator();
    while (iterator.hasNext()) {
      EmotionTextMap emotionTextMap = iterator.next();
      // The stored value is a boxed id and never null, so a non-null get means an equal mapping
      // was already seen.
      if (filteredMap.get(emotionTextMap) != null) {
        iterator.remove();
      } else {
        filteredMap.put(emotionTextMap, emotionTextMap.id);
      }
    }
    Log.d("TextData", "清理重复数据后，" + font.text
        + " 有 "
        + font.emotionTextMapping.size()
        + "组映射关系");
  }

  /**
   * These field defaults are what a TextData built with its no-argument constructor starts with.
   */
  public static class Font {
    public int id;
    /** 字体大小 */
    public float size = 0.04f;
    public int bold;
    public int italic;
    public String color = "#ffffff";
    public String bgColor;
    /** 文本信息 */
    public String text = "双击修改";
    public List<EmotionTextMap> emotionTextMapping;
    public String textAlign = "start";
    public String direction;
    @Deprecated
    public float lineHeight = 1.2f;
    public float letterSpacing;
    public Shadow shadow;
    public Stroke stroke;
    public int limitTextNum;
    public int isEditable;

    public Font() {
    }

    /**
     * Shadow, Stroke and every mapping are copied; the mapping list is always a new non-null list,
     * empty when another has none, and a null another leaves every default in place.
     */
    public Font(Font another) {
      if (another != null) {
        this.id = another.id;
        this.size = another.size;
        this.bold = another.bold;
        this.italic = another.italic;
        this.color = another.color;
        this.bgColor = another.bgColor;
        this.text = another.text;
        this.textAlign = another.textAlign;
        this.direction = another.direction;
        this.lineHeight = another.lineHeight;
        this.letterSpacing = another.letterSpacing;
        if (another.shadow != null) {
          this.shadow = new Shadow(another.shadow);
        }
        if (another.stroke != null) {
          this.stroke = new Stroke(another.stroke);
        }
        this.limitTextNum = another.limitTextNum;
        this.isEditable = another.isEditable;
        this.emotionTextMapping = new ArrayList<>();
        if (another.emotionTextMapping != null) {
          for (EmotionTextMap emotionTextMap : another.emotionTextMapping) {
            // copy() calls the runtime class's own copy constructor, so subclass entries stay
            // subclasses.
            this.emotionTextMapping.add(emotionTextMap.copy());
          }
        }
      }
    }

    /**
     * Only 1 means set; the same convention holds for italic and isEditable.
     */
    public boolean bold() {
      return bold == 1;
    }

    public boolean italic() {
      return italic == 1;
    }

    public String textAlign() {
      // Falls back to "left" only when the field was set to null; the field's own default is
      // "start".
      return textAlign == null ? "left" : textAlign;
    }
  }

  public static class Shadow {
    public String color = "#000000";
    public float width = 0.5f;
    public float x;
    public float y;

    public Shadow() {
    }

    /**
     * A null source leaves the defaults, black with width 0.5.
     */
    public Shadow(Shadow another) {
      if (another != null) {
        this.color = another.color;
        this.width = another.width;
        this.x = another.x;
        this.y = another.y;
      }
    }
  }

  public static class Stroke {
    public String color;
    public float width;

    public Stroke() {
    }

    public Stroke(Stroke another) {
      if (another != null) {
        this.color = another.color;
        this.width = another.width;
      }
    }
  }

  /**
   * 自定义表情中文字对应的图片信息
   */
  public static class EmotionTextMap {
    public int height = 1;
    public int id; // 自定义表情的 id
    public int index; // 在文字中的序列
    public int length; // 在文字中占用的长度
    public String transformColor;
    public String url; // URL，支持多个 URL 用逗号分隔

    /** 一个 EmotionTextMap 里面有多少张图 */
    public int picNum;
    /**
     * Which picture of the mapping this piece shows; split sets it from 0 up to count - 1.
     */
    public int picIndex;

    public EmotionTextMap() {
    }

    /**
     * copy() finds this constructor by reflection, so it must stay public with this exact
     * parameter type.
     */
    public EmotionTextMap(EmotionTextMap another) {
      if (another != null) {
        this.id = another.id;
        this.index = another.index;
        this.length = another.length;
        this.height = another.height;
        this.transformColor = another.transformColor;
        this.url = another.url;
        this.picNum = another.picNum;
        this.picIndex = another.picIndex;
      }
    }

    /**
     * equals and hashCode use the same four fields, which keeps them consistent for the HashMap in
     * removeDuplicateEmotionTextMapping.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      EmotionTextMap that = (EmotionTextMap) o;
      return id == that.id
          && index == that.index
          && picIndex == that.picIndex
          && picNum == that.picNum;
    }

    @Override
    public int hashCode() {
      return Objects.hash(id, index, picIndex, picNum);
    }

    /**
     * 对一个 EmotionTextMap 通过多个数据进行分割
     * <p>
     * 1. 1 个映射关系，+ 1 张图， picNum == 1
     * <p>
     * 2. 1 个映射关系，+ N 张（宫格图），picNum == N
     * <p>
     * 3. 1 个映射关系，M 张单独图，例如 url = "a.png, b.png"，picNum = 0
     * <p>
     * 总结，需要切分： picNum == 0 || picNum > 1;
     */
    public List<EmotionTextMap> split() {
      // With picNum 0 the count comes from the url list, else from picNum; e.g. picNum 0 and url
      // "a.png,b.png" give 2 pieces with picIndex 0 and 1, picNum 1 and index base and base + 1,
      // while a count of 0 or below gives an empty list.
      int count = picNum == 0 ? getPicCount() : picNum;
      List<EmotionTextMap> resultMapList = new ArrayList<>();
      if (count == 1) {
        EmotionTextMap item = copy();
        // A single url with picNum 0 is set to picNum 1; a picNum already 1 is kept.
        if (picNum == 0) {
          item.picNum = 1;
        }
        item.picIndex = 0;
        resultMapList.add(item);
      } else if (count > 1) {
        for (int i = 0; i < count; i++) {
          EmotionTextMap item = copy();
          item.picIndex = i;
          item.picNum = 1;
          // Piece i sits i positions after the original index and keeps the original length.
          item.index += i;
          resultMapList.add(item);
        }
      }
      return resultMapList;
    }

    public EmotionTextMap copy() {
      try {
        // Looks up a public constructor taking exactly the runtime class; any failure is printed
        // and null is returned.
        return this.getClass().getConstructor(this.getClass()).newInstance(this);
      } catch (Throwable e) {
        e.printStackTrace();
      }
      return null;
    }

    public int end() {
      return this.index + this.length;
    }

    /**
     * Half-open span: index 3 with length 2 covers carets 3 and 4 but not 5.
     */
    public boolean contains(int caretIndex) {
      return caretIndex >= this.index && caretIndex < this.end();
    }

    /**
     * The whole span must lie within start..end inclusive; index 3 with length 2 (end 5) is part
     * of 0..5 but not of 0..4.
     */
    public boolean isPartOf(int start, int end) {
      return this.index >= start && this.end() <= end;
    }

    /**
     * Built with this class's own constructor, so the result is a plain EmotionTextMap even for a
     * subclass.
     */
    public EmotionTextMap copyAndResetIndex(int index) {
      EmotionTextMap textMap = new EmotionTextMap(this);
      textMap.index = index;
      return textMap;
    }

    public int getPicCount() {
      // Counts comma-separated parts: "a.png, b.png" gives 2, null or "" gives 0, and String.split
      // drops trailing empty parts, so "a.png," gives 1.
      return TextUtils.isEmpty(url) ? 0 : url.split(",").length;
    }

    @Override
    public String toString() {
      return "EmotionTextMap{"
          + "id="
          + id
          + ", index="
          + index
          + ", length="
          + length
          + ", picIndex="
          + picIndex
          + ", picNum="
          + picNum
          + '}';
    }
  }

  /**
   * 创建默认的文字元素
   */
  public static TextData newTextData(Configurer configurer) {
    // Placed at the centre (0.5, 0.5) with width and height -1; the id comes from the current time
    // in milliseconds.
    TextData data = new TextData();
    data.type = ElementType.TEXT;
    data.x = 0.5f;
    data.y = 0.5f;
    data.id = System.currentTimeMillis();
    data.width = -1;
    data.height = -1;
    // A fresh Font replaces the constructor's one; size 0.1 and isEditable 1 differ from Font's
    // own defaults.
    Font font = new Font();
    font.limitTextNum = 0;
    font.id = 0;
    font.size = 0.1f;
    font.isEditable = 1;
    font.color = "#ffffff";
    font.letterSpacing = 0f;
    font.bold = 0;
    data.font = font;
    // 配置
    configurer.onConfigureTextData(data);
    // Returned after the configurer has run, so its changes override every default above;
    // configurer must not be null since it is called unchecked.
    return data;
  }

  /**
   * 允许外部自己 配置一些东西
   */
  public interface Configurer {
    /**
     * Called once by newTextData with the fully defaulted element.
     */
    void onConfigureTextData(TextData data);
  }
}
