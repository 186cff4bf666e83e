/*
 * Holds the paged photo list for one user's profile tab and keeps two views of it in step: the
 * bound "dataList" the grid shows, and mAllPhotos, every loaded photo. Refresh and load-more fill
 * both through the ListPageViewModel hooks. unlike() hides a photo from the bound list only and
 * records its id, like() puts it back, and removeUnlikeItems() later drops the recorded photos
 * from mAllPhotos and the total. requestDelete() runs a server delete, and on success delete()
 * removes the photo from both lists and both counters. Each change is announced through fireEvent
 * so the fragment can update counts, dialogs and scrolling.
 */
package com.gallavik.pin.module.user.post;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.manager.UserSession;
import com.draratro.android.http.Response;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.module.user.userinfo.User;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListInsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListRemoveUpdate;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserPhotoListViewModel extends ListPageViewModel<UserPhoto> {

    /**
     * 删除作品/表情包图片
     */
    static final String VME_DELETE_START = "vme_delete_start";
    /**
     * Fired on the main thread once the server delete finishes; the success event carries the
     * deleted UserPhoto, the failure event carries nothing.
     */
    static final String VME_DELETE_SUCCESS = "vme_delete_success";
    static final String VME_DELETE_FAILURE = "vme_delete_failure";

    /**
     * Fired when mTotalCount changes through delete() or removeUnlikeItems(), and after each
     * refresh.
     */
    static final String VME_UPDATE_TOTAL_COUNT = "vme_update_total_count";

    /**
     * Fired whenever mTotalWithoutUnlike changes, which happens in delete(), unlike() and like().
     */
    static final String VME_UPDATE_TOTAL_WITHOUT_UNLIKE_COUNT = "vme_update_total_wiht_unlike_count";

    /**
     * Payload is an Integer grid position; the fragment scrolls there only when it is
     * non-negative.
     */
    static final String VM_EVENT_SCROLL_TO_POSITION = "vm_event_scroll_to_position";

    static final String KEY_USER_INFO = "key_user_info";
    static final String KEY_TEMPLATE = "key_template";

    static final String KEY_IS_LIKED = "key_is_liked";
    static final String KEY_SHOW_LIKE = "key_show_like";

    /**
     * Fired from setLoadingState when paging reaches STATE_NO_MORE_DATA.
     */
    public static final String VME_NO_MORE_DATA = "vme_no_more_data";

    /**
     * Supplies pages to the base class through model(); it also receives the user id and the
     * show-published flag.
     */
    private UserPhotoListModel mModel = new UserPhotoListModel();

    /**
     * Fired after each non-empty load-more page, with that page as payload.
     */
    public static final String VME_LOAD_MORE_DATA = "vme_load_more_data";

    private User mUser;
    /**
     * Zero means no id was given, and isSelf() and hasUserInfo() treat it that way.
     */
    protected long mUserId;

    /**
     * Every loaded photo in load order. like() derives the insert position in the bound list from
     * this list.
     */
    protected final List<UserPhoto> mAllPhotos = new ArrayList<>();

    /**
     * Performs the server-side delete that requestDelete() subscribes to.
     */
    private UserPhotoDeleter mDeletePersonalPhotoModel = new UserPhotoDeleter();

    /**
     * 是否是从 个人中心 - 个人作品 和 表情包 进来的
     */
    private boolean isFromUserPost;

    /**
     * total without unlike
     * */
    private int mTotalWithoutUnlike;

    /**
     * ids of the photos unliked but not yet removed from the list
     * */
    private List<Integer> mUnlikePhotoIdList = new ArrayList<>();

    public UserPhotoListViewModel(Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<UserPhoto> model() {
        return mModel;
    }

    /**
     * @param fromUserPost 是否是从个人中心进来的
     */
    void setFromUserPost(boolean fromUserPost){
        this.isFromUserPost = fromUserPost;
        // The flag is also passed to the model as its show-published setting, so the loaded set
        // follows the entry point.
        mModel.setShowPublished(isFromUserPost);
    }

    void setUserInfo(User user, long userId) {
        mUser = user;
        mUserId = userId;
        mModel.setUserId(mUserId);
    }

    boolean hasUserInfo() {
        // True when either a User object or a non-zero id was supplied.
        return mUser != null || mUserId != 0;
    }

    boolean isFromUserPost() {
        return isFromUserPost;
    }

    /**
     * Logged out, this is true when the User or the id is missing. Logged in with a User, that
     * User's id is compared to the session id. Logged in without a User, id 0 counts as self;
     * otherwise the ids must match. For example, with session user 42, mUser null and mUserId 0,
     * the result is true.
     */
    boolean isSelf() {
        if (!UserSession.getInstance().isLoggedIn()) {
            return mUser == null || mUserId == 0;
        } else if (mUser != null) {
            return mUser.userId == UserSession.getInstance().getUserId();
        } else {
            return mUserId == 0 || mUserId == UserSession.getInstance().getUserId();
        }
    }

    int getCount() {
        // Counts only what the grid currently shows, so unliked photos that are still pending are
        // left out; a null or empty bound list counts as 0.
        if (CollectionUtil.isEmpty((List) getBindingValue("dataList"))) {
            return 0;
        }
        return ((List) getBindingValue("dataList")).size();
    }

    @Override
    public int getCurrentTotal(){
        return super.getCurrentTotal();
    }

    List<UserPhoto> getPhotoList() {
        return mAllPhotos;
    }

    /**
     * Finds the first bound item with this id, removes that index from the bound list and from
     * mAllPhotos, and lowers both totals by one. The same index only matches while both lists hold
     * the same items in the same order. Non-positive ids and an empty bound list are ignored.
     */
    public void delete(int photoId) {
        if (photoId <= 0){
            return;
        }

        List<UserPhoto> list = (List<UserPhoto>) getBindingValue("dataList");
        if (CollectionUtil.isEmpty(list)){
            return;
        }

        int position = -1;
        int size = list.size();
        for (int i=0; i<size; i++){
            if (list.get(i).photoId == photoId){
                position = i;
                break;
            }
        }

        setBindingValue("dataList", ListRemoveUpdate.of(position));
        mAllPhotos.remove(position);
        mTotalCount = mTotalCount - 1;
        fireEvent(VME_UPDATE_TOTAL_COUNT);

        mTotalWithoutUnlike = mTotalWithoutUnlike - 1;
        fireEvent(VME_UPDATE_TOTAL_WITHOUT_UNLIKE_COUNT);

        // A grid emptied by this removal switches the page to the no-data state.
        if (getCount()==0){
            setLoadingState(ListPageViewModel.State.STATE_NO_DATA);
        }

    }

    /**
     * Hides a photo from the grid only: it stays in mAllPhotos and in mTotalCount, its id joins
     * mUnlikePhotoIdList, and only the without-unlike total drops. This lets like() restore it
     * until removeUnlikeItems() runs.
     */
    public void unlike(int photoId) {
        if (photoId <= 0){
            return;
        }

        List<UserPhoto> list = (List<UserPhoto>) getBindingValue("dataList");
        if (CollectionUtil.isEmpty(list)){
            return;
        }

        int position = -1;
        int size = list.size();
        for (int i=0; i<size; i++){
            if (list.get(i).photoId == photoId){
                position = i;
                break;
            }
        }

        setBindingValue("dataList", ListRemoveUpdate.of(position));
        mTotalWithoutUnlike = mTotalWithoutUnlike - 1;
        fireEvent(VME_UPDATE_TOTAL_WITHOUT_UNLIKE_COUNT);
        mUnlikePhotoIdList.add(photoId);

        if (getCount()==0){
            setLoadingState(ListPageViewModel.State.STATE_NO_DATA);
        }

    }

    /**
     * Reverses unlike(): re-inserts the photo at its place among the photos still shown and takes
     * its id off the pending list.
     */
    public void like(int photoId) {
        if (photoId <= 0){
            return;
        }

        if (CollectionUtil.isEmpty(mAllPhotos)){
            return;
        }

        // insertPosition counts the photos before the target that are still shown. For example,
        // with mAllPhotos ids 1,2,3,4 and ids 2 and 3 unliked, like(3) counts only id 1. It then
        // inserts photo 3 at index 1 of the shown list [1,4], giving [1,3,4].
        int position = -1;
        int insertPosition = 0;
        int size = mAllPhotos.size();
        for (int i=0; i<size; i++){
            if (mAllPhotos.get(i).photoId == photoId){
                position = i;
                break;
            }
            if (!mUnlikePhotoIdList.contains(mAllPhotos.get(i).photoId)){
                insertPosition++;
            }
        }

        setBindingValue("dataList",
                ListInsertSingle.of(insertPosition, mAllPhotos.get(position)));
        mTotalWithoutUnlike = mTotalWithoutUnlike + 1;
        mUnlikePhotoIdList.remove(Integer.valueOf(photoId));
        fireEvent(VME_UPDATE_TOTAL_WITHOUT_UNLIKE_COUNT);

    }

    /**
     * Commits pending unlikes. Every photo whose id is pending leaves mAllPhotos and lowers
     * mTotalCount by one, and then the pending list is cleared. mTotalWithoutUnlike already
     * dropped in unlike(), so it is not touched here.
     */
    public void removeUnlikeItems() {
        if (CollectionUtil.isEmpty(mUnlikePhotoIdList)){
            return;
        }

        if (CollectionUtil.isEmpty(mAllPhotos)){
            return;
        }

        int size = mAllPhotos.size();
        // Walking backwards keeps the indices of items not yet visited stable while earlier items
        // are removed.
        for (int i=size-1; i>=0; i--){
            if (mUnlikePhotoIdList.contains(mAllPhotos.get(i).photoId)){
                mAllPhotos.remove(i);
                mTotalCount = mTotalCount - 1;
            }
        }
        mUnlikePhotoIdList.clear();

        fireEvent(VME_UPDATE_TOTAL_COUNT);
    }

    /**
     * Takes the user and id from the session and resets the model's first-load state. It then
     * empties both the bound list and mAllPhotos so the previous content is gone before the
     * reload.
     */
    void onUserLogin() {
        mUser = UserSession.getInstance().getUser();
        mUserId = UserSession.getInstance().getUserId();
        mModel.setUserId(mUserId);
        mModel.resetFirstLoad();
        setBindingValue("dataList", Collections.<UserPhoto>emptyList());
        mAllPhotos.clear();
        refresh();
    }

    void resetFirstTimeToRefresh() {
        if (mModel != null){
            mModel.resetFirstLoad();
        }
    }

    @Override
    protected void onRefreshList(List<UserPhoto> loadedData) {
        super.onRefreshList(loadedData);
        mAllPhotos.clear();
        if (!CollectionUtil.isEmpty(loadedData)) {
            mAllPhotos.addAll(loadedData);
        }

        // The without-unlike total restarts from the total that the base class holds after this
        // refresh.
        mTotalWithoutUnlike = mTotalCount;
        fireEvent(VME_UPDATE_TOTAL_COUNT);
    }

    @Override
    protected void onLoadMoreList(List<UserPhoto> loadedData) {
        super.onLoadMoreList(loadedData);
        // Only non-empty pages are added to mAllPhotos and announced.
        if (CollectionUtil.isEmpty(loadedData)) {
            return;
        }

        if (!CollectionUtil.isEmpty(loadedData)) {
            mAllPhotos.addAll(loadedData);
        }
        fireEvent(VME_LOAD_MORE_DATA, loadedData);
    }

    @Override
    protected void setLoadingState(State state) {
        super.setLoadingState(state);
        if (state == State.STATE_NO_MORE_DATA) {
            fireEvent(VME_NO_MORE_DATA);
        }
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    public void requestDelete(final UserPhoto photo) {
        if (photo == null){
            fireEvent(VME_DELETE_FAILURE);
            return;
        }
        fireEvent(VME_DELETE_START);
        mDeletePersonalPhotoModel.deletePhoto(photo.photoId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) throws Exception {
                        UserPhotoListViewModel.this.delete(photo.photoId);
                        fireEvent(VME_DELETE_SUCCESS, photo);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.d("delete photo error: " + Log.getStackTraceString(throwable));
                        fireEvent(VME_DELETE_FAILURE);
                    }
                });
    }

    void updateUserPhoto(UserPhoto photo) {
    }

    public int getTotalWithoutUnlike(){
        return mTotalWithoutUnlike;
    }

    @Override
    public void onCleared() {
        super.onCleared();
    }
}
