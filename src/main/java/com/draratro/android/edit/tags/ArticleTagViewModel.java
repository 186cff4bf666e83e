/*
 * Holds the state of the tag picker: a recommended list fetched through TagRepository, the
 * selected list, a loading state and a flag that asks the dialog to close itself. init must run
 * first, because it fills the selected list and then either reuses the tags the repository already
 * holds or starts a load. The recommended list always leaves out tags whose names already appear
 * among the selected ones. The click handlers move items between the two lists while keeping to
 * the maximum selection count.
 */
package com.draratro.android.edit.tags;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.au.utils.collection.CollectionUtil;
import com.au.vm.Property;
import com.au.vm.VMList;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.http.ListData;
import com.melbelio.easylib.base.vm.BaseViewModel;

import java.util.ArrayList;
import java.util.List;

public class ArticleTagViewModel extends BaseViewModel {

  static final int MAX_SELECT_COUNT = 5;//最大可选标签个数

  static final int STATE_IDLE = 0;//空闲状态，可以加载数据
  static final int STATE_LOADING = 1;//正在加载数据中，不可再次加载
  static final int STATE_LOAD_SUCCESS = 2;//加载数据成功
  static final int STATE_LOAD_ERROR = 3;//加载数据失败

  private int mBizType;//加载标签数据时需要的参数
  /**
   * Each view model creates its own repository, so the cached tags only last across repeated init
   * calls on this same instance.
   */
  private TagRepository mModel = new TagRepository();
  VMList<TagItem> mRecommendList = VMList.createSyncArray();//推荐标签列表，由接口获取，且已排除已选中的标签
  VMList<TagItem> mSelectedList = VMList.createArray();//已选中的标签列表
  Property<Integer> mLoadingState = new Property<>(STATE_IDLE);//加载tag数据的状态
    Property<Boolean> isAutoDismiss = new Property<>(false);//自动dismiss

  private int mMaxSelectCount = MAX_SELECT_COUNT;//最大可选标签个数

  public ArticleTagViewModel(Application application) {
    super(application);
  }

  /**
   * The selected list is rebuilt before the recommended list is filled, because toTagItemList
   * filters against mSelectedList; a max count of 0 or less throws after loading has already been
   * set up.
   */
  void init(List<HashTagInfo> selectedTags, int bizType, int maxSelectCount) {

    mBizType = bizType;

    //先清空，重新加载
    mSelectedList.clear();
    if (selectedTags != null) {
      for (HashTagInfo tag : selectedTags) {
        mSelectedList.add(new TagItem(tag));
      }
    }

    //使用缓存，如果没缓存，则接口加载
    if (CollectionUtil.isEmpty(mModel.getTags())) {
      load();
    } else {
      mRecommendList.replace(toTagItemList(mModel.getTags()));
    }

    mMaxSelectCount = maxSelectCount;

    if (mMaxSelectCount <= 0) {
        throw new IllegalArgumentException("Max select count must greater than 0");
    }

  }

  private List<TagItem> toTagItemList(List<HashTagInfo> tags) {
    List<TagItem> tagItems = new ArrayList<>();
    for (HashTagInfo t : tags) {
      // For example, with "Travel" selected, a fetched "travel" is left out because names are
      // compared ignoring case; null and invalid tags are also dropped.
      if (t != null && t.isValid()  && !isSelected(t)) {
        tagItems.add(new TagItem(t));
      }
    }
    return tagItems;
  }

  private void load() {
    if (mLoadingState.get() == STATE_LOADING) {
      return;
    }

    mLoadingState.set(STATE_LOADING);
    mModel.fetchTags(mBizType).subscribe(
        (ListData<HashTagInfo> listData) -> {
          // An empty result is handled like a failure, so the error state is shown rather than an
          // empty list.
          if (!CollectionUtil.isEmpty(listData.list)) {
            mLoadingState.set(STATE_LOAD_SUCCESS);
            mRecommendList.replace(toTagItemList(listData.list));
          } else {
            onLoadErrorOrEmpty();
          }
        },
        (e) -> {
          onLoadErrorOrEmpty();
        }
    );
  }

  private void onLoadErrorOrEmpty() {
    mLoadingState.set(STATE_LOAD_ERROR);
  }

  private boolean isSelected(HashTagInfo tag) {
    for (TagItem t : mSelectedList) {
      if (t.hashTagInfo != null && (
          (t.hashTagInfo != null && t.hashTagInfo.name.equalsIgnoreCase(tag.name))
              || t.name.equalsIgnoreCase(tag.name)
      )) {
        return true;
      }
    }
    return false;
  }

  void mockData() {
    for (int i = 0; i < 50; i++) {
      mRecommendList.add(new TagItem(new HashTagInfo(-1L,"初恋故事" + i)));
    }
    for (int i = 0; i < 50; i++) {
      mSelectedList.add(new TagItem(new HashTagInfo(-1L,"初恋故事" + (i + 50))));
    }
  }

  //子项点击事件
  void onRecommendTagClick(Object view, int position, TagItem tag) {
    //超过最大可选标签个数则不允许继续选中
    if (mSelectedList.size() >= mMaxSelectCount) {
      // For example, with a max of 5 and five tags already selected, the sixth click only shows
      // this toast and no item moves.
      ToastUtils.showShort("最多只能选择" + mMaxSelectCount + "个标签");
      return;
    }
    // The item is removed by its clicked position and the same TagItem is added to the selected
    // list, so it moves from one list to the other.
    mRecommendList.remove(position);
    mSelectedList.add(tag);

      // With a max of 1 the first pick completes the selection, and the fragment dismisses itself
      // when it sees this flag.
      if (mMaxSelectCount == 1) {
          isAutoDismiss.set(true);
      }
  }

  //子项点击事件
  void onDeleteTagClick(Object view, int position, TagItem tag) {
    mSelectedList.remove(position);
    //当且仅当tag的id有效（>=0）时才回到推荐列表，否则不添加
    if (tag != null && tag.hashTagInfo != null && tag.hashTagInfo.id >= 0L) {
      // A returned tag is appended to the end of the recommended list rather than put back at its
      // old position.
      mRecommendList.add(tag);
    }
  }

  void onRetryClick(Object view) {
    if (mLoadingState.get() != STATE_LOADING) {
      load();
    }
  }

  List<HashTagInfo> getSelectedTags() {
    List<HashTagInfo> ret = new ArrayList<>();
    for (TagItem tagItem : mSelectedList) {
      if (tagItem != null && tagItem.hashTagInfo != null) {
        ret.add(tagItem.hashTagInfo);
      }
    }
    return ret;
  }

  @Override
  public void onDestroy(@NonNull LifecycleOwner owner) {
    super.onDestroy(owner);

    // Releases the bindings on the loading state and both lists when the lifecycle owner is
    // destroyed.
    mLoadingState.unbindAll();
    mRecommendList.unbindAll();
    mSelectedList.unbindAll();
  }

}
