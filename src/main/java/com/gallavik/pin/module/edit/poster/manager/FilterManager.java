/*
 * Supplies GPUImage lookup filters by id. If ResourceManager reports the filter's lookup image as
 * ready on disk, it is decoded through Glide's bitmap pool into a LookupFilter and emitted at
 * once. Otherwise, on subscription, a PhotoFilterDownload fetches the resource from the given url,
 * and the filter is built from the downloaded file once the download succeeds. A single instance
 * is reached through a holder class.
 */
package com.gallavik.pin.module.edit.poster.manager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.evroza.android.filter.LookupFilter;
import com.evroza.android.poster.iface.IFilterManager;
import com.evroza.android.tiltshift.BitmapUtils;
import com.draratro.android.app.AppContext;
import com.gallavik.pin.module.edit.poster.element.AbsResourceDownload;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.edit.poster.filter.PhotoFilterDownload;
import com.gallavik.pin.module.edit.poster.filter.pojo.PhotoFilter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class FilterManager implements IFilterManager {

    private FilterManager() {

    }

    /**
     * The holder class is first loaded by getInstance, so the instance is created lazily, and JVM
     * class initialization makes it exactly once.
     */
    private static class FilterManagerHolder {
        private static FilterManager instance = new FilterManager();
    }

    public static FilterManager getInstance() {
        return FilterManagerHolder.instance;
    }


    /**
     * In the ready case the bitmap is decoded on the calling thread before anyone subscribes. In
     * the download case nothing happens until subscription, and each subscription starts a new
     * download.
     */
    @Override
    public Observable<GPUImageFilter> getFilter(final long id, final String url) {
        final BitmapPool pool = Glide.get(AppContext.getContext()).getBitmapPool();
        if (ResourceManager.isFileReady("filter", id)) {
            String filterPath = ResourceManager.getFilePath("filter", id);
            return Observable.just(
                    new LookupFilter(BitmapUtils.decodeWithPool(pool, filterPath),
                            true));
        }
        return Observable.create(new ObservableOnSubscribe<GPUImageFilter>() {
            @Override
            public void subscribe(final ObservableEmitter<GPUImageFilter> emitter) throws Exception {
                //下载配置资源
                PhotoFilter sticker = new PhotoFilter();
                sticker.filterId = id;
                sticker.resUrl = url;
                PhotoFilterDownload download = new PhotoFilterDownload(sticker);
                download.setListener(new AbsResourceDownload.IDownloadListener<PhotoFilter>() {
                    @Override
                    public void onProgress(PhotoFilter resource, float progress) {

                    }

                    @Override
                    public void onDownloadSuccess(PhotoFilter resource) {
                        // Decodes the file at the path ResourceManager gives for this id, read
                        // only after the download reports success.
                        LookupFilter lookupFilter =
                                new LookupFilter(BitmapUtils.decodeWithPool(pool,
                                        ResourceManager.getFilePath("filter", id))
                                        , true);
                        emitter.onNext(lookupFilter);
                        emitter.onComplete();
                    }

                    @Override
                    public void onDownloadFailed(PhotoFilter resource, Throwable e) {
                        // A failed download reaches subscribers as onError, with no retry.
                        emitter.onError(e);
                    }
                });
                download.start();
            }
        });
    }
}
