/*
 * Keeps the square's photos in two shapes. DATA_GROUP_LIST holds rows of up to nine photos for the
 * list binding. mAllPhotos holds the same photos in one flat list, read through getSquareList. A
 * refresh regroups the page and replaces the flat list. Load-more appends to the flat list, tops
 * up a short last row through KEY_ITEM_UPDATE and adds the rest as new rows. A tap in a row
 * becomes a flat index fired as VME_SHOW_TEMPLATE_DETAIL. The object registers with EventBus on
 * construction and unregisters in onCleared.
 */
package com.gallavik.pin.module.square;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.module.user.post.UserPhoto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TuDingSquareViewModel extends ListPageViewModel<UserPhoto> {
    public static final String DATA_GROUP_LIST = "group_list";
    public static final String VME_SUB_ITEM_CLICK = "vme_sub_item_click";

    static final String KEY_USER_INFO = "key_user_info";
    static final String KEY_TEMPLATE = "key_template";
    static final String KEY_SHOW_LIKE = "key_show_like";
    static final String KEY_IS_LIKED = "key_is_liked";

    static final String VME_SHOW_TEMPLATE_DETAIL = "vme_show_template_detail";

    public static final String KEY_ITEM_UPDATE = "key_item_update";
    public static final String VME_NO_MORE_DATA = "vme_no_more_data";
    public static final String VME_LOAD_MORE_DATA = "vme_load_more_data";

    private SquareListModel mModel;
    /**
     * Must match the rows flattened in order, since the row * 9 + cell index taken from the rows
     * is used against this list.
     */
    private final List<UserPhoto> mAllPhotos = new ArrayList<>();

    public TuDingSquareViewModel(Application application) {
        super(application);
        mModel = new SquareListModel();
        EventBus.getDefault().register(this);
        registerEvents();
    }

    private void registerEvents() {
        bindListItemViewEventHandler(VME_SUB_ITEM_CLICK,
            new ListItemViewEventHandler<List<UserPhoto>>() {
                @Override
                public void onListItemViewEvent(
                    String s,
                    int position,
                        List<UserPhoto> list,
                    Object extraData,
                    Object data) {
                    // data is the cell position from the grid click; a tap past the end of this
                    // row's list is ignored.
                    Integer i = (Integer) data;

                    if (i >= list.size()) {
                        return;
                    }

                    UserPhoto photo = list.get(i);
                    StatUtil.buildEvent("square_page", "photo_click")
                        .put("photo_id", photo.photoId)
                        .send();
                    // Row 2, cell 4 gives 22. This equals the flat index only while every earlier
                    // row holds nine photos.
                    fireEvent(VME_SHOW_TEMPLATE_DETAIL, position * 9 + i);
                }
            });
    }

    @Override
    protected ListPageModel<UserPhoto> model() {
        return mModel;
    }

    @Override
    protected void onRefreshList(List<UserPhoto> userPhotos) {
        super.onRefreshList(userPhotos);
        // The page is grouped and stored, then the flat copy is replaced, so both describe the
        // same photos.
        List<List<UserPhoto>> photoBeans = split(userPhotos, 9);
        setValue(DATA_GROUP_LIST, photoBeans);
        mAllPhotos.clear();
        mAllPhotos.addAll(userPhotos);
    }

    @Override
    protected void onLoadMoreList(List<UserPhoto> userPhotos) {
        super.onLoadMoreList(userPhotos);
        if (CollectionUtil.isEmpty(userPhotos)) {
            return;
        }
        mAllPhotos.addAll(userPhotos);
        // The photo detail dialog pages over mAllPhotos and redraws on this event.
        fireEvent(VME_LOAD_MORE_DATA, userPhotos);
        List<List<UserPhoto>> bindingValue = getValue(DATA_GROUP_LIST);
        if (!CollectionUtil.isEmpty(bindingValue)) {
            List<UserPhoto> bean = CollectionUtil.getLast(bindingValue);
            // Only a non-empty last row holding fewer than nine is topped up. Example: the last
            // row holds 5 and 27 arrive. 4 move into that row, and the remaining 23 become rows of
            // 9, 9 and 5.
            if (!CollectionUtil.isEmpty(bean) && bean.size() < 9) {
                int toMergeCount = Math.min(9 - bean.size(), userPhotos.size());
                List<UserPhoto> head = userPhotos.subList(0, toMergeCount);
                setValue(DATA_GROUP_LIST, UpdateSingle.of(
                    bindingValue.size() - 1,
                    KEY_ITEM_UPDATE,
                    oldValue -> {
                        // The stored row grows in place. head, which holds only the new photos, is
                        // returned so the item binding appends just those.
                        bean.addAll(head);
                        return head;
                    }));
                // The rest keeps its order after the merged photos; an empty remainder skips the
                // row append below.
                if (toMergeCount == userPhotos.size()) {
                    userPhotos = Collections.emptyList();
                } else {
                    userPhotos = userPhotos.subList(toMergeCount, userPhotos.size());
                }
            }
        }
        if (!userPhotos.isEmpty()) {
            setValue(DATA_GROUP_LIST, ListUpdate.of(split(userPhotos, 9)));
        }
    }

    List<UserPhoto> getSquareList() {
        return mAllPhotos;
    }

    int getCount() {
        // Reads the base class's "dataList" binding, not the grouped rows; returns 0 when it is
        // missing or empty.
        List list = getBindingValue("dataList");
        return CollectionUtil.isEmpty(list) ? 0 : list.size();
    }

    /**
     * Counts rows, not photos, and returns 0 for a missing list; the activity's load-more check
     * uses it.
     */
    public int getItemCount() {
        List<List<UserPhoto>> list = getValue(DATA_GROUP_LIST);
        return CollectionUtil.size(list);
    }

    /**
     * Copies each slice into its own ArrayList, so later in-place merges don't write through to
     * the source list. For example, 23 photos with a group size of 9 give rows of 9, 9 and 5. An
     * empty list gives no rows.
     */
    private List<List<UserPhoto>> split(List<UserPhoto> beans, int groupSize) {
        List<List<UserPhoto>> result = new ArrayList<>();
        int start = 0;
        while (start < beans.size()) {
            int end = Math.min(beans.size(), start + groupSize);
            result.add(new ArrayList<>(
                beans.subList(start, end)
            ));
            start = end;
        }
        return result;
    }

    /**
     * Runs on the main thread and removes only the first matching photo. The rows are then rebuilt
     * from the flat list even when nothing matched, which reflows every row after the removed
     * photo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReportPhotoEvent(ReportPhotoEvent event) {
        List<UserPhoto> photoList = getBindingValue("dataList");
        if (CollectionUtil.isEmpty(photoList)) {
            return;
        }
        for (Iterator<UserPhoto> iter = photoList.iterator(); iter.hasNext(); ) {
            UserPhoto photo = iter.next();
            if (photo.photoId == event.photoId) {
                iter.remove();
                // The flat list loses the same (first) copy, so both lists stay aligned.
                mAllPhotos.stream().filter(p -> p.photoId == event.photoId).findFirst()
                    .ifPresent(mAllPhotos::remove);
                break;
            }
        }
        setValue(TuDingSquareViewModel.DATA_GROUP_LIST, split(photoList, 9));
        // Once the last photo is gone, the model's first-load state is reset and the no-data state
        // is shown.
        if (CollectionUtil.isEmpty(photoList)) {
            mModel.resetFirstLoad();
            setLoadingState(State.STATE_NO_DATA);
        }
    }

    @Override
    protected void setLoadingState(State state) {
        super.setLoadingState(state);
        // On top of the base state change, fires VME_NO_MORE_DATA so listeners receive it as an
        // event.
        if (state == State.STATE_NO_MORE_DATA) {
            fireEvent(VME_NO_MORE_DATA);
        }
    }

    @Override
    public void onCleared() {
        super.onCleared();
        EventBus.getDefault().unregister(this);
    }
}
