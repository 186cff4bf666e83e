/*
 * Keeps splash-screen ads. It fetches the list for a location from the API and keeps only ads that
 * have an image URL and an end time still in the future. It downloads each image through Glide and
 * stores the list as JSON in shared preferences through AdLocalStore. An in-memory map from ad id,
 * filled from storage by loadCachedAds and after each download, lets a new fetch reuse an earlier
 * image path when the URL is unchanged. preload starts both steps asynchronously, so merging sees
 * only ads already loaded into memory.
 */
package com.draratro.android.manager;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.weltezo.android.polo.AD;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.GsonListStore;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SplashManager {
    /**
     * LongSparseArray has no locking of its own, so every read and write is done while holding
     * this manager's monitor.
     */
    private LongSparseArray<AD> adCache = new LongSparseArray<>();
    private AdLocalStore adStore = new AdLocalStore();

    public static SplashManager getInstance() {
        return Holder.instance;
    }


    private static class Holder {
        private static SplashManager instance = new SplashManager();
    }

    private SplashManager() {
    }

    @SuppressLint("CheckResult")
    public void fetchSplashAds(String location) {
        // Each ad is stamped with the requested location before the list is saved.
        ApiManager.getInstance()
                .getApiService().getBannerAD(location)
                .compose(RxSchedulers.mainThread())
                .map(body -> bindLocation(location, body))
                .subscribe(adList -> {
                    onAdListReceived(adList);
                }, throwable -> {
                    logFetchError(throwable);
                });

    }

    /**
     * Changes the list in place and returns the same list object.
     */
    private static List bindLocation(String location, List body) throws Exception {
        for (AD item : (List<AD>) body) {
            item.location = location;
        }
        return body;
    }

    private void onAdListReceived(List ads) throws Exception {
        AppLogger.info("requestADList ads = " + ads);
        saveAdList((List<AD>) ads);
    }

    private static void logFetchError(Throwable throwable) throws Exception {
        AppLogger.error(Log.getStackTraceString(throwable));
    }

    public void requestSplashAds() {
        fetchSplashAds("splash");
    }

    /**
     * Loads the stored ads, then fetches the current ones.
     */
    public void preload() {
        loadCachedAds();
        requestSplashAds();
    }

    @SuppressLint("CheckResult")
    private void saveAdList(List<AD> adList) {
        if (adList == null) {
            return;
        }
        AppLogger.info("saveAdList adList = " + adList);
        // Splits the list into single ads, drops invalid ones, merges each with its cached copy
        // (downloading its image), gathers the results again, and saves them on an io thread.
        // saveAD replaces the whole stored list, so filtered-out ads are also removed from
        // storage.
        Observable.just(adList)
                .flatMapIterable(list -> toIterable(list))
                .filter(this::filterAd)
                .map(this::mergeLocalImage)
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(list -> persistAds(list)).subscribe(list -> logInserted(list), throwable -> logSaveError(throwable));

    }

    private boolean filterAd(AD ad) throws Exception {
        return isAdValid(ad);
    }

    private AD mergeLocalImage(AD it) throws Exception {
        AD oldAD;
        synchronized (this) {
            oldAD = adCache.get(it.id);
        }
        // The filter has already ensured bgImgUrl is non-empty. Example: cached ad 5 has URL U and
        // path P. A fetched ad 5 with URL U takes P, and its download is skipped if that file
        // exists; with URL U2 it keeps its own path and is downloaded again.
        if (oldAD != null && it.bgImgUrl.equals(oldAD.bgImgUrl)) {
            it.localImagePath = oldAD.localImagePath;
        }
        // The download runs on the calling io thread and blocks until it finishes, so persistAds
        // sees any path it set.
        downloadImage(it);
        return it;
    }

    private List persistAds(List newList) throws Exception {
        adStore.saveAD(newList);
        return newList;
    }

    private static void logInserted(List newList) throws Exception {
        AppLogger.info("insert adList success,");
    }

    private static void logSaveError(Throwable throwable) throws Exception {
        AppLogger.error(Log.getStackTraceString(throwable));
    }

    private boolean isAdValid(AD ad) {
        if (ad == null || TextUtils.isEmpty(ad.bgImgUrl)) {
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // An ad whose endTime equals or precedes the current time in milliseconds is dropped.
        return currentTimeMillis < ad.endTime;
    }


    @SuppressLint("CheckResult")
    public void loadCachedAds() {
        AppLogger.info("queryADList start...");
        long queryStart = System.currentTimeMillis();
        // Emits the stored list once. The cost log runs after onComplete, which means after
        // cacheAds has handled the list.
        Observable.<List<AD>>create(e -> {
            e.onNext(adStore.queryADs());
            e.onComplete();
            AppLogger.info("queryADList cost %d ms", System.currentTimeMillis() - queryStart);
        }).subscribeOn(Schedulers.io()).subscribe(list -> cacheAds(list), throwable -> logQueryError(throwable));
    }

    /**
     * Adds or replaces ads by id and never removes any, so ads deleted from storage remain in
     * memory.
     */
    private synchronized void cacheAds(List ret) throws Exception {
        for (AD item : (List<AD>) ret) {
            adCache.put(item.id, item);
        }
        AppLogger.info("queryADList mADSparseArray = " + adCache);
    }

    private static void logQueryError(Throwable throwable) throws Exception {
        AppLogger.error(Log.getStackTraceString(throwable));
    }

    @SuppressLint("CheckResult")
    private void downloadImage(AD ad) {
        AppLogger.info("start downloadADImage ad = " + ad);
        // An image already present at the local path is not downloaded again, and the cache is not
        // updated for that ad.
        if (FileUtils.exists(ad.localImagePath)) {
            AppLogger.info("local Image Path exist,%s  ", ad.localImagePath);
            return;
        }

        // No scheduler is set, so this chain runs synchronously on the thread that calls
        // downloadImage.
        Observable.just(ad).map((it) -> {
            return downloadFile(it);
        }).flatMapCompletable((file) -> {
            return cacheImage(ad, file);
        }).subscribe(() -> {
            onDownloadComplete(ad);
        }, (it) -> {
            logDownloadError(it);
        });

    }


    private static File downloadFile(AD it) throws Exception {

        // submit().get() blocks until Glide has the file or throws, and the error handler below
        // then logs the failure.
        return Glide.with(AppContext.getContext()).download(it.bgImgUrl).submit().get();
    }

    private Completable cacheImage(AD ad, File file) throws Exception {
        return Completable.fromAction(() -> updateLocalPath(ad, file));
    }

    /**
     * Setting the path on the shared AD object also changes the list that saveAdList saves
     * afterwards.
     */
    private void updateLocalPath(AD ad, File file) throws Exception {
        ad.localImagePath = file.getAbsolutePath();
        AppLogger.info("downloadADImage file = " + ad.localImagePath);
        adStore.updateAD(ad);
    }

    /**
     * The in-memory cache gets the ad only after a successful download and store update.
     */
    private synchronized void onDownloadComplete(AD ad) throws Exception {
        AppLogger.info("downloadADImage onComplete");
        adCache.put(ad.id, ad);
    }

    private static void logDownloadError(Throwable throwable) throws Exception {
        AppLogger.error(Log.getStackTraceString(throwable));
    }

    /**
     * Returns the list unchanged so flatMapIterable can emit each ad in turn.
     */
    private static Iterable<AD> toIterable(List<AD> list) throws Exception {
        return  list;
    }


    /**
     * Room annotations on an interface that AdLocalStore implements directly over shared
     * preferences.
     */
    @Dao
    public interface ADDao {
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        void saveAD(List<AD> adList);

        @Query("select * from ad")
        List<AD> queryADs();

        @Update
        void updateAD(AD ad);

    }

    /**
     * Stores the whole ad list as one JSON string under the key key_splash_ad; each write replaces
     * the previous string.
     */
    public class AdLocalStore implements ADDao {
        @Override
        public void saveAD(List<AD> adList) {
            SpUtils.putString(AppContext.getContext(), "key_splash_ad", GsonListStore.gson.toJson(adList));
        }

        @Override
        public List<AD> queryADs() {
            List<AD> result = new ArrayList<>();
            String cacheStr = SpUtils.getString(AppContext.getContext(), "key_splash_ad");
            // A missing or empty stored string gives an empty list.
            if (TextUtils.isEmpty(cacheStr)) return result;
            try {
                // On a parse failure the error is printed and an empty list is returned; fromJson
                // can also return null, which updateAD guards against.
                result = GsonListStore.gson.fromJson(cacheStr, new TypeToken<List<AD>>() {
                }.getType());
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void updateAD(AD ad) {
            List<AD> currAdList = queryADs();
            if (currAdList == null) {
                currAdList = new ArrayList<>();
            }
            // Replaces by id: entries with the same id are removed and the new ad is appended, so
            // an updated ad moves to the end of the list.
            CollectionUtil.removeIf(currAdList, it -> isSameAd(ad, it));
            currAdList.add(ad);
            SpUtils.putString(AppContext.getContext(), "key_splash_ad", GsonListStore.gson.toJson(currAdList));

        }

        private boolean isSameAd(AD ad, AD it) {
            return ad.id == it.id;
        }
    }
}
