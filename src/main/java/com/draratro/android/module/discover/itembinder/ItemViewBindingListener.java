package com.draratro.android.module.discover.itembinder;

import android.view.View;

/**
 * item被绑定之后回调
 */
public interface ItemViewBindingListener {
    /**
     * 某个Item的view被绑定后调用的方法
     * @param view item变化对应的view
     * @param dataPosition item变化对应的数据索引
     */
    void onItemViewBinding(View view, int dataPosition);
}
