/*
 * Loads pages of templates for a single emotion for the paging base class. fetchPage requests page
 * pn of size ps together with the stored page index and emotion, and unwraps the result through
 * the shared transformer. The request runs on the IO scheduler and results arrive on the main
 * thread.
 */
package com.gallavik.pin.module.home.templatelist;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.module.edit.poster.pojo.Template;

public class EmotionTemplateListModel extends ListPageModel<Template> {

  private String emotion;
  private int pageIndex;

  public EmotionTemplateListModel(String emotion) {
    this.emotion = emotion;
  }

  /**
   * fetchPage reads this field on every call, so a new value only affects requests made after it
   * is set.
   */
  public void setPageIndex(int pageIndex) {
    this.pageIndex = pageIndex;
  }

  @Override
  protected io.reactivex.Observable<ListData<Template>> fetchPage(int pn, int ps) {
    return ApiManager.getInstance().getApiService()
        .getTemplateListByEmotion(pn, ps, pageIndex, emotion)
        .compose(RxSchedulers.applyResult())
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
  }
}
