/*
 * Fetches recommended filters from the API for an emotion and a scene, unwraps the response
 * through the shared API transformer, and delivers the list on the main thread with an
 * original-image entry put in front.
 */
package com.gallavik.pin.module.edit.poster.filter;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.module.edit.poster.filter.pojo.PhotoFilter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class FilterModel {

    protected Observable<List<PhotoFilter>> fetchRecommendFilters(long emotionId, long sceneId) {
        Observable<Response<List<PhotoFilter>>> observable = ApiManager.getInstance().getApiService().getRecommendFilterList(emotionId, sceneId);
        return observable
                .compose(RxSchedulers.<List<PhotoFilter>, Response<List<PhotoFilter>>>apiTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<List<PhotoFilter>>() {
                    @Override
                    public void accept(List<PhotoFilter> photoFilters) throws Exception {
                        //原图
                        PhotoFilter filter = new PhotoFilter();
                        // Id 0 and selected, which matches the view model's default selection id
                        // and the entry it reads from index 0. The returned list must accept add
                        // at index 0.
                        filter.filterId = 0;
                        filter.name = "原图";
                        filter.isSelected = true;
                        photoFilters.add(0, filter);
                    }
                });
    }


}
