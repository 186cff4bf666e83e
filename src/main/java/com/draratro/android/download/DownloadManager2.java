/*
 * Process-wide registry that starts each download task once per key. addTask stores the task in a
 * concurrent map, attaches a callback that removes it again on success or failure, then picks an
 * engine from the task type and starts it. Engines for each type are created lazily by the
 * Glide-based factory and shared by all tasks of that type.
 */
package com.draratro.android.download;

import com.draratro.android.download.engine.DownloadEngine;
import com.draratro.android.download.engine.DownloadEngineFactory;
import com.draratro.android.download.glide.GlideDownloadEngineFactory;
import com.draratro.android.log.AppLogger;

import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager2 {
    /**
     * Keyed by DownloadTask.getKey; an entry lives from addTask until its success or failure
     * callback runs.
     */
    private ConcurrentHashMap<String, DownloadTask> taskMap = new ConcurrentHashMap<>();//正在执行的下载任务集合
    private DownloadEngine foregroundEngine;//前台下载引擎
    private DownloadEngine backgroundEngine;
    private DownloadEngine keepAliveEngine;
    private static ForegroundDetector foregroundDetector;
    private DownloadEngineFactory engineFactory = new GlideDownloadEngineFactory();

    /**
     * The holder class is loaded on the first getInstance call, so the instance is built lazily
     * and once, with class initialization guarding concurrent callers.
     */
    private static class InstanceHolder {
        private static DownloadManager2 instance = new DownloadManager2();
    }

    public static DownloadManager2 getInstance() {
        return InstanceHolder.instance;
    }

    private boolean containsTask(String key) {
        return taskMap.containsKey(key);
    }

    public void addTask(DownloadTask task) {
        if (task == null) {
            return;
        }
        // putIfAbsent makes the check and insert atomic; a second task with the same key while the
        // first is running is ignored and never started.
        if (taskMap.putIfAbsent(task.getKey(), task) == null) {
            AppLogger.debug("添加下载任务到Manager");
            // Attached before the engine starts, so the removal callback is in place for any
            // result; removing the entry lets the same key be added again later.
            task.callback(new DownloadCallback() {
                @Override
                public void onTaskSuccess(DownloadTask task) {
                    super.onTaskSuccess(task);
                    task.removeCallback(this);
                    taskMap.remove(task.getKey());
                    AppLogger.info("下载成功,从Manager移除任务");
                }

                @Override
                public void onTaskProgress(DownloadTask task, float value) {

                }

                @Override
                public void onTaskFailed(DownloadTask task, Throwable cause) {
                    super.onTaskFailed(task, cause);
                    task.removeCallback(this);
                    taskMap.remove(task.getKey());
                    AppLogger.info("下载失败,从Manager移除任务");
                }

            });
            //选择任务引擎
            DownloadEngine downloadEngine = selectEngine(task);
            task.setEngine(downloadEngine);
            downloadEngine.startTask(task);
        }
    }

    private DownloadEngine selectEngine(DownloadTask task) {
        // Type 0 is foreground, 1 background, 2 keep-alive; any other value gets null here.
        switch (task.getType()) {
            case 0: // 前台
                return getForegroundEngine();
            case 1: // 后台
                return getBackgroundEngine();
            case 2: // 保活
                return getKeepAliveEngine();
        }
        return null;
    }

    /**
     * Synchronized so two threads asking for the first engine of a type share one instance.
     */
    private synchronized DownloadEngine getForegroundEngine() {
        if (foregroundEngine == null) {
            foregroundEngine = engineFactory.createForegroundEngine(foregroundDetector);
        }
        return foregroundEngine;
    }

    private synchronized DownloadEngine getBackgroundEngine() {
        if (backgroundEngine == null) {
            backgroundEngine = engineFactory.createBackgroundEngine(foregroundDetector);
        }
        return backgroundEngine;
    }

    private synchronized DownloadEngine getKeepAliveEngine() {
        if (keepAliveEngine == null) {
            keepAliveEngine = engineFactory.createKeepAliveEngine(foregroundDetector);
        }
        return keepAliveEngine;
    }

}
