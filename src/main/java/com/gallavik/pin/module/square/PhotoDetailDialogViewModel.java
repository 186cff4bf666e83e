/*
 * Runs the detail, like, report and delete requests for one photo and turns taps on a detail item
 * into view-model events. Every outcome is reported as a fired VME_ event, so callers listen for
 * these constants rather than reading return values. The constructor creates one instance of each
 * request helper and then binds the item click handlers, so the handlers exist as soon as the
 * object does. Each request method checks for a null photo first. In that case it fires that
 * request's failure event and returns without contacting the server. Otherwise it subscribes and
 * fires the success or failure event from the callback.
 */
package com.gallavik.pin.module.square;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.draratro.android.http.Response;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.common.api.LikeApi;
import com.gallavik.pin.common.api.ReportApi;
import com.gallavik.pin.module.user.post.CountHolder;
import com.gallavik.pin.module.user.post.PositionHolder;
import com.gallavik.pin.module.user.post.UserPhoto;
import com.gallavik.pin.module.user.post.UserPhotoDeleter;

import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

public class PhotoDetailDialogViewModel extends BaseViewModel {

  /**
   * Item event names that doBinding maps to handlers; the VME_ names below are what listeners
   * actually receive.
   */
  static final String ITEM_CLICK_AVATAR = "item_click_avatar";
  static final String ITEM_CLICK_NAME = "item_click_name";
  static final String ITEM_CLICK_MORE = "item_click_more";
  static final String ITEM_CLICK_LIKE = "item_click_like";
  static final String ITEM_CLICK_APPLY = "item_click_apply";
  public static final String ITEM_CLICK_BLANK = "item_click_blank";
  public static final String VME_GET_PHOTO_DETAIL_SUCCESS = "vme_get_photo_detail_success";
  static final String VME_GET_PHOTO_DETAIL_FAILURE = "vme_get_photo_detail_failure";
  public static final String VME_AVATAR_CLICK = "vme_avatar_click";
  public static final String VME_MORE_CLICK = "vme_more_click";
  public static final String VME_LIKE_CLICK = "vme_like_click";
  public static final String VME_APPLY_CLICK = "vme_apply_click";
  public static final String VME_BLANK_CLICK = "vme_blank_click";
  static final String VME_LIKE_SUCCESS = "vme_like_success";
  static final String VME_LIKE_FAILURE = "vme_like_failure";
  static final String VME_REPORT_FAILURE = "vme_report_failure";
  static final String VME_REPORT_SUCCESS = "vme_report_success";
  public static final String VME_DELETE_SUCCESS = "vme_delete_success";
  public static final String VME_DELETE_FAILURE = "vme_delete_failure";

  /**
   * One request helper per operation, created in the constructor and reused for every call on this
   * view model.
   */
  private PhotoDetailModel mPhotoDetailModel;
  private ReportApi mReportModel;
  private LikeApi mLikeModel;
  private UserPhotoDeleter mDeletePersonalPhotoModel;

  public PhotoDetailDialogViewModel(Application application) {
    super(application);
    mPhotoDetailModel = new PhotoDetailModel();
    mReportModel = new ReportApi();
    mLikeModel = new LikeApi();
    mDeletePersonalPhotoModel = new UserPhotoDeleter();
    doBinding();
  }

  /**
   * Each handler forwards only the item position and drops data, extra and view. Avatar and name
   * taps both fire VME_AVATAR_CLICK, so a listener can't tell which one was tapped.
   */
  private void doBinding() {
    bindListItemViewEventHandler(ITEM_CLICK_AVATAR, new ListItemViewEventHandler() {
      @Override
      public void onListItemViewEvent(String event, int position, Object data, Object extra, Object view) {
        fireEvent(VME_AVATAR_CLICK, position);
      }
    });
    bindListItemViewEventHandler(ITEM_CLICK_NAME, new ListItemViewEventHandler() {
      @Override
      public void onListItemViewEvent(String event, int position, Object data, Object extra, Object view) {
        fireEvent(VME_AVATAR_CLICK, position);
      }
    });
    bindListItemViewEventHandler(ITEM_CLICK_MORE, new ListItemViewEventHandler() {
      @Override
      public void onListItemViewEvent(String event, int position, Object data, Object extra, Object view) {
        fireEvent(VME_MORE_CLICK, position);
      }
    });
    bindListItemViewEventHandler(ITEM_CLICK_LIKE, new ListItemViewEventHandler() {
      @Override
      public void onListItemViewEvent(String event, int position, Object data, Object extra, Object view) {
        fireEvent(VME_LIKE_CLICK, position);
      }
    });
    bindListItemViewEventHandler(ITEM_CLICK_APPLY, new ListItemViewEventHandler() {
      @Override
      public void onListItemViewEvent(String event, int position, Object data, Object extra, Object view) {
        fireEvent(VME_APPLY_CLICK, position);
      }
    });
    bindListItemViewEventHandler(ITEM_CLICK_BLANK, new ListItemViewEventHandler() {
      @Override
      public void onListItemViewEvent(String event, int position, Object data, Object extra, Object view) {
        fireEvent(VME_BLANK_CLICK, position);
      }
    });
  }

  /**
   * A null photo fires the same failure event as a failed request, so the caller has a single
   * failure path. No observeOn is added here because loadPhotoDetail already delivers on the main
   * thread.
   */
  @SuppressLint({"AutoDispose", "CheckResult"})
  public void requestPhotoDetail(UserPhoto userPhoto) {
    if (userPhoto == null) {
      fireEvent(VME_GET_PHOTO_DETAIL_FAILURE);
      return;
    }
    mPhotoDetailModel.loadPhotoDetail(userPhoto.photoId)
      .subscribe(new Consumer<UserPhoto>() {
        @Override
        public void accept(UserPhoto info) throws Exception {
          // The photo fetched from the server is passed on, not the one given as the argument.
          fireEvent(VME_GET_PHOTO_DETAIL_SUCCESS, info);
        }
      }, new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
          AppLogger.d("Get photo detail fail: " + Log.getStackTraceString(throwable));
          fireEvent(VME_GET_PHOTO_DETAIL_FAILURE);
        }
      });
  }

  @SuppressLint({"AutoDispose", "CheckResult"})
  public void like(UserPhoto userPhoto, int type) {
    if (userPhoto == null) {
      fireEvent(VME_LIKE_FAILURE);
      return;
    }
    // Results are moved to the main thread before the callbacks run, so both fireEvent and the
    // EventBus posts happen there.
    mLikeModel.requestLike(userPhoto.photoId, 1, type)
      .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
      .subscribe(new Consumer<Response>() {
            @Override
            public void accept(Response likeUserListBeanResponse) throws Exception {
              // type 1 posts a PositionHolder and any other value posts a CountHolder. Both carry
              // the photo id and are posted before VME_LIKE_SUCCESS is fired.
              if (type == 1) {
                EventBus.getDefault().post(new PositionHolder(userPhoto.photoId));
              } else {
                EventBus.getDefault().post(new CountHolder(userPhoto.photoId));
              }
              fireEvent(VME_LIKE_SUCCESS);
            }
          },
        new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            AppLogger.d("------like photo failure: " + Log.getStackTraceString(throwable));
            fireEvent(VME_LIKE_FAILURE);
          }
        });
  }

  /**
   * reason is sent with the report. The response body is ignored: only success or failure is
   * fired.
   */
  @SuppressLint({"AutoDispose", "CheckResult"})
  public void report(UserPhoto userPhoto, String reason) {
    if (userPhoto == null) {
      fireEvent(VME_REPORT_FAILURE);
      return;
    }
    mReportModel.requestReport(userPhoto.photoId, 1, reason)
      .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
      .subscribe(new Consumer<Response>() {
            @Override
            public void accept(Response likeUserListBeanResponse) throws Exception {
              fireEvent(VME_REPORT_SUCCESS);
            }
          },
        new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            AppLogger.d("------report photo failure: " + Log.getStackTraceString(throwable));
            fireEvent(VME_REPORT_FAILURE);
          }
        });
  }

  /**
   * On success the photo that was passed in is sent with VME_DELETE_SUCCESS, so listeners know
   * which one went. Unlike the other requests, a failure here is not logged.
   */
  @SuppressLint({"AutoDispose", "CheckResult"})
  public void delete(UserPhoto userPhoto) {
    if (userPhoto == null) {
      fireEvent(VME_DELETE_FAILURE);
      return;
    }
    mDeletePersonalPhotoModel.deletePhoto(userPhoto.photoId)
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Response>() {
              @Override
              public void accept(Response likeUserListBeanResponse) throws Exception {
                fireEvent(VME_DELETE_SUCCESS, userPhoto);
              }
            },
            new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                fireEvent(VME_DELETE_FAILURE);
              }
            });
  }
}
