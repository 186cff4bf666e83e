/*
 * Holds the position, size, transform and style fields of one poster element, and the Gson adapter
 * factory picks a subclass for it from the JSON type field. The copy constructor and copy()
 * duplicate an element, with copy() finding the matching subclass constructor through reflection.
 * format() snaps values that lie close to 0 or 1 onto those exact values. sortByZOrder orders a
 * list, and the children of every nested group, by zIndex.
 */
package com.evroza.android.poster.model;

import com.google.gson.annotations.JsonAdapter;
import com.weltezo.android.util.RuntimeTypeAdapterFactory;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

/**
 * 元素数据类
 */
@JsonAdapter(ElementData.JsonAdapterFactory.class)
public class ElementData {
    /** 大小容差 */
    private static final float SIZE_TOL = 0.003f;

    /** 元素ID */
    public long id;
    /** 是否锁定 */
    public int isLocked = 0; // 是否锁定
    /** 元素类型 */
    @ElementType
    public int type;
    /** X坐标 */
    public float x;
    /** Y坐标 */
    public float y;
    /** 元素宽 */
    public float width;
    /** 元素高 */
    public float height;
    /** paddingStart */
    public float paddingStart;
    /** paddingEnd */
    public float paddingEnd;
    /** paddingTop */
    public float paddingTop;
    /** paddingBottom */
    public float paddingBottom;
    /** 旋转角度 */
    public float rotate;
    /** 缩放比例 */
    public float scale = 1f;
    /** X轴镜像 */
    public int mirrorX;
    /** Y轴镜像 */
    public int mirrorY;
    /** z序 */
    public int zIndex;
    /** 透明度 */
    public float opacity = 1.0f;
    /** 句子ID */
    public int sentenceId = 0;
    /** 句子来源 */
    public int sentenceSource = 1;
    /** 文字索引 */
    public int textIndex;
    /** 是否统一编辑 */
    public int isTogetherEdit;
    /** 文字模板ID */
    public Integer textTemplateId;
    /** 特效ID */
    public Integer[] effects;

    /**
     * ElementData构造函数
     */
    public ElementData(){}

    /**
     * ElementData拷贝构造函数
     * @param that 带拷贝对象
     */
    public ElementData(ElementData that){
        // A null source leaves every field at its declared default, for example scale 1 and
        // opacity 1.0, instead of throwing.
        if (that != null){
            this.id = that.id;
            this.isLocked = that.isLocked;
            this.type = that.type;
            this.x = that.x;
            this.y = that.y;
            this.width = that.width;
            this.height = that.height;
            this.paddingStart = that.paddingStart;
            this.paddingEnd = that.paddingEnd;
            this.paddingTop = that.paddingTop;
            this.paddingBottom = that.paddingBottom;
            this.rotate = that.rotate;
            this.scale = that.scale;
            this.mirrorX = that.mirrorX;
            this.mirrorY = that.mirrorY;
            this.zIndex = that.zIndex;
            this.opacity = that.opacity;
            this.sentenceId = that.sentenceId;
            this.sentenceSource = that.sentenceSource;
            this.textIndex = that.textIndex;
            this.isTogetherEdit = that.isTogetherEdit;
            this.textTemplateId = that.textTemplateId;
            // Only the array reference is copied, so the copy and the source share one effects
            // array.
            this.effects = that.effects;
        }
    }

    /**
     * 获取元素宽
     * @return 宽
     */
    public float width() {
        return width;
    }

    /**
     * 获取元素高
     * @return 高
     */
    public float height() {
        return height;
    }

    /**
     * 获取透明度
     * @return 透明度
     */
    public float getOpacity() {
        // Takes the absolute value and caps it at 1, so -0.4 reads as 0.4 and 1.5 reads as 1.0.
        // The stored field is not changed.
        return Math.max(0.0f, Math.min(1.0f, Math.abs(opacity)));
    }

    /**
     * 获取元素类型
     * @return 元素类型
     */
    @ElementType
    public int type() {
        return type;
    }

    /**
     * 是否为锁定状态
     * @return true or false
     */
    public boolean isLocked() {
        return isLocked == 1;
    }

    /**
     * 拷贝
     * @return 拷贝的元素实例
     */
    public ElementData copy() {
        // Looks up a public constructor whose single parameter is the runtime class itself, so
        // every subclass needs such a copy constructor, as UnknownData has.
        ElementData data = null;
        try {
            Constructor<? extends ElementData> constructor
                    = getClass().getConstructor(getClass());
            data = constructor.newInstance(this);
        } catch (Throwable e) {
            // Any reflection failure, including a missing constructor, is only printed, and copy()
            // then returns null.
            e.printStackTrace();
        }

        return data;
    }

    /**
     * 粗化数据
     */
    public void format() {
        // Width, height and scale snap to exactly 1 only when they are positive and within
        // SIZE_TOL of 1. For example, 0.998 differs by 0.002 and becomes 1, while 0.996 differs by
        // 0.004 and stays as it is.
        if(width > 0 && Math.abs(1 - width) < SIZE_TOL) {
            width = 1;
        }

        if(height > 0 && Math.abs(1 - height) < SIZE_TOL) {
            height = 1;
        }

        if(scale > 0 && Math.abs(1 - scale) < SIZE_TOL) {
            scale = 1;
        }

        // Positions snap to 0 from either side, so -0.002 becomes 0. Unlike the sizes, positions
        // are never snapped to 1.
        if(Math.abs(0 - x) < SIZE_TOL) {
            x = 0;
        }

        if(Math.abs(0 - y) < SIZE_TOL) {
            y = 0;
        }
    }

    /**
     * 是否为文字句子
     * @return true or false
     */
    public boolean isSentence() {
        // Any positive sentenceId counts as a sentence, and the default of 0 does not.
        return sentenceId > 0;
    }

    /**
     * 是否为统一编辑
     * @return true or false
     */
    public boolean isTogetherEdit() {
        // Both conditions must hold, so the flag is ignored on an element that is not a group.
        return type == ElementType.GROUP && isTogetherEdit == 1;
    }

    /**
     * 获取文字索引
     * @return 文字索引
     */
    public int textIndex() {
        return textIndex;
    }

    /**
     * 文字规则
     */
    public static class TextRule {
        /** 风格模式 */
        public int styleMode;
        public int suggestTextNum;

        /**
         * 文字规则构造函数
         */
        public TextRule(){}

        /**
         * 文字规则拷贝构造函数
         * @param that 待拷贝的实例
         */
        public TextRule(TextRule that){
            // A null source leaves both fields at 0.
            if (that != null){
                this.styleMode = that.styleMode;
                this.suggestTextNum = that.suggestTextNum;
            }
        }
    }

    /**
     * 实现元素JSON Adapter工厂类
     */
    public static class JsonAdapterFactory extends RuntimeTypeAdapterFactory<ElementData> {
        /**
         * 实现元素JSON Adapter工厂构造函数
         */
        public JsonAdapterFactory() {
            // The JSON field named type selects which subclass is built.
            super(ElementData.class, "type", true);

            // UnknownData is registered through registerUnknownType, separately from the keyed
            // subtypes below.
            registerUnknownType(UnknownData.class);

            // The keys are the decimal strings of the ElementType constants, so type 1 maps to
            // ImageData, 2 to TextData, 3 to StickerData and 99 to GroupData.
            registerSubtype(ImageData.class, String.valueOf(ElementType.IMAGE));
            registerSubtype(TextData.class, String.valueOf(ElementType.TEXT));
            registerSubtype(StickerData.class, String.valueOf(ElementType.STICKER));
            registerSubtype(GroupData.class, String.valueOf(ElementType.GROUP));
        }
    }

    //未知类型
    public static final class UnknownData extends ElementData {
        public UnknownData() {}

        /**
         * Needed by copy(), which looks up a constructor that takes the exact runtime class.
         */
        public UnknownData(UnknownData that) {
            super(that);
        }
    }

    @Override
    public String toString() {
        // Lists only the base geometry, transform and opacity fields; padding, sentence, text and
        // effect fields are left out.
        return "ElementData{" +
                "id=" + id +
                ", isLocked=" + isLocked +
                ", type=" + type +
                ", x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                ", rotate=" + rotate +
                ", scale=" + scale +
                ", mirrorX=" + mirrorX +
                ", mirrorY=" + mirrorY +
                ", zIndex=" + zIndex +
                ", opacity=" + opacity +
                '}';
    }

    /**
     * 按照元素的Z顺序升序排序
     * @param elementDataList 列表
     */
    public static void sortByZOrder(List<ElementData> elementDataList) {
        // A null or empty list is returned unchanged.
        if(elementDataList == null || elementDataList.isEmpty()) {
            return;
        }

        // Sorts in place by ascending zIndex. Collections.sort is stable, so elements with equal
        // zIndex keep their relative order.
        Collections.sort(elementDataList,
                (o1, o2) -> Integer.compare(o1.zIndex, o2.zIndex));

        // Recurses into every GroupData, so nested children are sorted the same way at every
        // depth.
        for(ElementData elementData : elementDataList) {
            if(elementData instanceof GroupData) {
                sortByZOrder(((GroupData) elementData).children);
            }
        }
    }

}
