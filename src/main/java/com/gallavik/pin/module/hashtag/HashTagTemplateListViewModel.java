/*
 * View model for a hashtag's template list, backed by HashTagTemplateListModel for paging.
 * setHashTagInfo must run before loading, because it sets the id the model fetches with. The
 * hashtag's name and description are published as binding values, either right away from the
 * caller's HashTag or after the first refresh from the model's copy. Each loaded list fires the
 * server's total count as an event, and package-private helpers read the bound "dataList" by
 * position or template id.
 */
package com.gallavik.pin.module.hashtag;

import android.app.Application;

import com.au.utils.collection.CollectionUtil;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.module.edit.poster.pojo.HashTag;
import com.gallavik.pin.module.edit.poster.pojo.Template;

import java.util.List;

public class HashTagTemplateListViewModel extends ListPageViewModel<Template> {

    /**
     * The first is an event name fired with the total count. The other two are binding keys for
     * the hashtag's name and description.
     */
    static final String VM_TOTAL_COUNT = "vm_total_count";
    static final String KEY_HASH_TAG_NAME = "key_hash_tag_name";
    static final String KEY_HASH_TAG_DESC = "key_hash_tag_desc";

    private HashTagTemplateListModel mModel = new HashTagTemplateListModel();

    private HashTag mHashTag;
    private int mHashTagId;

    public HashTagTemplateListViewModel(Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<Template> model() {
        return mModel;
    }

    public void setHashTagInfo(int hashTagId, HashTag hashTag) {
        mHashTagId = hashTagId;
        mHashTag = hashTag;

        // When a HashTag object is given, its id is used over the separate hashTagId argument.
        mModel.setHashTagId(mHashTag != null ? mHashTag.id : hashTagId);
        setHashTagValue();
    }

    @Override
    protected void onDataListLoaded(List<Template> datalist) {
        super.onDataListLoaded(datalist);
        // Fired after the base class has handled the loaded list, carrying the total reported by
        // the model.
        fireEvent(VM_TOTAL_COUNT, mModel.getTotal());
    }

    @Override
    protected void onRefreshList(List<Template> resultList) {
        // Only when the caller gave no HashTag: it is taken from the model, which saved it from
        // the first template of a fetched page, and may still be null.
        if (mHashTag == null) {
            mHashTag = mModel.getHashTag();
            setHashTagValue();
        }
        super.onRefreshList(resultList);
    }

    private void setHashTagValue() {
        if (mHashTag == null) {
            return;
        }
        setBindingValue(KEY_HASH_TAG_NAME, mHashTag.name);
        setBindingValue(KEY_HASH_TAG_DESC, mHashTag.desc);
    }

    public int getCount() {
        // Read from the base class's "dataList" binding value with an unchecked cast to
        // List<Template>. A missing list counts as 0.
        List<Template> datalist = (List<Template>) getBindingValue("dataList");
        return datalist != null ? datalist.size() : 0;
    }

    Template getDataByPosition(int position) {
        List<Template> list = (List<Template>) getBindingValue("dataList");
        // An index at or past the end, or an empty list, returns null.
        if (!CollectionUtil.isEmpty(list) && list.size() > position) {
            return list.get(position);
        }
        return null;
    }

    int getDataIndexByTemplateId(long id) {
        List<Template> list = (List<Template>) getBindingValue("dataList");
        if (CollectionUtil.isEmpty(list)) {
            return 0;
        }
        for (Template template : list) {
            // Returns the index of the first template with a matching templateId. No match, or an
            // empty list, also gives 0, the same value as a match on the first item.
            if (template.templateId == id) {
                return list.indexOf(template);
            }
        }
        return 0;
    }

    void loadData() {
        refresh();
    }

}
