/*
 * Turns a finished-download broadcast into an APK install. handleDownloadComplete builds a URI for
 * the downloaded package in a way that depends on the platform level, then passes it to
 * UpdateManager.installApk. Below Android M the system DownloadManager supplies the URI, and on M
 * it comes from the download's local path. From N on, the fixed APK path shared with UpdateManager
 * is used.
 */
package com.draratro.android.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.weltezo.android.util.UriUtils;

import java.io.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {

  public DownloadCompleteReceiver() {

  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (context == null || intent == null) return;
    handleDownloadComplete(context, intent);
  }

  private void handleDownloadComplete(Context context, Intent intent) {
    long requestDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

    Uri mUri = null;
    if (completeDownloadId == requestDownloadId) {
      // Below M, getUriForDownloadedFile returns the DownloadManager's own URI for the completed
      // download id.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        mUri = manager.getUriForDownloadedFile(completeDownloadId);
      } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        File file = getDownloadedFile(context, completeDownloadId);
        mUri = file == null ? null : Uri.fromFile(file);
      } else {
        // Uses the same Apk directory and file name as UpdateManager.getApkFile, so it matches the
        // destination that startDownload and downloadApk write to; UriUtils turns the file into a
        // URI.
        File apkFile = new File(UpdateManager.getInstance().getApkDir(), "Draratro.apk");
        mUri = UriUtils.getFileUri(apkFile);
      }
      // With no URI there is nothing to install, so the method stops before reaching installApk.
      if (mUri == null) return;
    }

    UpdateManager.getInstance().installApk(mUri);
  }

  /**
   * Returns the download's local file only if the query finds it with successful status and a
   * non-empty local path; an id of -1, no matching row or an empty path all give null.
   */
  private File getDownloadedFile(Context context, long downloadId) {
    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    File file = null;
    if (downloadId != -1) {
      DownloadManager.Query query = new DownloadManager.Query();
      query.setFilterById(downloadId);
      // Filtering by STATUS_SUCCESSFUL means a failed or still-running download returns no row.
      query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
      Cursor cursor = null;
      try {
        cursor = manager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
          String uriString =
              cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
          if (!TextUtils.isEmpty(uriString)) {
            Uri uri = Uri.parse(uriString);
            if (uri != null) {
              String path = uri.getPath();
              if (!TextUtils.isEmpty(path)) {
                file = new File(path);
              }
            }
          }
        }
      } finally {
        // The cursor is closed even when reading the column throws.
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return file;
  }
}
