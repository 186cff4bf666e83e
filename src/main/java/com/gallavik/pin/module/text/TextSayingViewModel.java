/*
 * Backs a page that lists text sayings, lets the user select one or prepend one, and asks the view
 * to replace poster text with the chosen saying. It also shows, selects, applies and clears the
 * emotion text groups found in the poster's editable texts. loadDataImpl zips a by-id request with
 * a recommendation request, parses each saying's meta with Gson to record its emotion text, drops
 * sayings with empty or bad meta on the main thread, and publishes the list under KEY_TEXT_SAYING.
 * Later selection and prepend calls change that bound list in place through incremental updates,
 * tracked by mLastSelectTextSaying and mLastAppendTextSaying. The emotion calls expect
 * showEmotionTextGroup(Map) to run first, because applyEmotionText and clearEmotionText read the
 * maps it stores.
 */
package com.gallavik.pin.module.text;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListPrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListRemoveUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evroza.android.poster.IEditableText;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.EmotionEditableText;
import com.evroza.android.poster.model.TextData.EmotionTextMap;
import com.draratro.android.app.AppContext;
import com.draratro.android.guide.GuideManager;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.GsonListStore;
import com.gallavik.pin.lib.base.SimplePageViewModel;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.edit.poster.element.TextSayingDownload;
import com.gallavik.pin.module.text.emotion.EmotionTextGroup;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;
import com.gallavik.pin.module.text.pojo.EmotionText;
import com.gallavik.pin.module.text.pojo.TextSaying;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 文字情绪分支
 * 1. 文字主题：选择、替换
 * 2. 情绪字：出现、应用、清除
 */
public class TextSayingViewModel extends SimplePageViewModel<List<TextSaying>> {

    /**
     * Field key passed to UpdateSingle in selectTextSaying, so that only a row's selected state is
     * rebound and the whole list is not replaced.
     */
    static final String KEY_SELECT_ITEM = "key_select_item";
    /**
     * 文字主题列表数据
     */
    static final String KEY_TEXT_SAYING = "key_text_saying";
    /**
     * 情绪字列表
     */
    static final String KEY_EMOTION_TEXT = "key_emotion_text";
    /**
     * 是否展示情绪字
     */
    static final String KEY_EMOTION_TEXT_VISIBILITY = "key_emotion_text_visibility";

    /**
     * 替换文言
     */
    static final String VM_EVENT_REPLACE_TEXT = "vm_event_replace_text";

    /**
     * 滚动到指定位置
     */
    static final String VM_EVENT_SCROLL_TO = "vm_event_scroll_to";
    /**
     * item 被选中
     */
    static final String VM_EVENT_SELECT_TEXT_SAYING = "vm_event_select_text_saying";
    /**
     * 文言下载失败
     */
    static final String VM_EVENT_DOWNLOAD_TEXT_SAYING_FAILURE = "vm_event_download_text_saying_failure";

    /**
     * Item click event registered in registerViewEventHandlers, where each click on a saying row
     * is routed to replaceText.
     */
    static final String VIEW_CLICK_TEXT_SAYING = "view_click_text_saying";

    /**
     * Saying most recently prepended by appendTextSaying. When it is still at index 0 it is
     * removed before the next prepend, so appended sayings never pile up at the head.
     */
    private TextSaying mLastAppendTextSaying;
    /**
     * Saying currently marked as selected. replaceText compares against it by reference to skip
     * re-applying, and selectTextSaying looks up its index to clear the old highlight.
     */
    TextSaying mLastSelectTextSaying;
    /**
     * 过滤出的第一个情绪字文言
     */
    private TextSaying mFirstEmotionTextSaying;
    /**
     * 首次加载后是否需要用选中的文言替换文字
     */
    boolean firstSelectNeedReplaceText;

    /**
     * Request parameters for the recommendation call, all -1 until setIds. mSentenceId also
     * decides which loaded saying starts selected, and appendTextSaying overwrites it.
     */
    long mEmotionId = -1;
    int mSentenceId = -1;
    long mSceneId = -1;
    long mHashTagId = -1;


    /**
     * Cached recommendation list. Once it is non-empty, getRecommendSayingObservable returns it
     * without a network call. A failed request stores an empty list, so the next load asks again.
     */
    private List<TextSaying> mEmotionTextSayingList = new ArrayList<>();
    /**
     * Sayings already fetched, keyed by sentenceId. It is filled by both fetch methods and checked
     * by appendTextSaying before it makes a request.
     */
    private SparseArray<TextSaying> mDownloadTextSayingArray = new SparseArray<>();
    /**
     * Maps a saying's id() to the EmotionText its meta actually uses. It is cleared at the start
     * of each load and refilled while the loaded list is parsed.
     */
    private Map<Long, EmotionText> mEmotionTextMap = new HashMap<>();

    /**
     * Starts true and is set to false just before every VM_EVENT_REPLACE_TEXT, on both the ready
     * path and the download path.
     */
    AtomicBoolean mUserSelectElement = new AtomicBoolean(true);

    /**
     * Editable texts stored by showEmotionTextGroup. applyEmotionText and clearEmotionText iterate
     * it and return early when it is null or empty.
     */
    Map<IEditableText, EmotionEditableText> mEditableTextMap;
    /**
     * Copies of each EmotionEditableText taken in showEmotionTextGroup. applyEmotionText reads
     * mapping positions from these copies, not from the live objects it is changing. Entries are
     * overwritten per key and never removed.
     */
    Map<IEditableText, EmotionEditableText> mOriginalEditableTextMap = new HashMap<>();

    public TextSayingViewModel(@NonNull Application application) {
        super(application);
        registerViewEventHandlers();
    }

    private void registerViewEventHandlers() {
        bindListItemViewEventHandler(VIEW_CLICK_TEXT_SAYING, (ListItemViewEventHandler<TextSaying>) (eventName, position, model, extra, view) -> {
            replaceText(model);
        });
    }

    /**
     * Skips a saying that is already the last selected one (same instance). If the saying's
     * resources are ready it fires the replace event at once; otherwise downloadTextSaying fires
     * it after a successful download.
     */
    private void replaceText(TextSaying model) {
        if (mLastSelectTextSaying == model) {
            return;
        }

        AppLogger.info(model.toString());
        if (ResourceManager.isResourceReady(model)) {
            AppLogger.info(model.content + "......exist");
            mUserSelectElement.set(false);
            fireEvent(VM_EVENT_REPLACE_TEXT, model);

        } else {
            AppLogger.info("downloading...." + model.content);
            downloadTextSaying(model);
        }

    }

    /**
     * Passing null clears the previous and head highlights in selectTextSaying and records null as
     * the current selection.
     */
    void clearSelectItem() {
        if (mLastSelectTextSaying != null) {
            selectTextSaying(null);
        }
    }

    void setIds(long emotionId, int sentenceId, long sceneId, long hashTagId) {
        this.mEmotionId = emotionId;
        this.mSentenceId = sentenceId;
        this.mSceneId = sceneId;
        this.mHashTagId = hashTagId;
    }

    /**
     * When true, the next successful load calls replaceText on the saying it marks as selected.
     */
    void setFromBannerUseEmotionText(boolean emotionPkgEffectFromBannerUseEmotionText) {
        this.firstSelectNeedReplaceText = emotionPkgEffectFromBannerUseEmotionText;
    }


    /**
     * 选择指定文字或者追加文字
     */
    void selectOrAppendTextSaying(int sentenceId) {

        // The toast shows only when the condition holds; the return below then stops ids of zero
        // or less.
        AppContext.toastIfConditionMet(() -> sentenceId <= 0, "文字主题ID小于等于0");
        if (sentenceId <= 0) {
            return;
        }
        //select or append
        List<TextSaying> currentList = getBindingValue(TextSayingViewModel.KEY_TEXT_SAYING);
        // Nothing can be selected or prepended until a list has been loaded.
        if (CollectionUtil.isEmpty(currentList)) {
            AppLogger.info("current list is empty");
            return;
        }


        // Linear search by sentenceId that stops at the first match. When nothing matches, the
        // saying is prepended instead.
        TextSaying current = null;
        for (TextSaying textSaying : currentList) {
            if (textSaying.sentenceId == sentenceId) {
                current = textSaying;
                break;
            }
        }

        if (current != null) {
            selectTextSaying(current);
        } else {
            appendTextSaying(sentenceId);
        }

    }

    public void selectTextSaying(TextSaying textSaying) {
        // Both indices are read from the bound list before any update changes it.
        int oldPosition = CollectionUtil.indexOf(getBindingValue(KEY_TEXT_SAYING), mLastSelectTextSaying);
        int currentPosition = CollectionUtil.indexOf(getBindingValue(KEY_TEXT_SAYING), textSaying);

        // Clears the highlight on the row selected before.
        if (oldPosition != -1) {

            UpdateSingle updater = UpdateSingle.of(oldPosition, KEY_SELECT_ITEM, (TextSaying val) -> {
                val.selected = false;
                return false;
            });

            setBindingValue(KEY_TEXT_SAYING, updater);

        }

        // Also clears index 0, the slot where loadDataImpl places the requested saying and where
        // appendTextSaying prepends, unless it was already cleared as the old position. For
        // example, with the old selection at 3 and the new one at 5, rows 3 and 0 are cleared, the
        // view scrolls to 5, and row 5 is highlighted.
        if (oldPosition != 0) {
            UpdateSingle updater = UpdateSingle.of(0, KEY_SELECT_ITEM, (TextSaying val) -> {
                val.selected = false;
                return false;
            });

            setBindingValue(KEY_TEXT_SAYING, updater);
        }

        // A saying not in the list, or null, gets no highlight and no scroll, but it is still
        // recorded and the select event still fires.
        if (currentPosition != -1) {

            fireEvent(VM_EVENT_SCROLL_TO, currentPosition);

            UpdateSingle updater = UpdateSingle.of(currentPosition, KEY_SELECT_ITEM, (TextSaying val) -> {
                val.selected = true;
                return true;
            });

            setBindingValue(KEY_TEXT_SAYING, updater);
        }
        mLastSelectTextSaying = textSaying;
        fireEvent(VM_EVENT_SELECT_TEXT_SAYING);
    }

    /**
     * 追加指定文字主题到头部
     */
    void appendTextSaying(int sentenceId) {
        // A cached saying is prepended at once. Otherwise it is fetched, delivered on the main
        // thread, and dropped if the model is destroyed first. A failed fetch is only logged.
        TextSaying textSaying = mDownloadTextSayingArray.get(sentenceId);
        AppLogger.info("sentenceId = " + sentenceId + ",textSaying = " + textSaying);
        if (textSaying != null) {
            appendTextSaying(textSaying);
        } else {
            getTextSayingById(sentenceId).observeOn(AndroidSchedulers.mainThread())
                    .as(bindUntilDestroy())
                    .subscribe(new Consumer<TextSaying>() {
                        @Override
                        public void accept(TextSaying textSaying) throws Exception {
                            appendTextSaying(textSaying);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            AppLogger.error(Log.getStackTraceString(throwable));
                        }
                    });
        }
    }

    void appendTextSaying(TextSaying textSaying) {
        List<TextSaying> currentList = getBindingValue(TextSayingViewModel.KEY_TEXT_SAYING);
        if (CollectionUtil.isEmpty(currentList)) {
            AppLogger.info("current list is empty,not append");
            return;
        }

        // The head item is compared by reference, so a saying that is already at index 0 is not
        // prepended again.
        TextSaying first = currentList.get(0);

        if (first == textSaying) {
            return;
        }

        // Recording the id means a later loadDataImpl requests this saying and marks it as
        // selected.
        this.mSentenceId = textSaying.sentenceId;

        // 上一次追加的文言还在头部时先移除
        if (first == mLastAppendTextSaying) {
            // Removes the previous prepend first, so the list grows by at most one prepended item.
            setBindingValue(KEY_TEXT_SAYING, ListRemoveUpdate.of(first));
        }

        setBindingValue(KEY_TEXT_SAYING, ListPrependSingle.of(textSaying));
        mLastAppendTextSaying = textSaying;

    }

    /**
     * Fetches on the io scheduler and caches each result by sentenceId as a side effect, so a
     * repeat append needs no request.
     */
    Observable<TextSaying> getTextSayingById(int sentenceId) {
        return ApiManager.getInstance().getApiService().getSayingById(sentenceId)
                .compose(RxSchedulers.transformer())
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<TextSaying>() {
                    @Override
                    public void accept(TextSaying textSaying) throws Exception {
                        mDownloadTextSayingArray.put(textSaying.sentenceId, textSaying);
                    }
                });
    }

    @NonNull
    @Override
    protected Observable<List<TextSaying>> loadDataImpl() {
        // Only the current sentence id is requested by id. The rest of the list comes from
        // recommendations.
        List<Integer> sentenceIds = new ArrayList<>(Collections.singletonList(mSentenceId));

        // Per-load state is reset before the async chain so that results from an earlier load do
        // not survive.
        mFirstEmotionTextSaying = null;
        mEmotionTextMap.clear();
        return getTextSayingByIds(sentenceIds)
                .zipWith(getRecommendSayingObservable(), (textSayings, textSayings2) -> {
                    AppLogger.info("textSayings = " + String.valueOf(textSayings));
                    AppLogger.info("textSayings2 = " + textSayings2.size());
                    List<TextSaying> ret = new ArrayList<>();
                    ret.addAll(textSayings);
                    //过滤
                    ret.addAll(textSayings2);

                    CollectionUtil.removeDuplicates(ret);

                    CollectionUtil.removeIf(ret, val -> val == null);
                    AppLogger.info("ret = " + ret.size());
                    return ret;
                }).flatMap(new Function<List<TextSaying>, ObservableSource<List<TextSaying>>>() {
                    @Override
                    public ObservableSource<List<TextSaying>> apply(final List<TextSaying> textSayings) throws Exception {
                        // Parses each saying's meta as a list of ElementData to find its first
                        // emotion id. The try/catch is per saying, so bad meta only skips that
                        // saying's emotion lookup and never drops it from the list.
                        return Observable.create(new ObservableOnSubscribe<List<TextSaying>>() {
                            @Override
                            public void subscribe(ObservableEmitter<List<TextSaying>> e) throws Exception {
                                for (TextSaying saying : textSayings) {
                                    // 填充实际使用的情绪字信息
                                    try {
                                        TextSaying theSaying = saying;

                                        List<ElementData> elementData = GsonListStore.gson.fromJson(theSaying.meta,
                                                new TypeToken<List<ElementData>>() {
                                                }.getType());

                                        int emotionId = EmotionTextManager.findFirstEmotionId(elementData);
                                        // A value of -1 means the meta applies no emotion text,
                                        // and an unknown id yields null. In both cases no map
                                        // entry is added.
                                        if (emotionId == -1) continue;

                                        EmotionText emotionText = EmotionTextManager.getInstance().getEmotionText(emotionId);
                                        if (emotionText == null) continue;

                                        // Keyed by id(), not sentenceId, which is why
                                        // getEmotionText takes a Long.
                                        mEmotionTextMap.put(theSaying.id(), emotionText);
                                    } catch (Exception exception) {
                                        AppLogger.error(Log.getStackTraceString(exception));
                                    }
                                }
                                e.onNext(textSayings);
                                e.onComplete();
                            }
                        });
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<List<TextSaying>>() {
                    @Override
                    public void accept(List<TextSaying> textSayings) throws Exception {
                        //过滤掉meta为空或者解析错误
                        CollectionUtil.removeIf(textSayings, it -> !isValidMeta(it.meta));
                        AppLogger.info("textSayings " + textSayings);

                        for (TextSaying saying : textSayings) {
                            // Only sayings whose sentenceId equals mSentenceId start selected;
                            // with the default -1, normally none do.
                            saying.selected = saying.sentenceId == mSentenceId;
                        }

                        findFirstEmotionTextSaying(textSayings);

                        // Publishes the whole list, replacing earlier contents. Later changes
                        // arrive as incremental updates.
                        setBindingValue(KEY_TEXT_SAYING, textSayings);

                        if (firstSelectNeedReplaceText) {
                            for (TextSaying textSaying : textSayings) {
                                // Only the first selected saying is applied, through the same
                                // ready-or-download path as a click.
                                if (textSaying.selected) {
                                    replaceText(textSaying);
                                    break;
                                }
                            }
                        }
                    }
                });
    }


    /**
     * 过滤文言中的第一个情绪字文言
     */
    private void findFirstEmotionTextSaying(List<TextSaying> textSayings) {
        // Keeps the first saying whose isEmotionText() is true. If there is none, the field stays
        // null from the reset in loadDataImpl.
        if (CollectionUtil.isEmpty(textSayings)) {
            return;
        }
        for (TextSaying saying : textSayings) {
            if (!saying.isEmotionText()) {
                continue;
            }
            mFirstEmotionTextSaying = saying;
            break;
        }
    }

    /**
     * Compares by sentenceId rather than reference, so an equal saying from a different fetch
     * still matches.
     */
    boolean isFirstEmotionTextSaying(TextSaying saying) {
        return mFirstEmotionTextSaying != null && saying != null && mFirstEmotionTextSaying.sentenceId == saying.sentenceId;
    }

    /**
     * 获取文言实际应用的情绪字
     */
    EmotionText getEmotionText(Long sayingId) {
        // Returns null for sayings whose meta had no resolvable emotion text or that were never
        // loaded.
        if (mEmotionTextMap.containsKey(sayingId)) {
            return mEmotionTextMap.get(sayingId);
        }
        return null;
    }

    /**
     * For example "" and "[]" give false, "[{}]" parses to one object and gives true, and
     * malformed JSON throws and gives false.
     */
    private boolean isValidMeta(String meta) {
        try {
            if (TextUtils.isEmpty(meta) || "[]".equals(meta)) {
                return false;
            }
            List<JsonObject> layerData = GsonListStore.gson.fromJson(meta, new TypeToken<List<JsonObject>>() {
            }.getType());

            int size = CollectionUtil.size(layerData);
            return size > 0;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }
    }

    /**
     * The last request argument is 0 once the emotion text guide has been shown and 1 before that.
     * On success or fallback the result is cached for later loads.
     */
    private Observable<List<TextSaying>> getRecommendSayingObservable() {
        if (CollectionUtil.isEmpty(mEmotionTextSayingList)) {
            return ApiManager.getInstance().getApiService().
                            getRecommendSaying(mEmotionId, String.valueOf(mSentenceId), mSceneId, mHashTagId,
                            GuideManager.getInstance().isEmotionTextSayingGuideShown() ? 0 : 1)
                    .subscribeOn(Schedulers.io())
                    .compose(RxSchedulers.transformer())
                    .onErrorReturnItem(Collections.emptyList())
                    .doOnNext(new Consumer<List<TextSaying>>() {
                        @Override
                        public void accept(List<TextSaying> textSayings) throws Exception {
                            mEmotionTextSayingList = textSayings;
                        }
                    });
        } else {
            return Observable.just(mEmotionTextSayingList);
        }
    }

    //获取文言
    private Observable<List<TextSaying>> getTextSayingByIds(List<Integer> sentenceIds) {
        // The ids are sent as one joined string. Errors become an empty list so the zip in
        // loadDataImpl can still complete.
        String ids = ApiManager.joinWithComma(sentenceIds);
        return ApiManager.getInstance().getApiService().getSayingByIds(ids)
                .compose(RxSchedulers.transformer())
                .onErrorReturnItem(Collections.emptyList())
                .doOnNext(new Consumer<List<TextSaying>>() {
                    @Override
                    public void accept(List<TextSaying> textSayings) throws Exception {
                        for (TextSaying textSaying : textSayings) {
                            mDownloadTextSayingArray.put(textSaying.sentenceId, textSaying);
                        }
                    }
                });

    }

    /**
     * Downloads off the main thread and, on success, fires the same replace event as the ready
     * path in replaceText. A failure fires VM_EVENT_DOWNLOAD_TEXT_SAYING_FAILURE so the view can
     * react.
     */
    void downloadTextSaying(TextSaying model) {
        new TextSayingDownload(model).downloadAsObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindUntilDestroy())
                .subscribe(new Consumer<TextSaying>() {
                    @Override
                    public void accept(TextSaying textSaying) throws Exception {
                        AppLogger.info(textSaying.content + "......download successful");
                        mUserSelectElement.set(false);
                        fireEvent(VM_EVENT_REPLACE_TEXT, textSaying);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                        fireEvent(VM_EVENT_DOWNLOAD_TEXT_SAYING_FAILURE);
                    }
                });

    }

    // emotion text ================

    /**
     * 展示EditableText适合展现的EmotionTextGroup
     * 过程：
     * 1. 遍历所有编辑的文字，取出所有应用的情绪字分组
     * 2. 根据所有文字的情绪字分组，展示
     */
    void showEmotionTextGroup(Map<IEditableText, EmotionEditableText> editableTextMap) {
        // Stores the live map for later apply and clear calls, then backs up copies that become
        // the position source in applyEmotionText.
        this.mEditableTextMap = editableTextMap;


        //备份原始的EmotionTextMapList
        if (editableTextMap != null) {
            for (Entry<IEditableText, EmotionEditableText> entry : editableTextMap.entrySet()) {
                mOriginalEditableTextMap.put(entry.getKey(), new EmotionEditableText(entry.getValue()));
            }
        }

        List<EmotionEditableText> currentLoopGroups;
        if (editableTextMap == null) {
            currentLoopGroups = Collections.emptyList();
        } else {
            // Groups from every editable text are merged by emotion id in iteration order. If two
            // texts both use id 7, the later text's entry replaces the earlier one.
            Map<Integer, EmotionEditableText> ret = new LinkedHashMap<>();
            for (Entry<IEditableText, EmotionEditableText> entry : editableTextMap.entrySet()) {
                ret.putAll(groupEmotionEditableText(entry));
            }
            currentLoopGroups = new ArrayList<>(ret.values());
        }
        showEmotionTextGroup(currentLoopGroups);
    }

    @NonNull
    Map<Integer, EmotionEditableText> groupEmotionEditableText(Entry<IEditableText, EmotionEditableText> entry) {
        if (entry == null || entry.getValue() == null || CollectionUtil.isEmpty(entry.getValue().mEmotionTextMapList)) {
            return Collections.emptyMap();
        }
        //分组
        EmotionEditableText editableText = entry.getValue();

        //记录所有emotionTextMap
        //处理结果key=emotionId,value=list<emotionTextMap>
        Map<Integer, List<EmotionTextMap>> editableTextMapGroup = new HashMap<>();
        // Buckets mappings by emotion id.
        for (EmotionTextMap textMap : editableText.mEmotionTextMapList) {
            List<EmotionTextMap> map = editableTextMapGroup.get(textMap.id);
            if (map == null) {
                map = new ArrayList<>();
                map.add(textMap);
                editableTextMapGroup.put(textMap.id, map);
            } else {
                map.add(textMap);
            }
        }


        Map<Integer, EmotionEditableText> map = new HashMap<>();

        for (Entry<Integer, List<EmotionTextMap>> groupEntry : editableTextMapGroup.entrySet()) {
            List<EmotionTextMap> emotionTextMaps = groupEntry.getValue();

            CollectionUtil.removeDuplicates(emotionTextMaps);
            // Sorting by index makes the first mapping visited the lowest-index one, and that one
            // is copied as the restore mapping.
            Collections.sort(emotionTextMaps, (o1, o2) -> Integer.compare(o1.index, o2.index));

            StringBuilder stringBuilder = new StringBuilder();
            EmotionTextMap restoreTextMap = null;
            for (EmotionTextMap emotionTextMap : emotionTextMaps) {
                stringBuilder.append(editableText.getText().substring(emotionTextMap.index, emotionTextMap.end()));
                if (restoreTextMap == null) {
                    restoreTextMap = emotionTextMap.copy();
                }
            }


            EmotionEditableText editableText2 = new EmotionEditableText(editableText.getText());
            //一个组只要有一个应用了，就展现
            if (restoreTextMap != null) {
                restoreTextMap.picIndex = 0;
                restoreTextMap.picNum = restoreTextMap.getPicCount();
                restoreTextMap.length = stringBuilder.length();
                editableText2.addEmotionTextMap(restoreTextMap);
            }

            map.put(groupEntry.getKey(), editableText2);


        }


        return map;
    }

    /**
     * Builds one EmotionTextGroup per distinct covered text, keyed in a LinkedHashMap so the
     * first-seen order is kept. A text seen again reuses its group, so selections from several
     * mappings build up on one group. Each EmotionText whose id matches an applied mapping is
     * marked selected.
     */
    void showEmotionTextGroup(List<EmotionEditableText> editableTextList) {
        if (CollectionUtil.isEmpty(editableTextList)) {
            setBindingValue(KEY_EMOTION_TEXT, Collections.emptyList());
            setBindingValue(KEY_EMOTION_TEXT_VISIBILITY, false);
            return;
        }

        Map<String, EmotionTextGroup> groups = new LinkedHashMap<>();
        for (EmotionEditableText editableText : editableTextList) {
            if (editableText.isEmotionTextMapEmpty())
                continue;

            for (EmotionTextMap emotionTextMap : editableText.mEmotionTextMapList) {
                //textMap中存储信息：id,index,picIndex,picNum,length
                String text = editableText.getText(emotionTextMap);
                EmotionTextGroup group = groups.get(text);

                if (group == null) {
                    // Groups not already collected here are looked up from EmotionTextManager.
                    group = EmotionTextManager.getInstance().getGroup(text);
                }

                /*
                 * 找不到组就跳过
                 */
                if (TextUtils.isEmpty(text) || group == null) {
                    continue;
                }

                //选中
                for (EmotionText emotionText : group.emotionTexts) {
                    if (emotionText.id == emotionTextMap.id) {
                        emotionText.selected = true;
                    }
                }

                groups.put(text, group);
            }
        }

        AppLogger.info("遍历已应用的情绪字，共有 " + groups.size() + " 组");

        List<EmotionTextGroup> currentLoopGroups = new ArrayList<>(groups.values());
        if (CollectionUtil.isEmpty(currentLoopGroups)) {
            setBindingValue(KEY_EMOTION_TEXT, Collections.emptyList());
            setBindingValue(KEY_EMOTION_TEXT_VISIBILITY, false);
        } else {
            // EmotionTextGroup.TAG is inserted at position 0 of the bound list, so each real
            // group's binding index is its list index.
            currentLoopGroups.add(0, EmotionTextGroup.TAG);
            setBindingValue(KEY_EMOTION_TEXT, currentLoopGroups);
            setBindingValue(KEY_EMOTION_TEXT_VISIBILITY, true);
        }

    }

    /**
     * 清除所有情绪字
     */
    void clearEmotionText() {
        // Does nothing unless showEmotionTextGroup stored a non-empty map. Otherwise it clears the
        // UI selection, then removes every mapping from both the model object and the text object,
        // and reports a cancel stat.
        if (CollectionUtil.isEmpty(mEditableTextMap)) {
            return;
        }
        //全部反选
        unSelectRestEmotionText();

        for (Entry<IEditableText, EmotionEditableText> editableTextEntry : mEditableTextMap.entrySet()) {

            IEditableText textObject = editableTextEntry.getKey();
            EmotionEditableText editableText = editableTextEntry.getValue();

            if (textObject == null || editableText == null) {
                continue;
            }


            editableText.clearEmotionText();
            textObject.clearEmotionText();

            AppLogger.info(editableText.getText() + ",有" + editableText.getEmotionTextMapSize() + " 组映射关系");

        }

        StatUtil.event("edit_page", "emotiontext_cancel").put("emotiontext_source","1").commit();
    }

    void unSelectRestEmotionText() {
        // Clears the selected flag on every EmotionText in the bound list, including the TAG entry
        // when it has emotion texts, and skips null items.
        List<EmotionTextGroup> currentList = (List<EmotionTextGroup>) getBindingValue(KEY_EMOTION_TEXT);

        if (CollectionUtil.isEmpty(currentList)) return;

        int groupCount = currentList.size();
        for (int i = 0; i < groupCount; i++) {
            EmotionTextGroup group = currentList.get(i);

            List<EmotionText> emotionTexts = group.emotionTexts;
            if (CollectionUtil.isEmpty(emotionTexts)) {
                continue;
            }

            for (EmotionText emotionText : emotionTexts) {
                if (emotionText == null) continue;
                emotionText.selected = false;
            }
            // The updater returns the same group unchanged. The flags were already changed in
            // place, so the update only triggers a rebind of row i.
            setBindingValue(KEY_EMOTION_TEXT, UpdateSingle.of(i, "key_emotion_text_selected", new UpdateSingle.SingleValueUpdater<EmotionTextGroup>() {
                @Override
                public Object onUpdate(EmotionTextGroup value) {
                    return value;
                }
            }));
        }
    }

    void selectEmotionText(EmotionTextGroup group, int index, EmotionText emotionText) {
        // Toggles the clicked item. When it was unselected, every other item in the group is also
        // cleared. When it was selected, only it is cleared. For example, in [a selected, b],
        // tapping b selects b and clears a, and tapping b again clears b as well.
        boolean selected = emotionText.selected;
        for (EmotionText temp : group.emotionTexts) {
            if (temp.equals(emotionText)) {
                temp.selected = !selected;
            } else if (!selected) {
                temp.selected = false;
            }
        }

        if (!selected) {
            StatUtil.event("edit_page", "emotiontext_click").put("emotiontext_source","1").put("emotiontext_id",String.valueOf(emotionText.id)).commit();
        }

        // Rebinds the clicked row, with its flags already changed in place.
        setBindingValue(KEY_EMOTION_TEXT, UpdateSingle.of(index, "key_emotion_text_selected", new UpdateSingle.SingleValueUpdater<EmotionTextGroup>() {
            @Override
            public Object onUpdate(EmotionTextGroup value) {
                return value;
            }
        }));

        // Must run after the flags change, because applyEmotionText chooses apply or clear from
        // emotionText.selected.
        applyEmotionText(emotionText, group);
    }

    /**
     * For each editable text with non-empty text, a selected emotion text is applied at the
     * positions saved in the backup copy, and an unselected one has its mappings removed. The text
     * object is then updated from the changed model.
     */
    void applyEmotionText(EmotionText emotionText, EmotionTextGroup currentGroup) {
        if (CollectionUtil.isEmpty(mEditableTextMap) || emotionText == null) {
            return;
        }

        for (Entry<IEditableText, EmotionEditableText> editableTextEntry : mEditableTextMap.entrySet()) {

            IEditableText textObject = editableTextEntry.getKey();
            EmotionEditableText editableText = editableTextEntry.getValue();

            if (textObject == null
                    || editableText == null
                    || TextUtils.isEmpty(editableText.getText())) {
                continue;
            }

            //应用情绪字的EmotionEditableText
            AppLogger.info(editableText.getText() + ",有" + editableText.getEmotionTextMapSize() + " 组映射关系");

            if (emotionText.selected) {
                // A text object with no backup gives null here, and the four-argument overload
                // then returns without changes.
                applyEmotionText(emotionText, currentGroup, mOriginalEditableTextMap.get(textObject), editableText);
            } else {
                clearEmotionText(emotionText.id, currentGroup, editableText);
            }

            //更新文字文本对象
            textObject.updateText(editableText, false);
        }
    }

    /**
     * 应用情绪字
     */
    void applyEmotionText(EmotionText emotionText, EmotionTextGroup currentGroup, EmotionEditableText indexMap, EmotionEditableText currentEmotionEditableText) {
        // For every backed-up mapping whose id belongs to the group, it builds a new mapping for
        // the chosen emotion text at the same index. It removes that backed-up mapping from the
        // live object if the object contains it, and then adds the new one. For example, a backup
        // mapping for id 3 at index 4 in group {3, 8}, when 8 is chosen, yields a mapping for 8 at
        // index 4.
        if (emotionText == null || indexMap == null || currentGroup == null || CollectionUtil.isEmpty(currentGroup.emotionTexts)) {
            return;
        }

        List<EmotionTextMap> textMaps = indexMap.mEmotionTextMapList;

        if (CollectionUtil.isEmpty(textMaps)) {
            return;
        }

        // Id lookup for the group's members, used to ignore mappings from other groups.
        SparseArray<EmotionText> textSparseArray = new SparseArray<>();
        for (EmotionText currentText : currentGroup.emotionTexts) {
            textSparseArray.put(currentText.id, currentText);
        }

        for (EmotionTextMap currentTextMap : textMaps) {
            //映射是否属于当前分组
            EmotionText currentEmotionText = textSparseArray.get(currentTextMap.id);
            if (currentEmotionText == null) {
                continue;
            }

            //每次应用新的情绪字，就创建EmotionTextMap
            EmotionTextMap emotionTextMap = EmotionTextManager.getInstance().toTextMap(emotionText, currentTextMap.index);

            // 先清除当前可能存在的老映射关系
            if (currentEmotionEditableText.contains(currentTextMap)) {
                currentEmotionEditableText.removeEmotionTextMap(currentTextMap);
            }

            // 添加新的情绪字映射
            currentEmotionEditableText.addEmotionTextMap(emotionTextMap);
        }

        AppLogger.info("currentEmotionEditableText有" + currentEmotionEditableText.toString());
    }

    void clearEmotionText(int emotionId, EmotionTextGroup currentGroup, EmotionEditableText currentEmotionEditableText) {
        // currentGroup is only checked for emptiness here. Removal matches on emotionId alone, and
        // the iterator is used so that entries can be removed while the list is being walked.
        if (currentEmotionEditableText == null || currentGroup == null || CollectionUtil.isEmpty(currentGroup.emotionTexts)) {
            return;
        }

        if (CollectionUtil.isEmpty(currentEmotionEditableText.mEmotionTextMapList)) {
            return;
        }


        Iterator<EmotionTextMap> itr = currentEmotionEditableText.mEmotionTextMapList.iterator();
        while (itr.hasNext()) {
            EmotionTextMap currentTextMap = itr.next();

            if (currentTextMap.id != emotionId) {
                continue;
            }
            itr.remove();
        }
    }

    /**
     * 是否在指定位置应用了不同的情绪字
     */
    private boolean isApplyDifferentEmotionText(EmotionText emotionText, EmotionEditableText indexMap, int index) {
        // Returns true when a mapping with a different id starts at or after index and ends past
        // index plus the text length. For example, index 2 with a 2-character text gives 4; a
        // mapping starting at 3 and ending at 6 passes both checks, so a different id yields true.
        if (emotionText == null || indexMap == null || index < 0) {
            return false;
        }

        String text = emotionText.text;
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        if (indexMap.isEmotionTextMapEmpty()) {
            return false;
        }

        for (EmotionTextMap currentTextMap : indexMap.mEmotionTextMapList) {
            //是否存在位置相交的情况
            if (currentTextMap.index < index
                    || index + text.length() >= currentTextMap.end()) {
                continue;
            }

            //是否是同一个情绪字
            if (currentTextMap.id == emotionText.id) {
                continue;
            }

            return true;
        }
        return false;
    }

    /**
     * 从应用的情绪字列表中删除与当前情绪字属于同一个分组的情绪字，维持一个分组最多应用一个情绪字
     */
    private void removeSameGroupEmotionTextMap(EmotionEditableText currentEmotionEditableText, int currentEmotionId, EmotionTextGroup currentGroup) {
        //需要筛选出属于同一个分组
        if (CollectionUtil.isEmpty(currentGroup.emotionTexts)) {
            return;
        }

        for (EmotionText emotionText : currentGroup.emotionTexts) {
            if (emotionText.id == currentEmotionId) {
                continue;
            }

            currentEmotionEditableText.removeEmotionTextMap(emotionText.id);
        }
    }

}
