/*
 * Describes and performs one HTTP file download. Downloader builds the task; it takes any number
 * of listeners and callbacks, and start hands it once to DownloadManager's pool. There run checks
 * the inputs, creates the folder, has fetch stream the body into the temp file, then swaps that
 * file in for the target. All events are posted to the main looper in order: listeners see start,
 * progress, then exactly one of success or failure. Callbacks hear progress and the outcome, but
 * not the start.
 */
package com.draratro.android.download;

import android.os.Handler;
import android.os.Looper;

import com.draratro.android.download.engine.DownloadEngine;
import com.draratro.android.log.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One file download (HTTP GET of url into filePath). The body goes to "filePath.tmp" first and is
 * renamed when complete, so filePath holds only whole files. Listeners hear of start, progress
 * (percent), success and failure on the main thread. Type: 0 foreground, 1 background,
 * 2 keep-alive (for the engines of DownloadManager2).
 */
public class DownloadTask {
    /**
     * Bound to the main looper, so every post lands on the main thread whichever thread runs the
     * task.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final String mUrl;
    private String mFilePath;
    /**
     * Copy-on-write lists let listeners be added from any thread while a posted event iterates
     * them. Adding the same listener twice makes it hear each event twice.
     */
    private final List<DownloadListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<DownloadCallback> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Volatile so isStarted on another thread sees the write, which start makes under the lock.
     */
    private volatile boolean mStarted;
    private int mType;
    private DownloadEngine mEngine;

    protected DownloadTask(String url, String filePath) {
        mUrl = url;
        mFilePath = filePath;
    }

    /**
     * One download per url and file.
     */
    public String getKey() {
        // For example, url "u" and path "/d/a.mp3" give "u|/d/a.mp3". Changing the path through
        // savePath changes the key.
        return mUrl + "|" + mFilePath;
    }

    public int getType() {
        return mType;
    }

    public DownloadTask setType(int type) {
        mType = type;
        return this;
    }

    public void setEngine(DownloadEngine engine) {
        mEngine = engine;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public DownloadTask savePath(String filePath) {
        mFilePath = filePath;
        return this;
    }

    public DownloadTask setListener(DownloadListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
        return this;
    }

    public DownloadTask listener(DownloadListener listener) {
        return setListener(listener);
    }

    public DownloadTask addDownloadListener(DownloadListener listener) {
        return setListener(listener);
    }

    public DownloadTask callback(DownloadCallback callback) {
        if (callback != null) {
            mCallbacks.add(callback);
        }
        return this;
    }

    public void removeCallback(DownloadCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Runs the download on the {@link DownloadManager}'s threads; a task runs once.
     */
    public DownloadTask start() {
        // The check and the set happen under one lock, so two racing calls queue the task only
        // once. A start after the task has finished does nothing either.
        synchronized (this) {
            if (mStarted) {
                return this;
            }
            mStarted = true;
        }
        DownloadManager.getInstance().enqueue(this);
        return this;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public DownloadTask enqueue() {
        return start();
    }

    protected void run() {
        // Posted before any work, so on the main thread start always comes before the progress and
        // outcome events that are posted later to the same looper.
        post(() -> {
            for (DownloadListener l : mListeners) {
                l.onTaskStart(this);
            }
        });
        File target = null;
        File tmp = null;
        try {
            // A missing url or path is reported as a failure through the usual events, not thrown
            // to the caller.
            if (mUrl == null || mFilePath == null) {
                throw new IllegalArgumentException("url and save path are required: " + mUrl + ", " + mFilePath);
            }
            target = new File(mFilePath);
            File dir = target.getParentFile();
            // exists is checked again after a failed mkdirs, so a folder made meanwhile by another
            // download is not taken as a failure.
            if (dir != null && !dir.exists() && !dir.mkdirs() && !dir.exists()) {
                throw new IOException("cannot create dir " + dir);
            }
            tmp = new File(mFilePath + ".tmp");
            fetch(tmp);
            // The old file is deleted only after the new content is fully in the temp file, so a
            // failed fetch leaves the previous file untouched.
            if (target.exists() && !target.delete()) {
                throw new IOException("cannot replace " + target);
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("cannot rename " + tmp + " to " + target);
            }
            AppLogger.info("download done: %s -> %s", mUrl, mFilePath);
            post(() -> {
                for (DownloadListener l : mListeners) {
                    l.onTaskSuccess(this);
                }
                for (DownloadCallback c : mCallbacks) {
                    c.onTaskSuccess(this);
                }
            });
        } catch (Throwable t) {
            // Removes a partial temp file. tmp is still null when the failure came before it was
            // named, and a failed delete is ignored.
            if (tmp != null) {
                tmp.delete();
            }
            AppLogger.error("download failed: %s, %s", mUrl, t);
            post(() -> {
                for (DownloadListener l : mListeners) {
                    l.onTaskFailed(this, t);
                }
                for (DownloadCallback c : mCallbacks) {
                    c.onTaskFailed(this, t);
                }
            });
        }
    }

    /**
     * Writes the url's content into file, reporting progress.
     */
    protected void fetch(File file) throws IOException {
        Request request = new Request.Builder().url(mUrl).get().build();
        Call call = DownloadManager.getInstance().getClient().newCall(request);
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message() + ": " + mUrl);
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("empty body: " + mUrl);
            }
            // contentLength is -1 when no length is given. In that case no percent is reported
            // during the copy and only the final 100 is sent.
            long total = body.contentLength();
            long done = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // Rounds down, so 5000 of 20000 bytes gives 25. Only changes are posted,
                        // so a download sends at most 101 progress events.
                        int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            notifyProgress(percent);
                        }
                    }
                }
            }
            // Makes every successful fetch report 100 exactly once, including for unknown lengths
            // and empty bodies.
            if (lastPercent != 100) {
                notifyProgress(100);
            }
        }
    }

    protected void notifyProgress(float percent) {
        post(() -> {
            for (DownloadListener l : mListeners) {
                l.onProgress(this, percent);
            }
            for (DownloadCallback c : mCallbacks) {
                c.onTaskProgress(this, percent);
            }
        });
    }

    private static void post(Runnable r) {
        sMainHandler.post(r);
    }

    @Override
    public String toString() {
        return "DownloadTask{url='" + mUrl + "', filePath='" + mFilePath + "'}";
    }
}
