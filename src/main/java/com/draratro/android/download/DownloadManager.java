/*
 * A single process-wide instance, created by the holder class on the first getInstance call, runs
 * started download tasks at most three at a time. It gives them one shared HTTP client with a 15 s
 * connect and 30 s read timeout.
 */
package com.draratro.android.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 下载队列：下载任务在这里的线程池上执行，共用一个 OkHttpClient（不签名、不缓存）。
 */
public class DownloadManager {

    private static class Holder {
        private static final DownloadManager INSTANCE = new DownloadManager();
    }

    /**
     * A fixed pool of three threads, so further tasks wait in the pool's queue until a thread is
     * free.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static DownloadManager getInstance() {
        return Holder.INSTANCE;
    }

    private DownloadManager() {
    }

    /**
     * Starts a download request for the url (see {@link Downloader}).
     */
    public static Downloader.Builder create(String url) {
        return Downloader.create(url);
    }

    OkHttpClient getClient() {
        return mClient;
    }

    /**
     * Package-private and reached from DownloadTask.start, which makes sure a task is queued only
     * once.
     */
    void enqueue(DownloadTask task) {
        mExecutor.execute(task::run);
    }
}
