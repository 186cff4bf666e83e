/*
 * Loads the full detail for the photo the dialog was opened with, caches it and reports the result
 * to the fragment through named events sent with fireEvent. Callers must hand over the argument
 * with setSquareData or setUserPhoto before requestPhotoDetail, because the photo id comes from
 * one of them. Until a load succeeds, the getters fall back to null or 0. like and report send
 * requests for the loaded photo's id, observe the replies on the main thread and fire success or
 * failure events.
 */
package com.gallavik.pin.module.square;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import com.draratro.android.http.Response;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.module.edit.poster.pojo.SquareData;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.user.post.UserPhoto;
import com.gallavik.pin.module.user.userinfo.User;

import io.reactivex.functions.Consumer;

public class SquarePhotoDetailDialogViewModel extends BaseViewModel {
    /**
     * The fragment binds handlers to the two detail events by these names.
     */
    static final String VME_GET_PHOTO_DETAIL_SUCCESS = "vme_get_photo_detail_success";
    static final String VME_GET_PHOTO_DETAIL_FAILURE = "vme_get_photo_detail_failure";
    static final String VME_LIKE_SUCCESS = "vme_like_success";
    static final String VME_LIKE_FAILURE = "vme_like_failure";
    static final String VME_REPORT_SUCCESS = "vme_report_success";
    static final String VME_REPORT_FAILURE = "vme_report_failure";
    private com.gallavik.pin.common.api.ReportApi mReportModel;
    private com.gallavik.pin.common.api.LikeApi mLikeModel;
    /**
     * Stays null until a detail load succeeds, and the getters below check it.
     */
    private UserPhoto mPhotoDetail;
    /**
     * The argument UserPhoto, used only for its photoId when no SquareData was set.
     */
    private UserPhoto mConciseUserPhoto;
    private com.gallavik.pin.module.square.PhotoDetailModel mPhotoDetailModel;
    private SquareData mSquareData;

    public SquarePhotoDetailDialogViewModel(Application application) {
        super(application);
        mPhotoDetailModel = new com.gallavik.pin.module.square.PhotoDetailModel();
        mReportModel = new com.gallavik.pin.common.api.ReportApi();
        mLikeModel = new com.gallavik.pin.common.api.LikeApi();
    }

    void setSquareData(SquareData data) {
        mSquareData = data;
    }

    void setUserPhoto(UserPhoto userPhoto) {
        mConciseUserPhoto = userPhoto;
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    void requestPhotoDetail() {
        // Uses the SquareData's photoId when one was set, and otherwise the UserPhoto's, so one of
        // the two setters must have been called with a non-null value first.
        mPhotoDetailModel.loadPhotoDetail(mSquareData == null ? mConciseUserPhoto.photoId : mSquareData.photoId)
                .subscribe(new Consumer<UserPhoto>() {
                    @Override
                    public void accept(UserPhoto photo) throws Exception {
                        onPhotoDetail(photo);
                    }

                    public void onPhotoDetail(UserPhoto photo) throws Exception {
                        // Stored before the event fires, so handlers that call getTemplate or
                        // getCreator already see the new detail.
                        mPhotoDetail = photo;
                        fireEvent(VME_GET_PHOTO_DETAIL_SUCCESS, photo);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }

                    public void onError(Throwable throwable) throws Exception {
                        // Fires without a payload and leaves any earlier mPhotoDetail in place.
                        fireEvent(VME_GET_PHOTO_DETAIL_FAILURE);
                    }
                });
    }

    Template getTemplate() {
        return mPhotoDetail == null ? null : mPhotoDetail.templateInfo;
    }

    void updateLikeStatus(int newLike) {
        // Before the detail loads this is a no-op; the fragment updates the argument object
        // separately.
        if (mPhotoDetail == null) {
            return;
        }
        mPhotoDetail.isLiked = newLike;
    }

    int getLikeStatus() {
        // Reads as 0 (not liked) until the detail loads.
        return mPhotoDetail != null ? mPhotoDetail.isLiked : 0;
    }

    User getCreator() {
        return mPhotoDetail == null ? null : mPhotoDetail.userInfo;
    }

    int getPhotoId() {
        // Returns 0 before the detail loads, which the fragment's click stats then send as "0".
        return mPhotoDetail == null ? 0 : mPhotoDetail.photoId;
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    void like(int recall) {
        // recall: 0 取消点赞, 1 点赞
        int rType = 1;
        // Needs mPhotoDetail to be loaded, and the fragment calls this only after the
        // detail-success handler has run. rType is always 1 here.
        mLikeModel.requestLike(mPhotoDetail.photoId, rType, recall)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) throws Exception {
                        onLikeSuccess(response);
                    }

                    public void onLikeSuccess(Response response) throws Exception{
                        com.draratro.android.log.AppLogger.info("-------like photo success");

                        // Fired with no payload.
                        fireEvent(VME_LIKE_SUCCESS);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLikeFailure(throwable);
                    }

                    public void onLikeFailure(Throwable throwable) throws Exception {
                        com.draratro.android.log.AppLogger.error("------like photo failure: " + Log.getStackTraceString(throwable));

                        fireEvent(VME_LIKE_FAILURE);
                    }
                });
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    void report(String reason) {
        int rType = 1;
        // Same precondition as like: the report action is reachable only after the detail has
        // loaded. rType is always 1.
        mReportModel.requestReport(mPhotoDetail.photoId, rType, reason)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) throws Exception {
                        onReportSuccess(response);
                    }

                    public void onReportSuccess(Response response) throws Exception {
                        com.draratro.android.log.AppLogger.info("-------report photo success");

                        fireEvent(VME_REPORT_SUCCESS);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onReportFailure(throwable);
                    }

                    public void onReportFailure(Throwable throwable) throws Exception {
                        com.draratro.android.log.AppLogger.error("------report photo failure: " + Log.getStackTraceString(throwable));

                        fireEvent(VME_REPORT_FAILURE);
                    }
                });
    }
}
