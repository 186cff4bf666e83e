package com.draratro.android.module.article;

import com.draratro.android.pojo.ContentItem;

/**
 * Base binder for content items
 */

public abstract class BaseContentBinder<T extends ContentItem> extends cn.uc.android.lib.valuebinding.binding.ItemBinder<T> {


}
