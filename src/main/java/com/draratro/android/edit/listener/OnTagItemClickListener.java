/*
 * Single-method callback that receives a HashTagInfo through onItemClick.
 */
package com.draratro.android.edit.listener;

import com.weltezo.android.polo.HashTagInfo;

/**
 * @Desc 标签点击监听器
 */
public interface OnTagItemClickListener {

    void onItemClick(HashTagInfo hashTagInfo);
}
