/*
 * Single-method callback that receives a HashTagInfo through onCreate.
 */
package com.draratro.android.edit.listener;

import com.weltezo.android.polo.HashTagInfo;

/**
 * @Desc 标签创建监听器
 */
public interface OnTagCreateListener {

    void onCreate(HashTagInfo tagInfo);
}
