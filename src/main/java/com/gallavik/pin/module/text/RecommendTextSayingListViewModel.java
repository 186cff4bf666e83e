/*
 * Drives a list of recommended text sayings and turns a tapped saying into a local resource path
 * for the view. startRequest fetches the list through RecommendTextSayingLoader, builds an emotion
 * lookup from each item's meta JSON, and publishes the list under DATA_LIST. replaceText then
 * takes one of two routes. With no poster element selected, it uses or downloads the item's
 * standard resource. With an element selected, it requests a generated replacement, downloads the
 * zip, unzips it and checks its MD5. Selection position, the MD5 cache and the emotion map are
 * shared across these calls and reset by startRequest. The emotion and hashtag ids must be set
 * before requestInit reads them.
 */
package com.gallavik.pin.module.text;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.utils.collection.CollectionUtil;
import com.google.gson.reflect.TypeToken;
import com.evroza.android.poster.PosterElement;
import com.evroza.android.poster.model.ElementData;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.download.DownloadTask;
import com.draratro.android.download.Downloader;
import com.draratro.android.log.Logger;
import com.draratro.android.utils.GsonListStore;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.module.edit.poster.EditIdUpdate;
import com.gallavik.pin.module.edit.poster.TextHolder;
import com.gallavik.pin.module.edit.poster.element.DefaultDownloadListener;
import com.gallavik.pin.module.edit.poster.element.RecommendTextSayingDownload;
import com.gallavik.pin.module.edit.poster.element.RecommendTextSayingLoader;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.edit.poster.pojo.RecommendTextSaying;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;
import com.gallavik.pin.module.text.pojo.EmotionText;
import com.gallavik.pin.module.text.pojo.GenResourceRequestParam;
import com.gallavik.pin.module.text.pojo.GenResourceResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings({"WeakerAccess", "unchecked"})
public class RecommendTextSayingListViewModel extends BaseViewModel {

    // Fired with the chosen item once its resPath points at a resource on disk.
    static final String VME_CLICK_TEXT_SAYING = "vme_click_text_saying";
    // Fired with no payload when the request param is missing, or the request, download, unzip or
    // MD5 check fails.
    static final String VME_DOWNLOAD_TEXT_SAYING_FAILURE = "vme_download_text_saying_failure";
    static final String VIEW_CLICK_TEXT_SAYING = "view_click_text_saying";

    // Row-level key that showLoading uses in its UpdateSingle so only one item's loading flag is
    // rebound.
    static final String KEY_SHOW_LOADING = "key_show_loading";
    static final String KEY_SELECT_ITEM = "key_select_item";
    // Binding that holds the whole List<RecommendTextSaying>; it also receives per-row updates
    // from showLoading (UpdateSingle) and onEditIdUpdate (EditIdUpdate).
    static final String DATA_LIST = "data_list";
    // Fired when the startRequest stream is subscribed, before any data arrives.
    static final String REQUEST_DATA_START = "request_data_start";
    static final String REQUEST_DATA_FAILURE = "request_data_failure";
    static final String REQUEST_DATA_SUCCESS = "request_data_success";

    // Set through setEmotionId and setHashTagId and passed to every startRequest; a long field is
    // 0 until it is set.
    private long mEmotionId;
    private long mHashTagId;
    // When non-null, replaceText takes the generated-replacement route instead of the standard
    // resource download.
    private PosterElement mCurrentSelectedElement;
    private RecommendTextSaying mLastSelectTextSaying;

    // Maps an item's resUrl to its EmotionText; rebuilt on every startRequest and read by
    // getEmotionText.
    private Map<String, EmotionText> mEmotionTextMap = new HashMap<>();
    private GenResourceRepository mGenResourceModel = new GenResourceRepository();
    // Holds -1 when nothing is selected; replaceText uses it to clear the previous row's spinner,
    // and the replacement success handler uses it to drop stale results.
    private int mLastSelectPosition = -1;
    // Maps a replacement resUrl to the MD5 of a verified download. replaceText trusts an unzipped
    // file only if it has an entry here, so clearing the map makes files already on disk be
    // deleted and fetched again.
    private Map<String, String> mFileMd5Map = new HashMap<>();

    private RecommendTextSayingLoader mGetRecommendTextSayingModel = new RecommendTextSayingLoader();

    public RecommendTextSayingListViewModel(@NonNull Application application) {
        super(application);
        registerViewEventHandlers();
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
        // Registers so onEditIdUpdate receives TextHolder events; it is paired with the unregister
        // in onDestroy so a destroyed model gets no more events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        EventBus.getDefault().unregister(this);
    }

    private void registerViewEventHandlers() {
    }

    // Runs on the main thread for each TextHolder event and posts one EditIdUpdate per index, in
    // order, so every row rebinds.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditIdUpdate(TextHolder unused) {
        List<RecommendTextSaying> list = (List<RecommendTextSaying>) getBindingValue(DATA_LIST);
        for (int i = 0; i < list.size(); i++) {
            setBindingValue(DATA_LIST, EditIdUpdate.createEditIdUpdate(i, list.get(i)));
        }
    }

    // Ignores taps on a row that is already loading. It clears the previous spinner, picks a
    // resource route based on mCurrentSelectedElement, and finally records the position that async
    // completions compare against.
    void replaceText(RecommendTextSaying item, int position) {
        if (item.showLoading) {
            return;
        }
        Logger.debug(item.toString());
        // Only one row shows a spinner at a time, so the earlier row is switched off before any
        // new load starts.
        if (mLastSelectPosition != -1) {
            showLoading(mLastSelectPosition, false);
        }
        // No element is selected, so the item's standard resource from ResourceManager is used,
        // downloading it first if needed.
        if (mCurrentSelectedElement == null) {
            if (ResourceManager.isResourceReady(item)) {
                // 文本已经存在
                Logger.debug(item.content + "......exist");
                item.resPath = ResourceManager.getResourcePath(item);
                fireEvent(VME_CLICK_TEXT_SAYING, item);
            } else {
                // 文本不存在，需要下载
                Logger.debug("downloading...." + item.content);
                downloadTextSaying(item, position);
            }
        } else {
            // Replacement files live at tempDir/<replaceResMd5>_<fileName>, so a changed MD5
            // points at a different file.
            String replaceResPath = getReplaceResPath(item);
            if (!FileUtils.isFileExists(new File(replaceResPath))) {
                requestAndDownloadReplaceResource(item, position);
            } else {
                // The existing file is reused only if the cached MD5 for this URL, in upper or
                // lower case, equals replaceResMd5. For example, a cached "AB12" matches an item
                // value of "ab12" through toLowerCase. A mixed-case "Ab12" matches neither, so the
                // file is deleted and fetched again.
                String md5 = mFileMd5Map.get(item.replaceResUrl);
                if (!TextUtils.isEmpty(md5) &&
                        (md5.toUpperCase().equals(item.replaceResMd5) || md5.toLowerCase().equals(item.replaceResMd5))) {
                    item.resPath = replaceResPath;
                    fireEvent(VME_CLICK_TEXT_SAYING, item);
                } else {
                    // 将已经存在的文件删除
                    FileUtils.deleteFile(replaceResPath);
                    requestAndDownloadReplaceResource(item, position);
                }
            }
        }
        // This is set even while a download is pending. If the user taps another row, the earlier
        // replacement's success handler sees a different position and clears its spinner without
        // firing the click event.
        mLastSelectPosition = position;
    }

    // Shows the row spinner and sends the JSON of a param built from replaceMeta to
    // GenResourceRepository. The flatMap stage downloads the returned resUrl, unzips it to
    // getReplaceResPath and checks the zip's MD5. It then caches that MD5 and emits the item,
    // which is handled on the main thread until destroy.
    @SuppressLint({"AutoDispose", "CheckResult"})
    private void requestAndDownloadReplaceResource(RecommendTextSaying item, int position) {
        showLoading(position, true);
        GenResourceRequestParam param = GenResourceRequestParam.createFromMeta(item.replaceMeta);
        // When no param can be built, no request is made; the spinner is cleared and the failure
        // event fires straight away.
        if (param == null) {
            Logger.error("genResourceRequestParam is null");
            showLoading(position, false);
            fireEvent(VME_DOWNLOAD_TEXT_SAYING_FAILURE);
            return;
        }
        final long startTime = System.currentTimeMillis();
        mGenResourceModel.requestGenResource(GsonListStore.gson.toJson(param))
                .flatMap(new Function<GenResourceResult, ObservableSource<? extends RecommendTextSaying>>() {
                    @Override
                    public ObservableSource<? extends RecommendTextSaying> apply(
                            GenResourceResult genResourceResult) throws Exception {
                        final GenResourceResult result = genResourceResult;
                        Logger.debug("request duration: " + (System.currentTimeMillis() - startTime));
                        // This is the baseline for the logged download duration; startTime above
                        // measures only the generate request.
                        final long currentTimeMillis = System.currentTimeMillis();
                        return Observable.create(
                                new ObservableOnSubscribe<RecommendTextSaying>() {
                                    @Override
                                    public void subscribe(
                                            final ObservableEmitter<RecommendTextSaying> emitter)
                                            throws Exception {
                                        // A missing result, MD5 or URL becomes a stream error,
                                        // which reaches the error consumer below and fires the
                                        // failure event.
                                        if (result == null
                                                || TextUtils.isEmpty(result.resMd5)
                                                || TextUtils.isEmpty(result.resUrl)) {
                                            emitter.onError(
                                                    new Throwable(
                                                            "GenResourceResult or resMd5 or resUrl"
                                                                    + " "
                                                                    + "is null"));
                                            return;
                                        }
                                        // These write to the tapped item itself, so
                                        // getReplaceResPath and replaceText's later cache lookup
                                        // both use the server's MD5 and URL.
                                        item.replaceResMd5 = result.resMd5;
                                        item.replaceResUrl = result.resUrl;

                                        // The zip is saved in the same type-specific temp dir as
                                        // the unzipped output, named from the URL.
                                        final String downloadPath = getReplaceDownloadPath(item);

                                        Logger.debug("download url: " + item.replaceResUrl);
                                        // 下载替换素材
                                        Downloader.create(item.replaceResUrl)
                                                .setSavePath(downloadPath)
                                                .build()
                                                .setListener(new DefaultDownloadListener() {

                                                    @Override
                                                    public void onTaskSuccess(DownloadTask task) {
                                                        Logger.debug(
                                                                "download duration: "
                                                                        + (System.currentTimeMillis()
                                                                        - currentTimeMillis));
                                                        Logger.debug(item.content + "......download " +
                                                                "successful");
                                                        long unzipStart =
                                                                System.currentTimeMillis();
                                                        File zipFile = new File(downloadPath);

                                                        File targetFile =
                                                                new File(
                                                                        getReplaceResPath(item));
                                                        // Unzip runs before verification. On failure the
                                                        // stream errors and returns, which also skips the
                                                        // zip deletion below.
                                                        try {
                                                            FileUtils.unzip(zipFile, targetFile);
                                                        } catch (Throwable throwable) {
                                                            throwable.printStackTrace();
                                                            Logger.error(
                                                                    Log.getStackTraceString(
                                                                            throwable));
                                                            emitter.onError(throwable);
                                                            return;
                                                        }

                                                        Logger.debug(
                                                                "targetFile = "
                                                                        + targetFile
                                                                        .getAbsoluteFile());

                                                        // Only the downloaded zip is hashed. On a mismatch
                                                        // the unzipped output stays on disk without a cache
                                                        // entry, so the next replaceText on it deletes it
                                                        // and downloads again.
                                                        if (verify(
                                                                zipFile,
                                                                item.replaceResMd5)) {
                                                            Logger.debug("file md5 verify successful");
                                                            // Keyed by URL, which is exactly what replaceText
                                                            // looks up.
                                                            mFileMd5Map.put(item.replaceResUrl, item.replaceResMd5);
                                                            Logger.debug(
                                                                    "unzip duration: "
                                                                            + (System
                                                                            .currentTimeMillis()
                                                                            - unzipStart));
                                                            emitter.onNext(item);
                                                            emitter.onComplete();
                                                        } else {
                                                            Logger.error("file md5 verify failure");
                                                            emitter.onError(new Exception(
                                                                    "file md5 verify failure"));
                                                        }

                                                        // Runs after both a passed and a failed check, so
                                                        // only the unzipped target remains.
                                                        if (zipFile.exists()) {
                                                            boolean delete = zipFile.delete();
                                                            Logger.debug(
                                                                    zipFile.getAbsolutePath()
                                                                            + " deleted "
                                                                            + "result = "
                                                                            + delete);
                                                        }
                                                    }

                                                    @Override
                                                    public void onTaskFailed(
                                                            DownloadTask task, Throwable error) {
                                                        // Download failures go to the error consumer, which
                                                        // clears the spinner and fires the failure event.
                                                        emitter.onError(error);
                                                    }

                                                    @Override
                                                    public void onProgress(
                                                            DownloadTask task, float progress) {
                                                        Logger.debug(
                                                                "onProgress:  "
                                                                        + task.getUrl()
                                                                        + "   , "
                                                                        + "progress: "
                                                                        + progress);
                                                    }
                                                })
                                                .start();
                                    }
                                });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindUntilDestroy())
                .subscribe(
                        new Consumer<RecommendTextSaying>() {
                            @Override
                            public void accept(RecommendTextSaying item) throws Exception {
                                // The spinner is always cleared, but the result is applied only if
                                // this row is still the latest selection.
                                showLoading(position, false);
                                if (mLastSelectPosition != position) {
                                    return;
                                }
                                // The path is rebuilt from the replaceResMd5 set during the
                                // download stage, which matches where the zip was unzipped.
                                item.resPath =
                                        getReplaceResPath(item);
                                fireEvent(VME_CLICK_TEXT_SAYING, item);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Logger.error(Log.getStackTraceString(throwable));
                                showLoading(position, false);
                                fireEvent(VME_DOWNLOAD_TEXT_SAYING_FAILURE);
                            }
                        });
    }

    // Returns true only if the zip exists, the expected MD5 is non-empty, and it equals
    // FileUtils.getFileMd5 exactly. This comparison is case-sensitive, unlike the upper/lower
    // check in replaceText.
    private boolean verify(File zipFile, @NonNull String replaceResMd5) {
        if (zipFile.exists()
                && !TextUtils.isEmpty(replaceResMd5)
                && replaceResMd5.equals(FileUtils.getFileMd5(zipFile))) {
            return true;
        }
        return false;
    }

    // Takes the file name from the URL through URLUtil.guessFileName and falls back to the current
    // millis when that is empty.
    private String getReplaceDownloadPath(RecommendTextSaying item) {
        String fileName = URLUtil.guessFileName(item.replaceResUrl, null, null);
        if (TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(System.currentTimeMillis());
        }
        return ResourceManager.getTempDir(item.type()).getAbsolutePath() +
                File.separator +
                fileName;
    }

    // The path depends on the item's MD5 and fileName; for example, MD5 "ab12" and fileName
    // "t.png" give tempDir/ab12_t.png.
    private String getReplaceResPath(RecommendTextSaying item) {
        return ResourceManager.getTempDir(item.type()).getAbsolutePath() +
                File.separator +
                item.replaceResMd5 + "_" + item.fileName();
    }

    // Performs the same existence and MD5 check as replaceText and also deletes an unmatched file,
    // but it looks up mFileMd5Map by item.id() rather than replaceResUrl.
    private boolean isReplaceResExist(RecommendTextSaying item) {
        if (item == null) {
            return false;
        }
        String targetPath = getReplaceResPath(item);
        if (!FileUtils.exists(targetPath)) {
            return false;
        }
        String md5 = mFileMd5Map.get(item.id());
        if (!TextUtils.isEmpty(md5) &&
                (md5.toUpperCase().equals(item.replaceResMd5) || md5.toLowerCase().equals(item.replaceResMd5))) {
            return true;
        } else {
            // 将已经存在的文件删除
            FileUtils.deleteFile(targetPath);
            return false;
        }
    }

    // Set by the host; non-null switches replaceText to the replacement route.
    void updateCurrentSelectedElement(PosterElement mCurrentSelectedElement) {
        this.mCurrentSelectedElement = mCurrentSelectedElement;
    }

    void setEmotionId(long emotionId) {
        this.mEmotionId = emotionId;
    }

    void setHashTagId(long tagId) {
        this.mHashTagId = tagId;
    }

    // Forgets the selection and verified MD5s, so replacement files already on disk are deleted
    // and downloaded again on the next tap.
    void clearPrevData() {
        mLastSelectPosition = -1;
        mFileMd5Map.clear();
    }

    // Uses the stored emotion and hashtag ids, so setEmotionId and setHashTagId should run first.
    @SuppressLint({"AutoDispose", "CheckResult"})
    void requestInit(List<PosterElement> elementList) {
        startRequest(elementList, mEmotionId, mHashTagId);
    }

    // Refetches recommendations for the single changed element.
    void requestElementChange(PosterElement changeElement) {
        List<PosterElement> list = new ArrayList<>();
        list.add(changeElement);
        startRequest(list, mEmotionId, mHashTagId);
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void startRequest(List<PosterElement> elementList, long emotionId, long tagId) {
        mEmotionTextMap.clear();
        mFileMd5Map.clear();
        mLastSelectPosition = -1;
        mGetRecommendTextSayingModel
                .fetchRecommendTextSayings(elementList, emotionId, tagId)
                .doOnSubscribe(
                        new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                fireEvent(REQUEST_DATA_START);
                            }
                        })
                .flatMap(
                        new Function<
                                List<RecommendTextSaying>,
                                ObservableSource<List<RecommendTextSaying>>>() {
                            @Override
                            public ObservableSource<List<RecommendTextSaying>> apply(
                                    List<RecommendTextSaying> textSayings) throws Exception {
                                // Each item's meta is parsed as a JSON list of ElementData to find
                                // its first emotion id. Items whose id is -1 or unknown to
                                // EmotionTextManager are skipped, and per-item exceptions are only
                                // logged so one bad meta cannot fail the whole list.
                                for (RecommendTextSaying item : textSayings) {
                                    try {
                                        String meta = item.meta;
                                        List<ElementData> metaList =
                                                (List<ElementData>) GsonListStore.gson.fromJson(meta, new TypeToken<List<ElementData>>() {}.getType());
                                        int firstEmotionId =
                                                EmotionTextManager.findFirstEmotionId(metaList);
                                        if (firstEmotionId == -1) {
                                            continue;
                                        }
                                        EmotionText emotionText =
                                                EmotionTextManager.getInstance()
                                                        .getEmotionText(firstEmotionId);
                                        if (emotionText == null) {
                                            continue;
                                        }
                                        // Keyed by resUrl; items sharing a resUrl overwrite each
                                        // other, so the last one wins.
                                        mEmotionTextMap.put(item.resUrl, emotionText);
                                    } catch (Exception e) {
                                        Logger.error(Log.getStackTraceString(e));
                                    }
                                }
                                // The list is passed on unchanged; this stage exists only to fill
                                // the emotion map.
                                return Observable.just(textSayings);
                            }
                        })
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindUntilDestroy())
                .subscribe(
                        new Consumer<List<RecommendTextSaying>>() {
                            @Override
                            public void accept(List<RecommendTextSaying> list) throws Exception {
                                // Replaces the whole list, so row flags such as showLoading come
                                // from the freshly fetched items.
                                setBindingValue(DATA_LIST, list);
                                fireEvent(REQUEST_DATA_SUCCESS);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Logger.error("-------request text change error: " + Log.getStackTraceString(throwable));
                                fireEvent(REQUEST_DATA_FAILURE);
                            }
                        });
    }

    // True when the bound list is non-empty as judged by CollectionUtil.isEmpty.
    boolean hasData() {
        List<RecommendTextSaying> list = (List<RecommendTextSaying>) getBindingValue(DATA_LIST);
        return !CollectionUtil.isEmpty(list);
    }

    // Returns null for a null item, an empty resUrl, or a resUrl with no emotion found in
    // startRequest.
    EmotionText getEmotionText(RecommendTextSaying item) {
        if (item == null || TextUtils.isEmpty(item.resUrl)) {
            return null;
        }
        if (mEmotionTextMap.containsKey(item.resUrl)) {
            return mEmotionTextMap.get(item.resUrl);
        } else {
            return null;
        }
    }

    // Runs RecommendTextSayingDownload on the io scheduler and handles the result on the main
    // thread. Unlike the replacement route, it fires the click event even if another row was
    // tapped meanwhile.
    void downloadTextSaying(RecommendTextSaying item, final int position) {
        showLoading(position, true);
        RecommendTextSayingDownload task = new RecommendTextSayingDownload(item);
        task.downloadAsObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindUntilDestroy())
                .subscribe(
                        new Consumer<RecommendTextSaying>() {
                            @Override
                            public void accept(RecommendTextSaying saying) throws Exception {
                                Logger.debug(saying.content + "......download successful");
                                // The path is computed from the emitted saying but stored on, and
                                // sent with, the original item.
                                item.resPath = ResourceManager.getResourcePath(saying);
                                showLoading(position, false);
                                fireEvent(VME_CLICK_TEXT_SAYING, item);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Logger.error(Log.getStackTraceString(throwable));
                                showLoading(position, false);
                                fireEvent(VME_DOWNLOAD_TEXT_SAYING_FAILURE);
                            }
                        });
    }

    // Pushes an UpdateSingle for one index under KEY_SHOW_LOADING. The lambda sets
    // item.showLoading, which replaceText checks to ignore repeat taps on a loading row.
    private void showLoading(int position, boolean show) {
        setBindingValue(
                DATA_LIST,
                UpdateSingle.of(
                        position,
                        KEY_SHOW_LOADING,
                        (RecommendTextSaying item) -> {
                            item.showLoading = show;
                            return item.showLoading;
                        }));
    }

    // Only stores the saying.
    void selectTextSaying(RecommendTextSaying selectTextSaying) {
        mLastSelectTextSaying = selectTextSaying;
    }
}
