/*
 * Holds the state behind the filter picker and publishes it through binding values and events. The
 * list comes from the recommendation request, or from a locally built list when that request
 * fails, and is set whole under DATA_LIST. Later changes to single rows, such as download state,
 * selection or a new preview bitmap, are sent as UpdateSingle values on the same key. Work that
 * touches files or decodes images runs on the io scheduler and publishes on the main thread. One
 * decoded thumbnail of the current image is shared by every downloaded filter, and the bitmap it
 * replaces is recycled after all rows are updated.
 */
package com.gallavik.pin.module.edit.poster.filter;

import android.annotation.SuppressLint;
import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.utils.collection.CollectionUtil;
import com.evroza.android.utils.FilterResources;
import com.evroza.android.utils.ImageUtils;
import com.weltezo.android.util.DensityUtil;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.module.edit.poster.element.AbsResourceDownload;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.edit.poster.filter.pojo.PhotoFilter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class FilterListViewModel extends BaseViewModel {

  /**
   * Caps how many times autoDownloadFilter starts a download for one filter object.
   */
  private static final int MAX_DOWNLOAD_RETRY_COUNT = 2;

  private FilterModel mModel = new FilterModel();

  /**
   * Null until a list arrives. Both loaders replace it, and the selection and preview methods walk
   * it.
   */
  private List<PhotoFilter> mFilterList;

  /**
   * -1 means no recommendation request has been made yet, so the first call always fetches.
   */
  private long mEmotionId = -1;
  private long mSceneId = -1;
  /**
   * Defaults to 0, which is the id both loaders give the first, original-image entry.
   */
  private long mCurSelectedFilterId;

  /**
   * Path of the last image whose thumbnail was requested. It is reset when decoding fails, so the
   * same path can be tried again.
   */
  private String mImagePath = "";

  /**
   * Thumbnail assigned as imageBmp to every filter whose resource file exists.
   */
  private Bitmap mCurrentBitmap;

  static final String DATA_LIST = "data_list";
  static final String KEY_ITEM_SELECTED_STATE = "key_item_selected_state";

  static final String VM_EVENT_REQUEST_DATA_SUCCESS = "vm_event_request_data_success";
  static final String VM_EVENT_REQUEST_DATA_FAILURE = "vm_event_request_data_failure";
  static final String VM_EVENT_DOWNLOAD_PHOTO_FILTER_SUCCESS = "vm_event_download_photo_filter_success";
  static final String VM_EVENT_DOWNLOAD_PHOTO_FILTER_FAILURE = "vm_event_download_photo_filter_failure";
  static final String VM_EVENT_DOWNLOAD_PHOTO_FILTER_PROGRESS = "vm_event_download_photo_filter_progress";

  public FilterListViewModel(Application app) {
    super(app);
  }

  @SuppressLint({"AutoDispose", "CheckResult"})
  void requestRecommendList(long emotionId, long sceneId) {
    // Skips the request only when both ids match the previous call and neither is -1. Calling with
    // (3, 5) twice fetches once, but calling with (-1, -1) fetches every time.
    if (mEmotionId == emotionId
        && mSceneId == sceneId
        && mEmotionId != -1
        && mSceneId != -1) {
      return;
    }
    // Stored before the request completes, so a repeat call with the same ids is skipped even if
    // this request later fails.
    mEmotionId = emotionId;
    mSceneId = sceneId;
    mModel.fetchRecommendFilters(mEmotionId, mSceneId)
        .subscribe(new Consumer<List<PhotoFilter>>() {
          @Override
          public void accept(List<PhotoFilter> data) throws Exception {
            handleRecommendList(data);
          }

          private void handleRecommendList(List<PhotoFilter> filters) throws Exception {
            // Replaces any earlier list, including a fallback one.
            mFilterList = filters;
            setBindingValue(DATA_LIST, mFilterList);
            fireEvent(VM_EVENT_REQUEST_DATA_SUCCESS);
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            handleRecommendError(throwable);
          }

          private void handleRecommendError(Throwable throwable) throws Exception {
            // 推荐列表拉取失败时退回本地滤镜列表, which fires the failure event itself if that fails too
            AppLogger.error("------request recommend filters error: " + Log.getStackTraceString(throwable));
            loadFilterData();
          }
        });

  }

  @SuppressLint({"AutoDispose", "CheckResult"})
  private void loadFilterData() {
    Observable.create(new ObservableOnSubscribe<List<PhotoFilter>>() {
      @Override
      public void subscribe(ObservableEmitter<List<PhotoFilter>> emitter) throws Exception {
        // An existing list is kept, so the fallback builds entries only when nothing is loaded.
        // Each built entry takes its position in FilterResources as its filterId, so index 0 gets
        // id 0, and takes its name from that string resource.
        if (CollectionUtil.isEmpty(mFilterList)) {
          mFilterList = new ArrayList<>();
          for (int i = 0; i < FilterResources.getFilterResources().length; i++) {
            int resId = FilterResources.getFilterResources()[i];
            final PhotoFilter photoFilter = new PhotoFilter();
            photoFilter.filterId = i;
            photoFilter.name = getString(resId);
            mFilterList.add(photoFilter);
          }
        }
        emitter.onNext(mFilterList);
        emitter.onComplete();
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<List<PhotoFilter>>() {
          @Override
          public void accept(List<PhotoFilter> photoFilters) throws Exception {
            handleFilterList(photoFilters);
          }

          private void handleFilterList(List<PhotoFilter> filters) throws Exception {
            mFilterList = filters;
            setBindingValue(DATA_LIST, mFilterList);
            fireEvent(VM_EVENT_REQUEST_DATA_SUCCESS);
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            handleFilterError(throwable);
          }

          private void handleFilterError(Throwable throwable) throws Exception {
            // Reached when building the list throws, or when the success handler above throws.
            fireEvent(VM_EVENT_REQUEST_DATA_FAILURE);
          }
        });
  }

  void downloadPhotoFilter(final PhotoFilter filter) {
    // A new download object is made per call. The listener captures filter, so the flag and
    // binding changes below apply to the object the caller passed.
    PhotoFilterDownload download = new PhotoFilterDownload(filter);
    download.setListener(new AbsResourceDownload.IDownloadListener<PhotoFilter>() {
      @Override
      public void onProgress(PhotoFilter resource, float progress) {
        handleDownloadProgress(resource, progress);
      }

      @Override
      public void onDownloadSuccess(PhotoFilter resource) {
        handleDownloadSuccess(resource);
      }

      @Override
      public void onDownloadFailed(PhotoFilter resource, Throwable throwable) {
        handleDownloadFailure(resource, throwable);
      }

      // Order matters: the success event carries the filter, then the row's flag is cleared and
      // republished, and then the preview is rebuilt from the shared bitmap now that the file
      // exists.
      private void handleDownloadSuccess(PhotoFilter resource) {
        fireEvent(VM_EVENT_DOWNLOAD_PHOTO_FILTER_SUCCESS, filter);
        filter.isDownloading = false;
        setBindingValue(DATA_LIST, UpdateSingle.of(filter));
        updateSingleFilterPreview(resource);
      }

      private void handleDownloadFailure(PhotoFilter resource, Throwable cause) {
        AppLogger.error("------download filter error: " + Log.getStackTraceString(cause));
        // The failure event carries no filter, so listeners learn only that some download failed.
        fireEvent(VM_EVENT_DOWNLOAD_PHOTO_FILTER_FAILURE);
        filter.isDownloading = false;
        setBindingValue(DATA_LIST, UpdateSingle.of(filter));
      }

      private void handleDownloadProgress(PhotoFilter resource, float progress) {
        fireEvent(VM_EVENT_DOWNLOAD_PHOTO_FILTER_PROGRESS, progress);
      }
    });
    // The flag is set right after start and published so the row shows its progress bar.
    // autoDownloadFilter checks this flag so it does not start a second download.
    download.start();
    filter.isDownloading = true;
    setBindingValue(DATA_LIST, UpdateSingle.of(filter));
  }

  boolean hasData() {
    return !CollectionUtil.isEmpty(mFilterList);
  }

  void updateCurrentSelectedFilterId(long filterId) {
    // -1 is treated as the original-image entry, id 0. Example: with 3 selected, a call with 5
    // deselects 3 and selects 5. A later call with 5 deselects nothing and republishes 5 as
    // selected.
    if (filterId == -1L) {
      filterId = 0L;
    }
    if (mCurSelectedFilterId != filterId) {
      updateFilterSelectedState(mCurSelectedFilterId, false);
    }
    mCurSelectedFilterId = filterId;
    updateFilterSelectedState(mCurSelectedFilterId, true);
  }

  /**
   * Finds the first entry with this id and stops there; an id that is not in the list changes
   * nothing. The update names the row's index and KEY_ITEM_SELECTED_STATE, so only that row's
   * selection binding runs, and the lambda keeps the bound item's flag in step.
   */
  private void updateFilterSelectedState(long filterId, boolean selected) {
    if (CollectionUtil.isEmpty(mFilterList)) {
      return;
    }
    int index = 0;
    for (PhotoFilter filter : mFilterList) {
      if (filter.filterId == filterId) {
        filter.isSelected = selected;
        setBindingValue(DATA_LIST, UpdateSingle.of(index, KEY_ITEM_SELECTED_STATE, (PhotoFilter item) -> {
          item.isSelected = selected;
          return item.isSelected;
        }));
        return;
      }
      index++;
    }
  }

  long getCurrentSelectedFilterId() {
    return mCurSelectedFilterId;
  }

  void clearSelectedItem() {
    // Id 0, the original-image entry, is never cleared here, so it stays selected.
    if (mCurSelectedFilterId != 0) {
      updateFilterSelectedState(mCurSelectedFilterId, false);
    }
  }

  @SuppressLint({"AutoDispose", "CheckResult"})
  void updateFilterImage(String imagePath) {

    // A repeated path is ignored, so the decode and the row updates run once per new image.
    if (mImagePath.equals(imagePath)) {
      return;
    }
    mImagePath = imagePath;
    // Captured before the decode replaces mCurrentBitmap, so the old thumbnail is recycled only
    // after every row has received the new one.
    final Bitmap previousBitmap = mCurrentBitmap;

    Observable.create(new ObservableOnSubscribe<Bitmap>() {
      @Override
      public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
        // Decodes a thumbnail sampled to a 60dp square. Every filter with a local file then
        // shares the new bitmap, and the old one is recycled on the main thread afterwards.
        int width = DensityUtil.dpToPx(60.0F);
        int height = width;
        mCurrentBitmap = ImageUtils.decodeSampledBitmap(imagePath, width, height, true);
        emitter.onNext(mCurrentBitmap);
        emitter.onComplete();
      }
    }).flatMap(new Function<Bitmap, ObservableSource<List<PhotoFilter>>>() {
      @Override
      public ObservableSource<List<PhotoFilter>> apply(Bitmap bitmap) throws Exception {
        // Uses whichever list is loaded at decode time. Observable.just rejects null, so calling
        // this before any list exists goes to the error handler.
        return Observable.just(mFilterList);
      }
    }).flatMapIterable(filters -> filters)
        .flatMap(new Function<PhotoFilter, ObservableSource<PhotoFilter>>() {
          @Override
          public ObservableSource<PhotoFilter> apply(PhotoFilter filter) throws Exception {
            // Filters that still have no local file get null, so the adapter shows their icon
            // instead of a filtered thumbnail.
            if (ResourceManager.isResourceFileExists(filter)) {
              filter.imageBmp = mCurrentBitmap;
            } else {
              // 如果资源文件不存在则置空
              filter.imageBmp = null;
            }
            return Observable.just(filter);
          }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<PhotoFilter>() {
          @Override
          public void accept(PhotoFilter filter) throws Exception {
            applyFilterItem(filter);
          }

          private void applyFilterItem(PhotoFilter filter) throws Exception {
            // One row update per filter, in list order.
            setBindingValue(DATA_LIST, UpdateSingle.of(filter));
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            handleFilterError(throwable);
          }

          private void handleFilterError(Throwable throwable) throws Exception {
            AppLogger.error(Log.getStackTraceString(throwable));
            // After a failure the previous bitmap is not recycled, because the completion action
            // never runs.
            mImagePath = "";
          }
        }, new Action() {
          @Override
          public void run() throws Exception {
            // Runs only after every row points at the new bitmap.
            releaseBitmap(previousBitmap);
          }
        });

  }

  @SuppressLint({"AutoDispose", "CheckResult"})
  void updateSingleFilterPreview(PhotoFilter filter) {
    Observable.create(new ObservableOnSubscribe<PhotoFilter>() {
      @Override
      public void subscribe(ObservableEmitter<PhotoFilter> emitter) throws Exception {
        if (ResourceManager.isResourceFileExists(filter)) {
          filter.imageBmp = mCurrentBitmap;
        }
        emitter.onNext(filter);
        emitter.onComplete();
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<PhotoFilter>() {
          @Override
          public void accept(PhotoFilter filter) throws Exception {
            applyUpdatedFilter(filter);
          }

          private void applyUpdatedFilter(PhotoFilter filter) throws Exception {
            setBindingValue(DATA_LIST, UpdateSingle.of(filter));
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            handlePreviewError(throwable);
          }

          private void handlePreviewError(Throwable throwable) throws Exception {
            AppLogger.error(Log.getStackTraceString(throwable));
          }
        });

  }

  private void releaseBitmap(Bitmap bitmap) {
    if (bitmap != null && !bitmap.isRecycled()) {
      bitmap.recycle();
    }
  }

  void autoDownloadFilter(PhotoFilter filter) {
    // Skips a filter that is already on disk, is the none entry, or is already downloading.
    if (ResourceManager.isResourceFileExists(filter)
        || filter.isNoneFilter()
        || filter.isDownloading) {
      return;
    }
    // retryCount counts the downloads started. Values 0 and 1 each start one, so a filter gets at
    // most two attempts; a failure does not reset the count.
    if (filter.retryCount < MAX_DOWNLOAD_RETRY_COUNT) {
      downloadPhotoFilter(filter);
      filter.retryCount++;
    }
  }

  PhotoFilter getNoneFilter() {
    // Relies on the first bound entry being the original-image one, which is where both loaders
    // place it. Returns null when nothing is bound.
    List<PhotoFilter> data = (List<PhotoFilter>) getBindingValue(DATA_LIST);
    if (CollectionUtil.isEmpty(data)) {
      return null;
    }
    return data.get(0);
  }

  /**
   * Changes only the model object and marks it modified. No binding update is sent, so no row is
   * redrawn. An unknown id is ignored.
   */
  void updateFilterIntensity(long filterId, float intensity) {
    List<PhotoFilter> data = (List<PhotoFilter>) getBindingValue(DATA_LIST);
    if (CollectionUtil.isEmpty(data)) {
      return;
    }
    for (PhotoFilter filter : data) {
      if (filter.filterId == filterId) {
        filter.intensity = intensity;
        filter.modified = true;
        break;
      }
    }
  }
}
