/*
 * Builds and hands out two OkHttp clients through a lazily created singleton. The constructor
 * builds the primary client, whose interceptors run in order: SignInterceptor with true,
 * body-level logging, then NoCacheInterceptor. getUncachedClient builds the second client on its
 * first call with SignInterceptor(false) and reads the primary client's cache, so getInstance must
 * have run first. Both clients live in static fields that instance code sets.
 */
package com.draratro.android.http;

import android.content.Context;

import cn.uc.android.library.easyipc.util.IPCUtil;

import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.jetbrains.annotations.Nullable;

/**
 * Holds two OkHttp clients that differ only in the SignInterceptor flag. Both clients share the
 * Cache from createCache.
 */
public class HttpClientManager {

  /**
   * volatile makes a thread that skips the lock in getInstance see a fully constructed manager,
   * not a half-built one.
   */
  private static volatile HttpClientManager instance;
  private static OkHttpClient primaryClient;
  private static OkHttpClient secondaryClient;

  private HttpClientManager() {
    primaryClient = new OkHttpClient.Builder()
        .addInterceptor(new SignInterceptor(true))
        .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
        .addInterceptor(new NoCacheInterceptor())
        .cache(createCache())
        .build();
  }

  public static HttpClientManager getInstance() {

    if (instance == null) {
      synchronized (HttpClientManager.class) {
        // Second check under the lock: two threads can both pass the outer check, and only the
        // first to enter may build the manager.
        if (instance == null) {
          instance = new HttpClientManager();
        }
      }
    }
    return instance;
  }

  public OkHttpClient getCachedClient() {
    return primaryClient;
  }

  public OkHttpClient getUncachedClient() {
    if (secondaryClient == null) {
      // Reusing the primary client's Cache object instead of calling createCache again keeps a
      // single Cache for this process's directory; if createCache returned null, this client also
      // gets no cache.
      secondaryClient = new OkHttpClient.Builder()
          .addInterceptor(new SignInterceptor(false))
          .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
          .addInterceptor(new NoCacheInterceptor())
          .cache(primaryClient.cache())
          .build();
    }
    return secondaryClient;
  }

  @Nullable
  private Cache createCache() {
    try {
      Context context = AppContext.getContext();
      // The process name keeps processes apart; for example, a process named app:remote uses
      // files/cache-app:remote.
      String cacheDirName = "cache-" + IPCUtil.getCurrentProcessName(context);
      File cacheDir = new File(context.getFilesDir(), cacheDirName);
      cacheDir.mkdirs();
      // The cache may hold at most 20 * 1024 * 1024 = 20,971,520 bytes (20 MiB).
      return new Cache(
          cacheDir,
          20 * 1024 * 1024);
    } catch (Exception e) {
      AppLogger.error("failed to create cache directory");
      e.printStackTrace();
      // A null result leaves the primary client built with no disk cache, and the second client
      // copies that.
      return null;
    }
  }
}
