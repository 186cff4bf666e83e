/*
 * An EditText input filter that spots pasted text holding a link between the markers "点击[" and
 * "]查看", swallows that paste, and resolves the link to a local image file. GIF links are
 * downloaded directly through Glide as a file. For other links, the page is fetched with OkHttp
 * and its first href is used as the image URL. The downloaded file is copied into an app cache
 * folder on an IO thread, then handed to the subclass on the main thread. Subclasses supply the
 * allow check and the progress, ready and failure hooks. A static map shared by all instances
 * keeps earlier results.
 */
package com.draratro.android.widget.imagelink;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.au.utils.check.Preconditions;
import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.StringUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.HttpClientManager;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.MediaTypeUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public abstract class ImageLinkFilter implements InputFilter {

    /**
     * group() returns the whole match, including "href=" and any opening quote, so the caller cuts
     * the result from "http" onward.
     */
    private static final Pattern HREF_PATTERN = Pattern.compile("href=[\\'\"]?([^\\'\" >]+)");

    private EditText editText;

    /**
     * Maps each source link to the pair (downloaded file path, image URL); synchronized because
     * load callbacks write to it while filter reads it.
     */
    private static final Map<String, Pair<String, String>> parsedCache =
            Collections.synchronizedMap(new HashMap<>());

    private String statPage;

    public ImageLinkFilter(EditText editText) {
        this.editText = editText;
        Preconditions.checkArgument(this.editText != null);
    }

    public void setStatPage(String statPage) {
        this.statPage = statPage;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String s = StringUtils.trim(source.toString());

        int markIndex = s.indexOf("点击[");
        // "点击[" is three characters long, so beginIndex is the first character after the marker.
        int beginIndex = markIndex + 3;
        int endIndex =  s.indexOf("]查看");

        if (markIndex >= 0 && endIndex > beginIndex) {
            // 复制的文本里带有链接
            final String linkFromCopiedText = StringUtils.trim(s.substring(beginIndex, endIndex));
            AppLogger.log("parsed url from edit:" + linkFromCopiedText);

            if (!TextUtils.isEmpty(statPage)) {
                StatUtil.event(statPage, "ime_gif_sel").commit();
            }

            if (!isAllowedSource(linkFromCopiedText)) {
                // A disallowed link still returns "", so the paste is dropped with no callback.
                return "";
            }

            AppLogger.log("onParseSourceLinkBegin:" + linkFromCopiedText);
            // Called before any loading, including cache hits.
            onParseStart(linkFromCopiedText);

            Pair<String, String> resultPair = parsedCache.get(linkFromCopiedText);
            // A cache hit counts only if the recorded file still exists; it then goes straight to
            // copying, with no network call and no onImageLoading.
            if (resultPair != null && FileUtils.isFileExists(resultPair.first)) {
                cacheFileAsync(new File(resultPair.first), linkFromCopiedText, resultPair.second);
            } else {
                // 有可能原文件不存在但map中的缓存还存在
                parsedCache.remove(linkFromCopiedText);

                boolean isGif = isGifUrl(linkFromCopiedText);
                if (isGif) {
                    AppLogger.log("onPicFileLoadBegin, source:" + linkFromCopiedText + ", img:" + linkFromCopiedText);
                    onImageLoading(linkFromCopiedText, linkFromCopiedText);

                    AppLogger.log("downloadImg, source:" + linkFromCopiedText + ", img:" + linkFromCopiedText);
                    loadCachedImage(linkFromCopiedText, linkFromCopiedText);
                } else {
                    Request request = new Request.Builder().get().url(linkFromCopiedText)
                            .addHeader("ignore_stat", "1").build();

                    // OkHttp runs enqueue callbacks on its own worker thread, so onImageLoading
                    // and onImageLoadFailed can be called off the main thread on this path.
                    HttpClientManager.getInstance().getCachedClient().newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            onImageLoadFailed(linkFromCopiedText, null);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                String html = FileUtils.readString(response.body().byteStream());
                                Matcher matcher = HREF_PATTERN.matcher(html);
                                matcher.find();
                                String href = matcher.group();
                                String regString = href.substring(href.indexOf("http"));

                                if (!TextUtils.isEmpty(regString)) {
                                    AppLogger.log("onPicFileLoadBegin, source:" + linkFromCopiedText + ", img:" + regString);
                                    onImageLoading(linkFromCopiedText, regString);
                                    AppLogger.log("downloadImg, source:" + linkFromCopiedText + ", img:" + regString);
                                    loadCachedImage(linkFromCopiedText, regString);
                                } else {
                                    onImageLoadFailed(linkFromCopiedText, null);
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                                onImageLoadFailed(linkFromCopiedText, null);
                            }
                        }
                    });
                }
            }
            // Returning an empty string replaces the pasted text, so the link text never reaches
            // the EditText; the image is delivered later through the hooks.
            return "";
        }
        // null tells the framework to keep the source text as typed.
        return null;
    }

    private boolean isGifUrl(String url) {
        return MediaTypeUtil.isGif(url);
    }

    private void loadCachedImage(String source, String img) {
        // asFile makes Glide download into its own disk cache and return that file; submit starts
        // the load without a view target.
        Glide.with(AppContext.getContext()).asFile().listener(new RequestListener() {
            @Override
            @SuppressLint("CheckResult")
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                return onPicFileLoaded((File) resource, model, target, dataSource, isFirstResource);
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                AppLogger.log("onPicFileLoadFailed, source:" + source + ", img:" + img);
                onImageLoadFailed(source, img);
                // Returning false lets Glide continue its normal failure handling after the hook
                // runs.
                return false;
            }

            @SuppressLint("CheckResult")
            public boolean onPicFileLoaded(File file, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                AppLogger.log("onPicFileLoaded, source:" + source + ", img:" + img + ", file:" + file +
                        ", dataSource:" + dataSource);
                // Recorded before the copy, so a later paste of the same link can reuse Glide's
                // file while it still exists.
                parsedCache.put(source, Pair.create(file.getAbsolutePath(), img));
                cacheFileAsync(file, source, img);
                return false;
            }
        }).load(img).submit();
    }

    @SuppressLint("CheckResult")
    private void cacheFileAsync(File file, String source, String img) {
        // The copy runs on the IO scheduler and its result is observed on the main thread, so
        // onImageReady and copy failures are reported on the main thread.
        io.reactivex.Observable.fromCallable((Callable<File>) () -> copyToCache(img, file))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<File>) cacheFile -> onFileReady(source, img, cacheFile),
                        throwable -> onCacheError(source, img, throwable));
    }

    private static File copyToCache(String url, File tempFile) throws Exception {
        Uri uri = Uri.parse(url);
        List<String> pathSegments = uri.getPathSegments();
        // 只取文件名, 防止路径中的 ".." 跳出缓存目录
        String filename = new File(CollectionUtil.getLast(pathSegments)).getName();

        File cacheDir = new File(getImageCacheDir(), Integer.toHexString(url.hashCode()));
        FileUtils.ensureDir(cacheDir);
        File cacheFile = new File(cacheDir, filename);

        // An existing file is reused as is, so a repeat paste of the same URL costs no second
        // copy.
        if (!FileUtils.exists(cacheFile)) {
            FileUtils.copyFile(tempFile, cacheFile);
        }
        return cacheFile;
    }

    private void onFileReady(String source, String img, File file) throws Exception {
        onImageReady(source, img, file);
    }

    private void onCacheError(String source, String img, Throwable throwable) throws Exception {
        onImageLoadFailed(source, img);
    }

    public static File getImageCacheDir() {
        // Lives inside the app's cache directory, so the system may clear it.
        return new File(AppContext.getContext().getCacheDir(), "img");
    }

    public abstract void onImageLoading(String source, String img);

    public abstract void onImageReady(String sourceLink, String img, File file);

    public abstract boolean isAllowedSource(String sourceLink);

    public abstract void onParseStart(String sourceLink);

    /**
     * This class ignores the return value; the image URL is null when the page fetch or href parse
     * fails.
     */
    public abstract boolean onImageLoadFailed(String source, String img);

}
