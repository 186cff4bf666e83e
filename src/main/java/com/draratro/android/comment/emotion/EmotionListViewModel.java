/*
 * Holds one category's emotion list for paging. setEmotionCategoryInfo seeds "dataList" with the
 * category's memoList. model() builds the paging model once from the category id, and
 * onLoadMoreList drops items already shown before publishing a page.
 */
package com.draratro.android.comment.emotion;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListUpdate;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.article.model.EmotionListModel;
import com.draratro.android.pojo.EmotionCategoryInfo;
import com.draratro.android.pojo.EmotionInfo;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;

import java.util.List;

public class EmotionListViewModel extends ListPageViewModel<EmotionInfo> {

  private EmotionCategoryInfo mEmotionCategoryInfo;
  private EmotionListModel mModel;

  public EmotionListViewModel(Application application) {
    super(application);
  }

  @Override
  protected ListPageModel<EmotionInfo> model() {
    if (mModel == null) {
      // The category id is read only here, on first use. Without a category the id is -1, and a
      // later setEmotionCategoryInfo does not change a model that already exists.
      mModel =
          new EmotionListModel(mEmotionCategoryInfo == null ? -1L : mEmotionCategoryInfo.categoryId);
    }
    return mModel;
  }

  public void setEmotionCategoryInfo(EmotionCategoryInfo emotionCategoryInfo) {
    this.mEmotionCategoryInfo = emotionCategoryInfo;
    // The category must be non-null here. Its memoList becomes the first page shown.
    setBindingValue("dataList", emotionCategoryInfo.memoList);
  }

  public int getCount() {
    List<EmotionInfo> list = (List<EmotionInfo>) getBindingValue("dataList");
    // Number of items bound to the grid; 0 when nothing is bound.
    return list != null ? list.size() : 0;
  }

  @Override
  protected void onLoadMoreList(List<EmotionInfo> list) {
    List<EmotionInfo> dataList = (List<EmotionInfo>) getBindingValue("dataList");

    // Removes from the incoming page every item already shown, using List.remove's equals check.
    // For example, shown [a, b, c] and page [c, d] leave [d]. The incoming list is changed in
    // place.
    if (!CollectionUtil.isEmpty(dataList) && !CollectionUtil.isEmpty(list)) {
      for (EmotionInfo data : dataList) {
        list.remove(data);
      }
    }

    // Published as a ListUpdate wrapping the remaining items rather than as a plain list.
    setBindingValue("dataList", ListUpdate.of(list));
  }
}
