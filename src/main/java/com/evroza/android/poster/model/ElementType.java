package com.evroza.android.poster.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 预定义的元素类型
 */
@Retention(RetentionPolicy.SOURCE)
public @interface ElementType {
    /** 非有效值 */
    int INVALID = 0;
    /** 组合 */
    int GROUP = 99;
    /** 图片 */
    int IMAGE = 1;
    /** 文字 */
    int TEXT = 2;
    /** 贴纸 */
    int STICKER = 3;
}
