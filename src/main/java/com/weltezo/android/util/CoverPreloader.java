/*
 * Preloads cover images into Glide's cache at low priority, a few at a time, for a fragment.
 * enqueueUrl skips empty URLs and ones already in the image cache, keeps at most 20 pending URLs
 * by dropping the oldest, and then calls processQueue. processQueue starts loads while URLs are
 * pending and the in-flight map is below a limit based on how long the last remote load took. Each
 * Glide listener removes its URL and calls processQueue again, so the queue drains as loads
 * finish. The fragment is held weakly, so the preloader does not keep it alive.
 */
package com.weltezo.android.util;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class CoverPreloader {

  private final Queue<String> pendingUrls = new LinkedList<>();

  /**
   * Loads now in flight, keyed by URL. Its size is what getConcurrencyLimit is compared against.
   */
  private final ConcurrentHashMap<String, Target<Bitmap>> loadingTargets = new ConcurrentHashMap<>();

  private WeakReference<Fragment> fragmentRef = null;

  // 上次加载预加载时长，动态调配预加载数量
  private long lastLoadDuration = 0L;

  private boolean paused = false;

  public CoverPreloader(Fragment fragment) {
    fragmentRef = new WeakReference<>(fragment);
  }

  /**
   * Subclasses can override this; returning false makes enqueueUrl and processQueue do nothing.
   */
  protected boolean isEnabled() {
    return true;
  }

  /**
   * Uses the fragment's activity for Glide while it still exists, so requests follow that
   * activity's lifecycle; otherwise it uses the application context. preload() loads into a target
   * with no view.
   */
  private Target<Bitmap> createTarget(String coverUrl, RequestListener<Bitmap> requestListener) {
    Fragment fragment = fragmentRef.get();
    return
        (fragment != null && fragment.getActivity() != null
            ? Glide.with(fragment.getActivity())
            : Glide.with(AppContext.getContext()))
            .asBitmap()
            .apply(com.bumptech.glide.request.RequestOptions.priorityOf(Priority.LOW))
            .load(coverUrl)
            .listener(requestListener)
            .preload();
  }

  /**
   * Example: a last remote load of 250 ms allows 3 loads at once and 450 ms allows 2. A value of 0
   * (nothing measured yet) or anything above 600 ms allows 1.
   */
  private int getConcurrencyLimit() {
    if (lastLoadDuration > 0L && lastLoadDuration <= 300L) {
      return 3;
    } else if (lastLoadDuration > 300L && lastLoadDuration <= 600L) {
      return 2;
    } else {
      return 1;
    }
  }

  private void processQueue() {
    if (paused) {
      AppLogger.debug(
          "CoverPreLoader" + getFragmentName() + " next exit by paused, remaining " + pendingUrls.size());
      return;
    }

    if (!isEnabled()) {
      return;
    }

    while (!pendingUrls.isEmpty() && loadingTargets.size() < getConcurrencyLimit()) {
      String url = pendingUrls.poll();

      // A URL that is already loading is simply dropped from the pending queue.
      if (loadingTargets.containsKey(url)) {
        continue;
      }

      final long startTime = SystemClock.elapsedRealtime();
      Target<Bitmap> target =
          createTarget(
              url,
              new RequestListener<Bitmap>() {

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                            Target<Bitmap> target, boolean isFirstResource) {
                  AppLogger.warn("CoverPreLoader" + getFragmentName() + " preload failed, remaining " + pendingUrls.size());
                  loadingTargets.remove(url);
                  processQueue();
                  return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model,
                                               Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                  AppLogger.debug("CoverPreLoader," + getFragmentName() + " preload " + dataSource +
                      " succ, remaining " + pendingUrls.size() + ", url:" + url);

                  // Only remote loads are timed, so cache hits do not make the network look faster
                  // than it is.
                  if (DataSource.REMOTE == dataSource && startTime > 0L) {
                    lastLoadDuration = SystemClock.elapsedRealtime() - startTime;
                  }

                  loadingTargets.remove(url);
                  processQueue();
                  return false;
                }

              });

      // Only a running request is counted against the limit, because its listener will remove the
      // entry later.
      Request request = target.getRequest();
      if (request != null && request.isRunning()) {
        loadingTargets.put(url, target);
      }
    }
  }


  public void enqueueUrl(String url) {
    if (TextUtils.isEmpty(url) || !isEnabled()) {
      return;
    }

    // A URL whose file is already in the image cache needs no preload.
    if (com.weltezo.android.util.cache.ImageCacheUtils.getCachedFile(AppContext.getApplication(), url) != null) {
      return;
    }

    if (!pendingUrls.contains(url)) {
      // Example: with 20 URLs pending, adding a 21st first drops the oldest one.
      while (pendingUrls.size() >= 20) {
        pendingUrls.poll();
      }
      pendingUrls.add(url);
      processQueue();
    } else {
      AppLogger.warn("CoverPreLoader" + getFragmentName() + " already exist:" + url);
    }
  }

  private String getFragmentName() {
    if (!isEnabled()) {
      return "";
    }

    if (fragmentRef.get() != null) {
      return fragmentRef.get().getClass().getSimpleName();
    }
    return "";
  }

}
