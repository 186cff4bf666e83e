/*
 * Pages templates filtered by an emotion id and a keyword. fetchPage requests a page from the API,
 * wraps each returned Template in a TemplateItem and keeps the response header.
 */
package com.gallavik.pin.module.home.templatelist;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.edit.poster.pojo.TemplateData;
import com.gallavik.pin.module.edit.poster.pojo.TemplateItem;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class TemplateByEmotionModel extends ListPageModel<TemplateData> {

    /**
     * Defaults to 0 and is read on every fetchPage call, so setEmotionId affects only pages
     * requested after it.
     */
    private int emotionId;
    /**
     * Set once in the constructor and sent unchanged with every page request.
     */
    private String keyword;

    public TemplateByEmotionModel(String keyword) {
        super();
        this.keyword = keyword;
    }

    public void setEmotionId(int emotionId) {
        this.emotionId = emotionId;
    }

    @Override
    protected Observable<ListData<TemplateData>> fetchPage(final int page, int pageSize) {
        return ApiManager.getInstance().getApiService()
                .getTemplateListByEmotion(page, pageSize, emotionId, keyword)
                .compose(RxSchedulers.ioToMain())
                .flatMap(new Function<ListData<Template>, ObservableSource<ListData<TemplateData>>>() {
                    @Override
                    public ObservableSource<ListData<TemplateData>> apply(ListData<Template> data)
                            throws Exception {
                        // Builds a new ListData whose list is never null: a null or empty source
                        // list yields an empty list, with the header still copied.
                        ListData<TemplateData> newData = new ListData<>();
                        List<TemplateData> items = new ArrayList<>();
                        newData.header = data.header;
                        if(!CollectionUtil.isEmpty(data.list)) {
                            for(Template template: data.list){
                                TemplateItem item = new TemplateItem();
                                // All items from this model share one type value.
                                item.type = 2;
                                item.data = template;
                                items.add(item);
                            }
                        }

                        newData.list = items;
                        // Returning a single-item Observable makes this flatMap act as a
                        // one-to-one mapping of each response.
                        return Observable.just(newData);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }



}
