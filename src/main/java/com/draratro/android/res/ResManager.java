/*
 * Keeps the app's resource snapshot ID and resource-update failure count in a single process-wide
 * instance, and resolves where each web page's HTML is loaded from. The snapshot ID is read from
 * preferences under "res_snapshot_id" when the instance is built, and saveSnapshotId writes it
 * back. Updaters in a batch are tracked in pendingUpdaters. BatchUpdateListener removes each one
 * as it reports back; when the list empties, it either resets failures and saves the response's
 * snapshot ID, or records a failure, and then unlocks processing. Page path getters read
 * "web_res_path_<page>" and fall back to an HTML file bundled in assets.
 */
package com.draratro.android.res;

import android.content.Context;
import android.os.SystemClock;

import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.BasicResConfig;
import com.draratro.android.pojo.ResConfigResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 管理app的资源文件。
 * 获取客户端资源路径、记录资源快照ID和更新失败次数等工作，都由ResManager来管理。
 */
@Deprecated
public class ResManager {

  /**
   * 各种需要更新的资源管理接口
   */
  interface ResConfigUpdater {
    boolean update();
  }

  /**
   * Both callbacks pass the reporting updater so the listener can drop it from pendingUpdaters and
   * tell when a batch is finished.
   */
  interface ResConfigUpdateListener {
    void onSuccess(ResConfigUpdater updater, BasicResConfig config);

    void onFailed(ResConfigUpdater updater, BasicResConfig config);
  }

  /**
   * The JVM initializes this holder class once, on first access, so the constructor runs a single
   * time, on the first getInstance call.
   */
  private static class SingletonHolder {
    private static ResManager instance = new ResManager();
  }

  public static ResManager getInstance() {
    return SingletonHolder.instance;

  }

  /**
   * 正在等待执行的任务
   */
  final List<ResConfigUpdater> pendingUpdaters = Collections.synchronizedList(
      new ArrayList<>());

  /** 数据更新的快照ID */
  private String snapshotId;
  /**
   * Cleared together with updateSucceeded in unlockProcessing, under the instance lock.
   */
  private boolean processing;
  /**
   * 更新成功标志位
   */
  boolean updateSucceeded = true;
  /**
   * Counts batches that ended in failure since the last resetFailures.
   */
  private int failedTimes;
  /**
   * Taken from elapsedRealtime, so wall-clock changes do not affect it; 0 after a reset.
   */
  private long lastFailedTime;
  private Context context;


  /**
   * AppContext must already hold a context before the first getInstance call; snapshotId stays
   * null until a snapshot has been saved.
   */
  private ResManager() {
    context = AppContext.getContext();
    snapshotId = SpUtils.getString(context, "res_snapshot_id", null);
    AppLogger.debug("current snapshotId:%s", snapshotId);
  }

  public String getSnapshotId() {
    return snapshotId;
  }



  final void recordFailure() {
    failedTimes++;
    AppLogger.warn("failed times:%d", failedTimes);
    this.lastFailedTime = SystemClock.elapsedRealtime();
  }

  final void resetFailures() {
    this.failedTimes = 0;
    this.lastFailedTime = 0;
  }

  /**
   * Updates the in-memory copy first, then persists it so the constructor reads the same value
   * after a restart.
   */
  final void saveSnapshotId(String snapshotId) {
    AppLogger.debug("save snapshotId:%s", snapshotId);
    this.snapshotId = snapshotId;

    SpUtils.putString(context, "res_snapshot_id", this.snapshotId);
  }

  /**
   * Sets updateSucceeded back to true so the next batch counts as successful until an onFailed
   * clears it.
   */
  final synchronized void unlockProcessing() {
    this.processing = false;
    this.updateSucceeded = true;
    AppLogger.debug("unlock processing");
  }

  /**
   * Returns -1 when no ID is stored; getResPath uses it only for the log line.
   */
  private static int getWebResId(String pageName) {
    String webResIdKey = String.format("web_res_id_%s", pageName);
    return SpUtils.getInt(AppContext.getContext(), webResIdKey, -1);
  }

  public static String getEditPagePath() {
    String defaultPagePage = "index";
    return getResPath("qx_edit_page", defaultPagePage);
  }

  public static String getMomentEditPagePath() {
    String defaultPagePage = "index";
    return getResPath("qx_moment_edit_page", defaultPagePage);
  }

  public static String getDetailPagePath() {
    String defaultPagePage = "article";
    return getResPath("qx_detail_page", defaultPagePage);
  }

  /**
   * Defaults to 0 here, and any stored value of 0 or below becomes an empty string; a stored 12
   * gives "12".
   */
  public static String getDetailPageId() {
    String webResIdKey = String.format("web_res_id_%s", "qx_detail_page");
    int webResId = SpUtils.getInt(AppContext.getContext(), webResIdKey, 0);
    return webResId > 0 ? String.valueOf(webResId) : "";
  }

  private static String getResPath(String pageName, String defaultPagePath) {
    String resIdPathKey = String.format("web_res_path_%s", pageName);
    String defaultPath = String.format("file:///android_asset/%s/%s.html", pageName, defaultPagePath);
    String path = SpUtils.getString(AppContext.getContext(), resIdPathKey, defaultPath);
    AppLogger.debug("%s res id:%d, file path:%s", pageName, getWebResId(pageName), path);
    return path;
  }

  /**
   * Both response and manager must be assigned before any callback arrives; response is read only
   * when a batch ends in success.
   */
  static class BatchUpdateListener implements ResManager.ResConfigUpdateListener {

    ResConfigResponse response;
    ResManager manager;

    @Override
    public void onSuccess(ResManager.ResConfigUpdater updater,
        BasicResConfig config) {
      // The updater is removed before the emptiness check, so whichever updater reports last
      // closes the batch.
      manager.pendingUpdaters.remove(updater);
      if (manager.pendingUpdaters.isEmpty()) {
        // An earlier onFailed in the same batch has already cleared this flag. For example, if
        // updater A fails and updater B then succeeds, the batch records a failure and no snapshot
        // ID is saved.
        if (manager.updateSucceeded) {
          manager.resetFailures();
          manager.saveSnapshotId(response.snapshotId);
        } else {
          manager.recordFailure();
        }

        manager.unlockProcessing();
      }
    }

    @Override
    public void onFailed(ResManager.ResConfigUpdater updater,
        BasicResConfig config) {
      manager.pendingUpdaters.remove(updater);
      // Set even when other updaters are still pending, so a later success cannot hide this
      // failure.
      manager.updateSucceeded = false;

      if (manager.pendingUpdaters.isEmpty()) {
        manager.recordFailure();
        manager.unlockProcessing();
      }
    }
  }
}
