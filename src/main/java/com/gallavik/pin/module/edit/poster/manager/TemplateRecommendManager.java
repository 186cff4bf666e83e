/*
 * Gets recommended templates for a photo. On subscription the photo is optionally compressed to
 * screen size, then uploaded to OSS to get an online URL. That URL and a count are sent to the
 * API, and the returned template list is cached in memory under the original path. A later call
 * with the same path whose cached list is non-empty returns the cache without uploading again. The
 * uploadTask field holds one upload at a time and is shared by the upload callbacks, disposal and
 * cancelUpload.
 */
package com.gallavik.pin.module.edit.poster.manager;

import android.os.Looper;
import android.util.Log;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.manager.oss.OSSException;
import com.weltezo.android.manager.oss.OSSUploadInfo;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.PictureProcessor;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.publish.listener.OnFileOSSUploadListener;
import com.draratro.android.publish.task.OssUploadTask;
import com.gallavik.pin.module.edit.poster.pojo.Template;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateRecommendManager {

    /**
     * Recommended templates keyed only by the original photo path, so a cached list is returned
     * whatever crop and count a later call passes. Entries are never removed, and the HashMap has
     * no locking.
     */
    private Map<String, List<Template>> templateCache;
    /**
     * The current OSS upload; each uploadPhoto subscription replaces it, and cancelUpload sets it
     * to null.
     */
    private OssUploadTask uploadTask;

    private TemplateRecommendManager() {
        templateCache = new HashMap<>();
    }

    private static class TemplateRecommendManagerHolder {
        private static TemplateRecommendManager instance = new TemplateRecommendManager();
    }

    public static TemplateRecommendManager getInstance() {
        return TemplateRecommendManagerHolder.instance;
    }

    /**
     * crop controls compression before the upload, and count is passed only to the API. An empty
     * cached list counts as a miss and starts a new upload.
     */
    public Observable<List<Template>> getRecTemplates(final String originalPath, final boolean crop, final int count) {
        List<Template> templateList = templateCache.get(originalPath);
        if (!CollectionUtil.isEmpty(templateList)) {
            AppLogger.info("originalPath = " + originalPath + ",templateList = " + templateList);
            return Observable.just(templateList);
        }
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                AppLogger.info("originalPath = " + originalPath);
                // The create block sets no scheduler, so compression runs on whatever thread
                // subscribes to the returned observable.
                if (crop) {
                    int scaleWid = DensityUtil.getScreenWidth();
                    int scaleHei = DensityUtil.getScreenHeight();
                    int scaleQuality = 70;

                    File compressFile = new File(AppContext.getContext().getCacheDir(), "img");
                    FileUtils.ensureDir(compressFile);
                    // Compresses to the screen's width and height at quality 70 into the cache
                    // directory's img folder, and takes the localPath of the first result, the
                    // only input.
                    String compressedPath = new PictureProcessor().compressPictures(Arrays.asList(originalPath),
                            scaleWid, scaleHei, scaleQuality, compressFile.getAbsolutePath()).get(0).localPath;

                    e.onNext(compressedPath);
                    e.onComplete();
                } else {
                    e.onNext(originalPath);
                    e.onComplete();
                }
            }
        })
                //上传图片,获取线上url用于模板推荐接口
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String cropPhotoPath) throws Exception {
                        AppLogger.info("upload start..." + "crop photo path" + cropPhotoPath);
                        AppLogger.info("upload  thread " + isMainThread());
                        return uploadPhoto(cropPhotoPath);
                    }
                })
                //从服务器获取推荐模板
                .flatMap(new Function<String, ObservableSource<List<Template>>>() {
                    @Override
                    public ObservableSource<List<Template>> apply(String photoUrl) throws Exception {
                        AppLogger.info("getRecTemplate start... oss photo url " + photoUrl);
                        AppLogger.info("getRecTemplate  thread " + isMainThread());
                        return fetchRecTemplates(photoUrl, count);
                    }
                })
                //缓存推荐模板
                .doOnNext(new Consumer<List<Template>>() {
                    @Override
                    public void accept(List<Template> recTemplateList) throws Exception {
                        AppLogger.info("recTemplateList = " + recTemplateList);
                        AppLogger.info("recTemplate  thread " + isMainThread());
                        // Writes the cache from whichever thread delivers the API result; it runs
                        // only when the API emits a list, so a failed upload or request caches
                        // nothing.
                        templateCache.put(originalPath, recTemplateList);
                    }
                });
    }

    /**
     * Creates the OSS task on subscription and turns its callbacks into stream events: success
     * emits the URL and completes, while failure and cancel become onError. Progress callbacks are
     * ignored.
     */
    private Observable<String> uploadPhoto(final String path) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                uploadTask = new OssUploadTask(path);
                uploadTask.setListener(new OnFileOSSUploadListener() {
                    @Override
                    public void onSuccess(String tag, OSSUploadInfo ossUploadInfo) {
                        emitter.onNext(ossUploadInfo.url);
                        emitter.onComplete();
                    }

                    @Override
                    public void onFailure(String tag, OSSUploadInfo ossUploadInfo, OSSException exception) {
                        AppLogger.error(Log.getStackTraceString(exception));
                        emitter.onError(exception);
                    }

                    @Override
                    public void onCancel(String url) {
                        emitter.onError(new Exception("canceled"));
                    }

                    @Override
                    public void onProgress(String tag, OSSUploadInfo ossUploadInfo, long currentSize, long totalSize) {

                    }
                });
                uploadTask.start();
            }
        }).doOnDispose(new Action() {
            @Override
            public void run() throws Exception {
                cancelUpload();
            }
        }).doOnNext(new Consumer<String>() {
            @Override
            public void accept(String uploadedUrl) throws Exception {
                clearUploadListener(uploadedUrl);
            }

            // Clears the listener of whatever task uploadTask holds now, which is the most
            // recently created one, so later callbacks from that task do not reach the emitter.
            public void clearUploadListener(String uploadedUrl) throws Exception {
                if (uploadTask != null) {
                    uploadTask.setListener(null);
                }
            }
        });
    }

    /**
     * The listener is removed before cancel(), so any callback fired by the cancel does not reach
     * the emitter; then the reference is dropped.
     */
    private void cancelUpload() {
        if (uploadTask != null) {
            uploadTask.setListener(null);
            uploadTask.cancel();
            uploadTask = null;
        }
    }

    /**
     * Sends the uploaded photo URL and count straight to the API with the request subscribed on an
     * IO thread; caching is done by the caller in getRecTemplates.
     */
    private Observable<List<Template>> fetchRecTemplates(String photoUrl, int count) {
        return ApiManager.getInstance().getApiService().getRetTemplateList(photoUrl, count)
                .compose(RxSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    /**
     * True when the current thread's looper is the main looper; used only in the thread log lines.
     */
    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

}
