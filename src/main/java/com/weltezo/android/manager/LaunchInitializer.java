/*
 * Runs the app's first-launch startup work, started by start(). Any cached init config is applied
 * at once. A fresh config is then fetched on a pool thread, retried on failure and saved for the
 * next launch. Poster drafts are loaded, then saved publish info, and pending publishes resume.
 * Cover-effect resources are unpacked from assets only when no cache exists.
 */
package com.weltezo.android.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.weltezo.android.polo.InitConfigData;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.utils.GsonListStore;
import com.gallavik.pin.module.edit.poster.effect.EffectResourceCache;
import com.gallavik.pin.module.edit.poster.manager.DraftManager;
import com.gallavik.pin.module.edit.poster.publish.PosterPublishManager;
import com.gallavik.pin.module.edit.poster.publish.PublishInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 首次启动初始化加载管理器
 */
public class LaunchInitializer {

    private static LaunchInitializer instance;
    /**
     * With no core threads and a SynchronousQueue, each task runs on an idle pool thread or on a
     * new one. Idle threads end after 60 seconds, so the pool empties once startup work is done.
     */
    private ExecutorService executor = new ThreadPoolExecutor(
            0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> newLaunchThread(r));
    private static Thread newLaunchThread(Runnable r) {
        return new Thread(r, "Launch task");
    }

    private LaunchInitializer() {
    }

    public static LaunchInitializer getInstance() {
        if (instance == null) {
            instance = new LaunchInitializer();
        }
        return instance;
    }

    public void start() {
        // The local config is applied first so that AppContext has a config before the network
        // reply, which overwrites it when it arrives.
        loadLocalConfig();
        fetchInitConfig();
        loadPosterDraftsAsync();
        checkCoverEffect();

    }

    private void loadLocalConfig() {
        // Uses the same key the fetch task writes, so the config saved on one launch is applied on
        // the next.
        String json = SpUtils.getString(AppContext.getContext(), "key_init_config_data");
        if (!TextUtils.isEmpty(json)) {
            try {
                // Malformed JSON is caught and only logged. A null parse result leaves the current
                // config untouched.
                InitConfigData initConfigData = GsonListStore.gson.fromJson(json, InitConfigData.class);
                if (initConfigData != null) {
                    AppContext.setInitConfig(initConfigData);
                }
            } catch (Exception e) {
                AppLogger.info("failed to load local init data: %s", e.getMessage());
            }
        }
    }

    private void fetchInitConfig() {
        executor.execute(initConfigTask);
    }

    /**
     * One Runnable instance is reused for every retry, so retryCount carries across attempts and
     * across calls to start().
     */
    private Runnable initConfigTask = new Runnable() {
        int retryCount = 0;

        @Override
        @SuppressLint("CheckResult")
        public void run() {
            final Context context = AppContext.getContext();

            ApiManager.getInstance().getApiService().getInitConfigList()
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new Consumer<InitConfigData>() {
                        @Override
                        public void accept(InitConfigData data) throws Exception {
                            // The config is applied in memory before being saved, so the current
                            // session uses it at once.
                            com.draratro.android.app.AppContext.setInitConfig(data);
                            String initConfigDataJson = GsonListStore.gson.toJson(data);
                            SpUtils.putString(context, "key_init_config_data", initConfigDataJson);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // retry up to two more times
                            if (retryCount < 2) {
                                AppLogger.error("Get init config error, retry");
                                fetchInitConfig();
                                ++retryCount;
                            } else {
                                AppLogger.error("Get init config error");
                            }
                        }
                    });
        }
    };

    private void loadPosterDraftsAsync() {
        executor.execute(() -> loadPosterDraftInfo());
    }

    private static void loadPosterDraftInfo() {
        // A null observable means there is nothing to load, so no publish work is resumed.
        Observable loadPosterDraftInfoObservable = DraftManager.getInstance().loadDraftsFromDisk();
        if (loadPosterDraftInfoObservable == null) {
            AppLogger.info("loadPosterDraftInfoObservable is null");
            return;
        }
        AppLogger.info("loadPosterDraftInfoObservable is not null");
        // The drafts list is ignored. It only orders the steps, so publish info is read from disk
        // after each emitted draft list.
        loadPosterDraftInfoObservable.flatMap((Function<List, ObservableSource>) drafts
                -> loadPublishInfoSource(drafts))
                .subscribe((Consumer<List>) publishInfoList
                        -> handlePublishInfos(publishInfoList), (Consumer<Throwable>) e
                -> logPublishError(e));
    }

    private static ObservableSource loadPublishInfoSource(List drafts) throws Exception {
        Observable<List<PublishInfo>> loadPublishInfoFromDiskObservable =
                PosterPublishManager.getInstance().loadPublishInfoFromDisk();
        if (loadPublishInfoFromDiskObservable == null) {
            AppLogger.info("loadPosterPublishInfoFromDiskObservable is null");
            // The empty observable completes without emitting, so handlePublishInfos is never
            // called.
            return Observable.empty();
        }
        AppLogger.info("loadPosterPublishInfoFromDiskObservable is not null");
        return loadPublishInfoFromDiskObservable;
    }

    private static void handlePublishInfos(List publishInfoList) throws Exception {
        // A null or empty list is only logged. Publishing resumes only when at least one saved
        // publish info exists.
        if (publishInfoList == null || publishInfoList.isEmpty()) {
            AppLogger.info("loadPosterPublishInfoFromDiskObservable success, but list is empty");
        } else {
            AppLogger.info("loadPosterPublishInfoFromDiskObservable success, size: %d",
                    publishInfoList.size());
            for (Object item : publishInfoList) {
                // The list is raw-typed, so each item is cast to PublishInfo to read its draftId
                // for the log.
                PublishInfo posterPublishInfo = (PublishInfo) item;
                AppLogger.info("loadPosterPublishInfoFromDiskObservable posterPublishInfo id: %s",
                        posterPublishInfo.draftId);
            }
            AppLogger.info("continue publish");
            PosterPublishManager.getInstance().continuePublishInDisk();
        }
    }

    private static void logPublishError(Throwable e) throws Exception {
        AppLogger.error(Log.getStackTraceString(e));
    }

    private void checkCoverEffect() {
        // When a cache already exists, nothing is unpacked and no log is written.
        if (EffectResourceCache.getInstance().hasCache()) {
            return;
        }
        EffectResourceCache.getInstance()
                .unzipFromAssets()
                .delay(3, TimeUnit.SECONDS)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        AppLogger.info("Copy and unzip image cover effect file success");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.info("Copy and unzip image cover effect file failure: " + Log.getStackTraceString(throwable));
                    }
                });
    }
}
