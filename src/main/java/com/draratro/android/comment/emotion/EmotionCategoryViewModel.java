/*
 * Fetches the emotion categories and reports the outcome as one of three events. The request
 * starts in the constructor and again on each refresh. The result is stored in
 * mEmotionCategoryInfoList before the event fires, so handlers can read it through
 * getEmotionCategoryInfoList.
 */
package com.draratro.android.comment.emotion;

import android.annotation.SuppressLint;
import android.app.Application;

import androidx.annotation.NonNull;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.pojo.EmotionCategoryInfo;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class EmotionCategoryViewModel extends BaseViewModel {

  /**
   * Fired when the request succeeds but CollectionUtil.isEmpty reports the list as empty.
   */
  public static final String VME_EMOTION_CATEGORY_EMPTY = "vme_emotion_category_empty";
  public static final String VME_EMOTION_CATEGORY_LOADED = "vme_emotion_category_loaded";
  public static final String VME_EMOTION_CATEGORY_ERROR = "vme_emotion_category_error";

  private List<EmotionCategoryInfo> mEmotionCategoryInfoList;

  public EmotionCategoryViewModel(@NonNull Application application) {
    super(application);
    getEmotionCategoryInfo();
  }

  @SuppressLint({"AutoDispose", "CheckResult"})
  private void getEmotionCategoryInfo() {
    ApiManager.getInstance()
        .getApiService()
        .getEmotionCategoryInfo()
        .compose(RxSchedulers.applySchedulers())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .as(bindUntilDestroy())
        .subscribe(
            new Consumer<List<EmotionCategoryInfo>>() {
              @Override
              public void accept(List<EmotionCategoryInfo> emotionCategoryInfoList)
                  throws Exception {
                // Stored before firing, so a LOADED handler sees the new list.
                mEmotionCategoryInfoList = emotionCategoryInfoList;
                if (CollectionUtil.isEmpty(emotionCategoryInfoList)) {
                  fireEvent(VME_EMOTION_CATEGORY_EMPTY);
                } else {
                  fireEvent(VME_EMOTION_CATEGORY_LOADED);
                }
              }
            },
            new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                // Cleared on failure, so readers get null rather than an earlier result.
                mEmotionCategoryInfoList = null;
                fireEvent(VME_EMOTION_CATEGORY_ERROR);
              }
            });
  }

  public List<EmotionCategoryInfo> getEmotionCategoryInfoList() {
    // Null until the first success, and null again after an error.
    return mEmotionCategoryInfoList;
  }

  public void refresh() {
    getEmotionCategoryInfo();
  }
}
