/*
 * Holds the last keyword passed to search; SearchMainFragment compares new input against it to
 * skip a repeated search. The search type is not kept.
 */
package com.draratro.android.search;

import android.app.Application;

import androidx.annotation.NonNull;

import com.melbelio.easylib.base.vm.BaseViewModel;

public class SearchMainViewModel extends BaseViewModel {

  private String mCurrentSearchText;

  public SearchMainViewModel(@NonNull Application application) {
    super(application);
  }

  /**
   * Null until search has been called.
   */
  public String currentSearchText() {
    return mCurrentSearchText;
  }

  public void search(String keyword, int search_type) {
    mCurrentSearchText = keyword;
  }

  public void cancelSearching() {

  }
}
