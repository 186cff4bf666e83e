/*
 * Checks a server for an app update, caches the answer, shows an update dialog, and downloads and
 * then installs the APK. postDelayedCheck leads to checkUpdate, requestUpdateInfo and
 * showUpdateIfNeeded, which stores the info as JSON in preferences and opens showUpdateDialog. A
 * forced update downloads inside the dialog through Downloader with live progress; an optional one
 * hands the URL to the system DownloadManager and closes the dialog, and DownloadCompleteReceiver
 * later calls installApk. Both download paths write the single file from getApkFile, and the
 * singleton keeps the downloadComplete flag between button taps.
 */
package com.draratro.android.update;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.au.vm.R;
import com.weltezo.android.polo.UpdateInfo;
import com.weltezo.android.util.AppInfo;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.SpUtils;
import com.weltezo.android.util.UriUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.download.DownloadCallback;
import com.draratro.android.download.DownloadTask;
import com.draratro.android.download.Downloader;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.utils.GsonListStore;
import com.melbelio.easylib.util.LifecycleTracker;

import java.io.File;

public class UpdateManager {

  private static final String TAG = UpdateManager.class.getSimpleName();
  /**
   * Set once an in-dialog forced download succeeds; after that the positive button installs the
   * existing file instead of downloading again.
   */
  private boolean downloadComplete;
  private long downloadId;
  private static UpdateManager instance;

  private UpdateManager() {
  }

  /**
   * Lazily creates the one instance; the second null check inside the lock stops two threads that
   * both passed the first check from each creating an instance.
   */
  public static UpdateManager getInstance() {
    if (instance == null) {
      synchronized (UpdateManager.class) {
        if (instance == null) {
          instance = new UpdateManager();
        }
      }
    }
    return instance;
  }

  public void postDelayedCheck(final Context context, long delay) {
    // The check runs after delay ms; checkUpdate then tests again that context is alive, since it
    // may have finished while waiting.
    AppContext.postDelayed(() -> checkUpdate(context), delay);
  }

  private void checkUpdate(Context context) {
    if (LifecycleTracker.isAlive(context)) {
      requestUpdateInfo(context);
    }
  }

  private void requestUpdateInfo(Context context) {

    // Network work runs on the io scheduler and the result is delivered on the main thread, which
    // the dialog code needs; errors only print a stack trace.
    ApiManager.getInstance().getApiService().getUpdateInfo()
        .compose(RxSchedulers.transformer())
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(updateInfo -> onUpdateInfoReceived(context, updateInfo), UpdateManager::logError);
  }

  private void onUpdateInfoReceived(Context context, UpdateInfo updateInfo) throws Exception {
     showUpdateIfNeeded(context, updateInfo);
  }

  private static void logError(Throwable error) throws Exception {
    error.printStackTrace();
  }

  public boolean showUpdateIfNeeded(Context context, UpdateInfo updateInfo) {
    if (updateInfo == null || !LifecycleTracker.isAlive(context)) return false;
    // Saving before the version test keeps the newest server answer cached even when no dialog is
    // shown.
    saveUpdateInfo(updateInfo);
    int currentVersionCode = AppInfo.getVersionCode(context);
    // A forced update shows the dialog whatever the version; otherwise the server version must
    // exceed the installed version code and isShowAlertDialog must equal 1, e.g. installed 40 and
    // server 41 shows with flag 1 but not with flag 0.
    if (updateInfo.isForce() || (currentVersionCode < updateInfo.version && updateInfo.isShowAlertDialog == 1)) {
      showUpdateDialog(context, updateInfo);
      return true;
    } else {
      return false;
    }
  }

  private void saveUpdateInfo(UpdateInfo updateInfo) {
    SpUtils.putString(AppContext.getContext(), "app_update_info", GsonListStore.gson.toJson(updateInfo));
  }

  /**
   * Any failure while reading or parsing the stored JSON yields null rather than an exception.
   */
  public UpdateInfo loadUpdateInfo() {
    try {
      String json = SpUtils.getString(AppContext.getContext(), "app_update_info");
      return GsonListStore.gson.fromJson(json, UpdateInfo.class);
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Unlike showUpdateIfNeeded, this ignores the force and alert flags and returns the cached info
   * only when its version is above the installed one.
   */
  public UpdateInfo getAvailableUpdate() {
    UpdateInfo info = getInstance().loadUpdateInfo();
    if (info != null) {
      int currentVersionCode = AppInfo.getVersionCode(AppContext.getContext());
      boolean updateAvailable = currentVersionCode < info.version;
      if (updateAvailable) {
        return info;
      }
    }
    return null;
  }

  public void startDownload(final Context context, String downloadUrl) {
    if (TextUtils.isEmpty(downloadUrl)) return;
    Uri uri = Uri.parse(downloadUrl);
    DownloadManager.Request request = new DownloadManager.Request(uri);
    // The notification stays visible after completion so the user can open the finished download.
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    request.setVisibleInDownloadsUi(true);
    request.setTitle(context.getString(R.string.app_name));
    request.addRequestHeader("User-Agent", buildUserAgent());
    File apkFile = getApkFile();
    // An existing APK is deleted first so the fixed destination holds only the new download.
    if (FileUtils.isFileExists(apkFile)) {
      apkFile.delete();
    }
    request.setDestinationUri(Uri.fromFile(apkFile));

    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    downloadId = manager.enqueue(request);
  }

  /**
   * Semicolon-separated fields: app name, version name, the literal Android, OS release and device
   * model.
   */
  private String buildUserAgent() {
    return "Draratro;"
        + AppInfo.getVersionName(AppContext.getContext())
        + ";"
        + "Android"
        + ";"
        + Build.VERSION.RELEASE
        + ";"
        + Build.MODEL;
  }

  /**
   * Creates the Apk directory if it is missing so callers can write straight to the file; the file
   * itself is not created.
   */
  public static File getApkFile() {
    File apkFile = new File(getInstance().getApkDir(), "Draratro.apk");
    File fileDir = apkFile.getParentFile();
    if (!FileUtils.isFileExists(fileDir)) {
      fileDir.mkdirs();
    }
    return apkFile;
  }

  public void showUpdateDialog(final Context context, UpdateInfo updateInfo) {
    if (!LifecycleTracker.isAlive(context)) return;
    if (updateInfo == null || TextUtils.isEmpty(updateInfo.downloadUrl)) return;
    // The time is stored under check_update_time before any dialog appears.
    SpUtils.putLong(AppContext.getContext(), "check_update_time", System.currentTimeMillis());
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // The positive button gets a null listener here and its real one after show, because a
    // listener set through the builder closes the dialog on every tap, which forced updates with
    // progress must avoid.
    builder.setTitle(com.gallavik.pin.R.string.update_new_version_title).setIcon(com.gallavik.pin.R.mipmap.ic_launcher)
        .setPositiveButton(com.gallavik.pin.R.string.update_now, null);

    if (TextUtils.isEmpty(updateInfo.desc)) {
      builder.setMessage(com.gallavik.pin.R.string.update_new_version_desc);
    } else {
      builder.setMessage(updateInfo.desc);
    }

    // Forced updates get no cancel button and cannot be dismissed by back or outside taps, so
    // updating is the only action left.
    if (!updateInfo.isForce()) {
      builder.setNegativeButton(com.gallavik.pin.R.string.cancel, UpdateManager::onNegativeClick);
    } else {
      builder.setCancelable(false);
    }

    AlertDialog alertDialog = builder.create();
    alertDialog.show();
    // Must stay after show, since the dialog's buttons do not exist before it is shown.
    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onUpdateClick(updateInfo, alertDialog, v));
  }

  private static void onNegativeClick(DialogInterface dialog, int which) {
  }

  private void onUpdateClick(final UpdateInfo updateInfo, AlertDialog alertDialog, final View v) {
    if (updateInfo.isForce()) {
      if (downloadComplete) {
        Uri uri = UriUtils.getFileUri(getApkFile());
        installApk(uri);
      } else {
        // Disabling the button stops a second tap from starting a parallel download into the same
        // file.
        v.setEnabled(false);
        final TextView text = alertDialog.findViewById(android.R.id.message);
        text.setText(String.format("下载中(%d%%)...\n下载成功后自动发起安装", 0));
        downloadApk(updateInfo.downloadUrl, new DownloadCallback() {
          @Override
          public void onTaskProgress(DownloadTask task, float progress) {
            // Progress is cast to int, so 42.9 shows as 42 percent.
            text.setText(String.format("下载中(%d%%)...\n下载成功后自动发起安装", (int) progress));
          }

          @Override
          public void onTaskSuccess(DownloadTask task) {
            super.onTaskSuccess(task);
            text.setText("下载成功");
            // With the flag set, a later tap skips the download and goes straight to install.
            downloadComplete = true;
            ((TextView) v).setText(com.gallavik.pin.R.string.install_now);
            v.setEnabled(true);
            Uri uri = UriUtils.getFileUri(new File(task.getFilePath()));
            installApk(uri);
          }

          @Override
          public void onTaskFailed(DownloadTask task, Throwable throwable) {
            super.onTaskFailed(task, throwable);
            // Re-enabling the button lets the user tap again to retry; the message keeps the last
            // progress shown.
            v.setEnabled(true);
          }
        });
      }
    } else {
      // Uses the application context so the download does not depend on the dialog's context; the
      // dialog then closes at once.
      startDownload(AppContext.getContext(), updateInfo.downloadUrl);
      alertDialog.dismiss();
    }
  }

  /**
   * Deletes any old APK and starts a Downloader task writing to the shared APK path, reporting
   * through the given callback.
   */
  private void downloadApk(String url, DownloadCallback callback) {
    File apkFile = getApkFile();
    if (FileUtils.isFileExists(apkFile)) {
      apkFile.delete();
    }
    Downloader.with(url)
        .filePath(apkFile.getAbsolutePath())
        .build()
        .callback(callback)
        .start();
  }

  public void installApk(Uri mUri) {
    if (mUri == null) return;
    Intent install = new Intent();
    // NEW_TASK is needed because the intent is started from the application context rather than an
    // activity.
    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    install.setAction(Intent.ACTION_VIEW);
    // The grant flags let the installer read the URI when it is a content URI.
    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    install.setDataAndType(mUri, "application/vnd.android.package-archive");
    // Failures, such as no activity able to handle the intent, are printed instead of thrown.
    try {
      AppContext.getContext().startActivity(install);
    } catch (Throwable thr) {
      thr.printStackTrace();
    }
  }

  public File getApkDir() {
    // getExternalFilesDir may return null when external storage is unavailable; new File(null,
    // "Apk") is then just the relative path Apk.
    File fileDir = AppContext.getContext().getExternalFilesDir(null);
    if (fileDir != null && !fileDir.exists()) {
      fileDir.mkdirs();
    }
    return new File(fileDir, "Apk");
  }

}
