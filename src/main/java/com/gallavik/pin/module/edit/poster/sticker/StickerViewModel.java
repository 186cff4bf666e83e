/*
 * Loads the stickers of one package, from local storage if StickerManager reports it downloaded,
 * and otherwise by downloading it first and then reading it from disk. The result is published
 * under KEY_STICKER_LIST on the main thread. setStickerPackage must be called before
 * loadStickerList, because the loading path reads the package's id and file path. Errors from
 * either path are only logged.
 */
package com.gallavik.pin.module.edit.poster.sticker;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.module.edit.poster.manager.StickerManager;
import com.gallavik.pin.module.edit.poster.pojo.Sticker;
import com.gallavik.pin.module.edit.poster.pojo.StickerPackage;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class StickerViewModel extends BaseViewModel {
    final static String KEY_STICKER_LIST = "key_sticker_list";

    private StickerPackage mStickerPackage;

    public StickerViewModel(@NonNull Application application) {
        super(application);
    }


    /**
     * Must be called before loadStickerList; StickerFragment only calls both when its arguments
     * hold a package.
     */
    public void setStickerPackage(StickerPackage stickerPackage) {
        mStickerPackage = stickerPackage;
    }

    /**
     * Subscribing on the IO scheduler puts the disk read or download off the main thread; the
     * result and any error are handled on the main thread.
     */
    public void loadStickerList() {
        loadDownloadSticker(mStickerPackage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(this.<List<Sticker>>bindUntilDestroy())
                .subscribe(new Consumer<List<Sticker>>() {
                    @Override
                    public void accept(List<Sticker> stickers) throws Exception {
                        setBindingValue(KEY_STICKER_LIST, stickers);
                        AppLogger.info("stickers " + stickers.size() + "first = " + CollectionUtil.getFirst(stickers));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                    }
                });
    }

    /**
     * The downloaded check and the path log run when this method is called, not when the
     * Observable is subscribed, so the choice of branch is fixed at that moment.
     */
    private Observable<List<Sticker>> loadDownloadSticker(StickerPackage stickerPackage) {
        AppLogger.info("getStickerPackagePath = " + StickerManager.getInstance().getPackageFilePath(stickerPackage));
        if (StickerManager.getInstance().isPackageDownloaded(stickerPackage.packageId)) {
            return Observable.create(new ObservableOnSubscribe<List<Sticker>>() {
                @Override
                public void subscribe(ObservableEmitter<List<Sticker>> emitter) throws Exception {
                    // Runs at subscription time, on the IO thread given by loadStickerList, and
                    // emits the whole list as a single item.
                    List<Sticker> stickerList = StickerManager.getInstance().loadStickers(stickerPackage.packageId);
                    AppLogger.info("loadDownloadSticker " + stickerList.size());
                    emitter.onNext(stickerList);
                    emitter.onComplete();
                }
            });
        } else {
            AppLogger.info("loadRemoteSticker...");
            return loadRemoteSticker(stickerPackage);
        }
    }


    /**
     * After the download emits, this returns to loadDownloadSticker with the emitted package. That
     * call takes the disk branch when the manager now reports the package as downloaded.
     */
    private Observable<List<Sticker>> loadRemoteSticker(StickerPackage stickerPackage) {
        // download the package, then read the stickers from disk
        return StickerManager.getInstance().downloadPackage(stickerPackage)
                .flatMap(new Function<StickerPackage, ObservableSource<List<Sticker>>>() {
                    @Override
                    public ObservableSource<List<Sticker>> apply(StickerPackage stickerPackage) throws Exception {
                        return loadDownloadSticker(stickerPackage);
                    }
                });
    }

}
