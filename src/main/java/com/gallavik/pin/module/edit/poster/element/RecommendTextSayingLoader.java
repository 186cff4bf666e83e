/*
 * Builds a recommendation request from a poster's text. Each element is walked, descending into
 * groups, and every text element becomes a TextContentInfo. The list is serialized to JSON with
 * the shared Gson instance and sent with the canvas width and height to the API, which returns the
 * recommended sayings as an Observable.
 */
package com.gallavik.pin.module.edit.poster.element;

import com.au.utils.collection.CollectionUtil;
import com.evroza.android.poster.GroupElement;
import com.evroza.android.poster.PosterElement;
import com.evroza.android.poster.TextElement;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.utils.GsonListStore;
import com.gallavik.pin.module.edit.poster.pojo.RecommendTextSaying;
import com.gallavik.pin.module.edit.poster.pojo.TextContentInfo;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class RecommendTextSayingLoader {

  public Observable<List<RecommendTextSaying>> fetchRecommendTextSayings(
      List<PosterElement> elementList, long width, long height) {
    // Stays an empty string when there are no elements or no text was found, and is still sent as
    // the text parameter.
    String textJson = "";
    if (!CollectionUtil.isEmpty(elementList)) {
      List<TextContentInfo> contentList = new ArrayList<>();
      for (PosterElement element : elementList) {
        // Only top-level nulls are skipped here. A null nested in a group falls through both
        // instanceof checks in collectTextContents and yields an empty list.
        if (element == null) {
          continue;
        }
        List<TextContentInfo> collected = collectTextContents(element);
        if (!CollectionUtil.isEmpty(collected)) {
          contentList.addAll(collected);
        }
      }
      if (!CollectionUtil.isEmpty(contentList)
          && !CollectionUtil.isEmpty(contentList)) {
        // Serialized as a JSON array in the same depth-first order in which the elements were
        // visited.
        textJson = GsonListStore.gson.toJson(contentList);
      }
    }
    return ApiManager.getInstance().getApiService()
        .getRecommendTextSayingList(textJson,
            width, height)
        .compose(RxSchedulers.applySchedulers())
        .subscribeOn(io.reactivex.schedulers.Schedulers.io());
  }

  private List<TextContentInfo> collectTextContents(PosterElement element) {
    List<TextContentInfo> contentList = new ArrayList<>();
    // Recursion is depth-first, so text inside a group appears in that group's element order,
    // before the elements that follow the group.
    if (element instanceof GroupElement) {
      GroupElement group = (GroupElement) element;
      if (!CollectionUtil.isEmpty(group.getAllElements())) {
        for (PosterElement e : group.getAllElements()) {
          contentList.addAll(collectTextContents(e));
        }
      }
    } else if (element instanceof TextElement) {
      TextElement textElement = (TextElement) element;
      // A text element with no text object still produces an entry, with text "" and a null map
      // list.
      String text = textElement.getText() == null ? ""
          : textElement.getText().getText();

      List mapList = textElement.getText() == null ? null
          : textElement.getText().mEmotionTextMapList;
      contentList
          .add(new TextContentInfo(textElement.textIndexInParent(), text, mapList));
    }
    return contentList;
  }
}
