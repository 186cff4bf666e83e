/*
 * Builds the ShareInfo objects used for sharing content items, articles, audio, votes and generic
 * or image-only shares. Each one carries a type, a URL, a title, a description, an image and an
 * ExtraShareInfo that holds the business id. Apart from createImageShareInfo, which takes the
 * caller's path, the image is a file under the "share" directory. getShareIconPath writes the
 * bundled icon there once and then reuses it. buildShareInfo starts a background download of a
 * remote image but only switches to it when a file with the name from getFileNameFromUrl already
 * exists. downloadShareImage and resolveLocalImagePath both reach that file through
 * getLocalImagePath, which is what lets a later share find an earlier download.
 */
package com.gallavik.pin.module.share;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;

import androidx.annotation.NonNull;

import com.weltezo.android.manager.social.PlatformUtils;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.download.DownloadListener;
import com.draratro.android.download.DownloadTask;
import com.draratro.android.download.Downloader;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.IShare;
import com.gallavik.pin.R;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ShareHelper {

  private static String getShareDir() {
    return FileUtils.getDir("share").getAbsolutePath();
  }

  /**
   * Only joins the share directory and the name, without checking that the file exists; for a
   * missing file the logged size is 0 bytes.
   */
  private static String getLocalImagePath(String filename) {
    Context context = AppContext.getContext();

    File shareDir = new File(getShareDir());
    File shareImage = new File(shareDir, filename);
    AppLogger.info("localImagePath = %s,size = %s",
        shareImage.getPath(), Formatter.formatFileSize(context, shareImage.length()));
    return shareImage.getPath();
  }

  /**
   * Returns the cached icon file when it is present. Otherwise it first decodes ic_share_icon and
   * saves it as a PNG to that file, and it returns the same path either way, so the decode and
   * write happen only until the file exists.
   */
  private static String getShareIconPath() {
    Context context = AppContext.getContext();
    File shareDir = new File(getShareDir());
    File shareIconFile = new File(shareDir, "share_image.png");

    AppLogger.info("localImagePath = %s,size = %s",
        shareIconFile.getPath(), Formatter.formatFileSize(context, shareIconFile.length()));
    if (shareIconFile.exists()) {
      AppLogger.info("shareIconFile exist");
      return shareIconFile.getPath();
    }

    Resources resources = context.getResources();
    Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_share_icon);
    String shareImage = shareIconFile.getPath();
    PlatformUtils.saveBitmapAsPng(bitmap, shareImage);
    AppLogger.info("localImagePath = %s,size = %s",
        shareImage, Formatter.formatFileSize(context, shareIconFile.length()));
    return shareImage;
  }

  /**
   * The content type becomes the share type, so the title naming the author's nickname is used
   * only when contentType is 7 and the item has no title of its own.
   */
  public static ShareInfo shareContentItem(@NonNull final ContentItem contentItem) {
    ShareInfo shareInfo = buildShareInfo(contentItem.contentType, "来自" + contentItem.userInfo.nickName + "的图钉瞬间", contentItem);
    ShareInfo.ExtraShareInfo extraShareInfo = new ShareInfo.ExtraShareInfo();
    extraShareInfo.bizId = contentItem.postId();
    shareInfo.extraShareInfo = extraShareInfo;
    return shareInfo;
  }

  /**
   * Starts from the app icon. If the source supplies an image URL, that image replaces the icon
   * once its local file exists. Until the download has completed, the icon is kept.
   */
  @NotNull
  private static ShareInfo buildShareInfo(int shareType, String defaultTitle, @NonNull final IShare share) {
    ShareInfo shareInfo = new ShareInfo(shareType, share.shareUrl());
    shareInfo.title = share.shareTitle();
    shareInfo.description = share.shareDesc();
    shareInfo.shareImage = getShareIconPath();

    // Both fallbacks test the source's title, not its description, so a type-7 source with a
    // description but no title still has its own description replaced by the fixed text.
    if (TextUtils.isEmpty(share.shareTitle()) && shareType == 7) {
      shareInfo.title = defaultTitle;
    }
    if (TextUtils.isEmpty(share.shareTitle()) && shareType == 7) {
      shareInfo.description = "忍不住分享给你╰(*°▽°*)╯";
    }

    // The remote URL is stored first and then overwritten by the local path, or by the icon while
    // that file is missing, so callers always get a file path here.
    if (!TextUtils.isEmpty(share.shareImage())) {
      shareInfo.shareImage = share.shareImage();
      downloadShareImage(share.shareImage());
      // Resolves the same file name that downloadShareImage used, so a file saved by an earlier
      // call for this URL is found here even if the download just started has not finished.
      String localImagePath = resolveLocalImagePath(share.shareImage());
      shareInfo.shareImage = FileUtils.isFileExists(localImagePath) ? localImagePath : getShareIconPath();
    }
    return shareInfo;
  }

  /**
   * AudioDetail articles get type 13 and all other articles get 7; with type 13 an empty title
   * stays empty, because buildShareInfo fills its fallbacks only for type 7.
   */
  public static ShareInfo shareArticle(@NonNull final BaseArticleInfo articleInfo) {
    ShareInfo shareInfo = buildShareInfo(
        articleInfo instanceof AudioDetail ? 13 : 7,
        "来自" + articleInfo.userInfo.nickName + "的图钉瞬间",
        articleInfo
    );
    // Replaces the image chosen in buildShareInfo, so article shares carry the icon path even when
    // a downloaded image exists; the download in buildShareInfo has still been started.
    shareInfo.shareImage = getShareIconPath();
    ShareInfo.ExtraShareInfo extraShareInfo = new ShareInfo.ExtraShareInfo();
    extraShareInfo.bizId = articleInfo.id;
    shareInfo.extraShareInfo = extraShareInfo;
    return shareInfo;
  }

  public static ShareInfo shareAudio(@NonNull final AudioDetail extraAudioInfo) {
    // The type and URL come from the audio itself, and a null or empty summary is replaced by a
    // fixed prompt.
    ShareInfo shareInfo = new ShareInfo(extraAudioInfo.bizType, extraAudioInfo.shareUrl);
    shareInfo.title = extraAudioInfo.title;
    if (TextUtils.isEmpty(extraAudioInfo.summary)) {
      shareInfo.description = "快来听一下吧~";
    } else {
      shareInfo.description = extraAudioInfo.summary;
    }
    shareInfo.shareImage = getShareIconPath();
    ShareInfo.ExtraShareInfo extraShareInfo = new ShareInfo.ExtraShareInfo();
    extraShareInfo.bizId = extraAudioInfo.id;
    shareInfo.extraShareInfo = extraShareInfo;
    return shareInfo;
  }

  public static ShareInfo shareVote(@NonNull final VoteInfo voteInfo) {
    ShareInfo shareInfo = new ShareInfo(11, voteInfo.shareUrl);
    shareInfo.title = voteInfo.title;
    // The concatenation puts the count directly before the suffix, e.g. a voteCount of 42 gives
    // "42投票".
    shareInfo.description = voteInfo.voteCount + "投票";
    shareInfo.shareImage = getShareIconPath();
    ShareInfo.ExtraShareInfo extraShareInfo = new ShareInfo.ExtraShareInfo();
    extraShareInfo.bizId = voteInfo.id;
    shareInfo.extraShareInfo = extraShareInfo;
    return shareInfo;
  }

  /**
   * Builds a share for callers that already hold every field; shareArgs is assigned to
   * ExtraShareInfo as given, and the image is always the icon.
   */
  public static ShareInfo createShareInfo(int bizType, String url, String title, String summary, long bizId, Map<String, String> shareArgs) {
    ShareInfo shareInfo = new ShareInfo(bizType, url);
    shareInfo.title = title;
    shareInfo.description = summary;
    shareInfo.shareImage = getShareIconPath();
    ShareInfo.ExtraShareInfo extraShareInfo = new ShareInfo.ExtraShareInfo();
    extraShareInfo.bizId = bizId;
    extraShareInfo.args = shareArgs;
    shareInfo.extraShareInfo = extraShareInfo;
    return shareInfo;
  }

  /**
   * Uses the two-argument constructor with 2 in place of a URL and sets no title or description;
   * imagePath becomes the share image unchanged.
   */
  public static ShareInfo createImageShareInfo(int bizType, String imagePath, long bizId, Map<String, String> shareArgs) {
    ShareInfo shareInfo = new ShareInfo(bizType, 2);
    shareInfo.shareImage = imagePath;
    ShareInfo.ExtraShareInfo extraShareInfo = new ShareInfo.ExtraShareInfo();
    extraShareInfo.bizId = bizId;
    extraShareInfo.args = shareArgs;
    shareInfo.extraShareInfo = extraShareInfo;
    return shareInfo;
  }

  /**
   * The download is started and not awaited, and its listener ignores every callback, so callers
   * learn nothing about it; a later share finds the file only if it was saved.
   */
  private static void downloadShareImage(String imageUrl) {
    AppLogger.info("imageUrl = %s", imageUrl);
    AppLogger.info("name = %s", getFileNameFromUrl(imageUrl));
    String localImagePath = getLocalImagePath(getFileNameFromUrl(imageUrl));
    // 本地已有同名文件时不再下载
    if (!FileUtils.isFileExists(localImagePath)) {
      Downloader.with(imageUrl)
          .create()
          .savePath(localImagePath)
          .listener(new SilentDownloadListener() {
            @Override
            public void onTaskSuccess(DownloadTask task) {
              super.onTaskSuccess(task);
            }
          })
          .start();
    }
  }

  /**
   * Returns the last path segment, e.g. "b.jpg" for ".../a/b.jpg", without any directory parts.
   * Without a usable one it falls back to a name derived from the URL's hash, which is the same on
   * every call.
   */
  private static String getFileNameFromUrl(String imageUrl) {
    // Computed up front so that every rejected case returns the same name; String.hashCode may be
    // negative, so the name can begin with a minus sign.
    String fallbackName = String.valueOf(imageUrl.hashCode());
    Uri uri = Uri.parse(imageUrl);
    if (uri == null) {
      return fallbackName;
    }
    String name = uri.getLastPathSegment();
    if (TextUtils.isEmpty(name)) {
      return fallbackName;
    }
    // getLastPathSegment returns a decoded segment, so an encoded slash turns "x%2Fy" into "x/y"
    // and getName keeps only "y". Together with the check below, this makes the result a single
    // component that is neither "." nor "..", so the resolved path stays inside the share
    // directory.
    name = new File(name).getName();
    if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
      return fallbackName;
    }
    return name;
  }

  private static String resolveLocalImagePath(String imageUrl) {
    return getLocalImagePath(getFileNameFromUrl(imageUrl));
  }

  /**
   * Implements every DownloadListener callback as a no-op, so a subclass overrides only the calls
   * it needs.
   */
  private static class SilentDownloadListener implements DownloadListener {

    @Override
    public void onTaskStart(DownloadTask task) {
    }

    @Override
    public void onTaskSuccess(DownloadTask task) {

    }

    @Override
    public void onTaskStop(DownloadTask task) {

    }

    @Override
    public void onProgress(DownloadTask task, float progress) {

    }

    @Override
    public void onTaskFailed(DownloadTask task, Throwable t) {

    }

    @Override
    public void onTaskPaused(DownloadTask task) {

    }
  }
}
