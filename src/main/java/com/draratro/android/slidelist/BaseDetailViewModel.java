/*
 * Paging view model base for detail pages. It receives the selection changes that
 * BaseDetailFragment forwards from its container.
 */
package com.draratro.android.slidelist;

import android.app.Application;

import com.draratro.android.pojo.ContentItem;
import com.gallavik.pin.lib.base.ListPageViewModel;

public abstract class BaseDetailViewModel<T> extends ListPageViewModel<T> {
    public BaseDetailViewModel(Application application) {
        super(application);
    }

    public abstract void onPageUnselected();

    public abstract void onPageSelected(ContentItem currentItem);
}
