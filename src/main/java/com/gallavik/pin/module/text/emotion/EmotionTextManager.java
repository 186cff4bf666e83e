/*
 * Keeps the emotion text dictionary in memory and turns emotion text mappings into image spans.
 * load() gets the package description, downloads it when it is not ready, and parses the fixed
 * data file on an io thread. Then, on the main thread, it fills the trie, the id table and the
 * group map, and sets ready. Until ready is set, the text lookups return empty results or null,
 * and stored groups and texts are returned as new objects built from them. Rendering resolves each
 * mapping id through an on-disk file index into image files and lays one ImageSpan per picture
 * over character ranges. matchGroups finds groups in the parts of a text not covered by existing
 * mappings.
 */
package com.gallavik.pin.module.text.emotion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.utils.collection.CollectionUtil;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.ElementType;
import com.evroza.android.poster.model.EmotionEditableText;
import com.evroza.android.poster.model.GroupData;
import com.evroza.android.poster.model.TextData;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.StringUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.text.pojo.EmotionText;
import com.gallavik.pin.module.text.pojo.EmotionTextResPackage;
import com.gallavik.pin.utils.SvgLoader;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 1、从服务端获取情绪字文本列表
 * 2、将文本插入到 Trie 树中
 * 3、支持对一个句子做文本切分，从而可构造出可替换局部文字的情绪字列表。
 */
public class EmotionTextManager {

    private TrieMatcher textParser; // 用于情绪字文本的查询匹配
    private SparseArray<EmotionText> textsById; // 以ID为key的EmotionText的集合
    private EmotionTextGroupMap groupMap; // 分组集合
    /**
     * Keys are file names without their extension, such as "12_1" for "12_1.svg". The index is
     * built once on first use and never rebuilt.
     */
    private Map<String, String> emotionFiles; // 地址路径索引表
    /**
     * Set only by the success consumer in load, after all three tables are filled, so it is never
     * true while they are still being populated.
     */
    private boolean ready; // 是否已经准备好内存数据（文本解析到内存）

    /**
     * Matches a run of digits, or a run of ASCII letters plus at most one following whitespace
     * character. For "abc 12" the runs are "abc " and "12". Each run counts as one unit when
     * several pictures are spread over a text.
     */
    private static final Pattern wordPattern = Pattern.compile("\\d+|[a-zA-Z]+\\s?");

    private EmotionTextManager() {
        textParser = new TrieMatcher();
        textsById = new SparseArray<>();
        groupMap = new EmotionTextGroupMap();
    }

    /**
     * The holder class is first loaded on the first getInstance call, which is when the single
     * manager is created.
     */
    private static class InstanceHolder {
        private static EmotionTextManager INSTANCE = new EmotionTextManager();
    }

    public static EmotionTextManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static String getEmotionTextDir() {
        return ResourceManager.getFilePath("emotion_text", 1L);
    }

    /**
     * True only when the number of found files equals the declared picture count. The count-1
     * branch gives the same answer as the final comparison. For example, a count of 3 with 2 files
     * returns false.
     */
    private static boolean isCountMatch(EmotionText emotionText, List<String> pathList) {
        if (CollectionUtil.isEmpty(pathList) || emotionText == null) {
            return false;
        }
        if (emotionText.getCount() == 1 && pathList.size() == 1) {
            return true;
        }
        return emotionText.getCount() == pathList.size();
    }

    /**
     * 获取情绪字对应的的文件路径列表
     */
    public List<String> getResourcePaths(EmotionText emotionText) {
        // The path for picture n is the index entry "<id>_<n>", with n from 1 to the count. For
        // example, id 12 with count 2 looks up "12_1" and "12_2". If any file is missing, an empty
        // list is returned, so callers get all pictures or none.
        AppLogger.info("isReady() = " + isReady() + ",emotionText = " + emotionText);
        if (isReady() && emotionText != null) {
            List<String> list = new ArrayList<>();
            loadFileIndex();
            int count = emotionText.getCount();
            for (int i = 0; i < count; i++) {
                String key = String.format(Locale.CHINA, "%d_%d", emotionText.id, i + 1);
                String filePath = emotionFiles.get(key);
                if (!TextUtils.isEmpty(filePath)) {
                    list.add(filePath);
                }
            }
            if (!isCountMatch(emotionText, list)) {
                return Collections.emptyList();
            }
            return list;
        }
        return Collections.emptyList();
    }

    private void loadFileIndex() {
        // A non-null map, even an empty one, stops any reload. So after a failed directory
        // listing, the index stays empty for the rest of the process.
        if (emotionFiles != null) {
            return;
        }
        emotionFiles = new HashMap<>();
        File dir = new File(getEmotionTextDir());
        File[] files = dir.listFiles();
        if (files == null) {
            AppLogger.warn("dir = " + dir.getAbsolutePath() + ", files empty");
            return;
        }
        AppLogger.info("dir = " + dir.getAbsolutePath());
        for (File file : files) {
            String fileName = file.getName();
            int index = fileName.indexOf(".");
            // The key is the part before the first dot. A name with no dot, or one starting with a
            // dot such as ".x", keeps its full name as the key.
            if (index <= 0) {
                index = fileName.length();
            }
            String key = fileName.substring(0, index);
            emotionFiles.put(key, file.getAbsolutePath());
        }
    }

    /**
     * 加载情绪字文本到内存中
     */
    @SuppressLint("CheckResult")
    public void load() {
        AppLogger.info("loadEmotionText...");
        // This guard only blocks reloads after a load has succeeded. A call made while an earlier
        // load is still running starts a second chain.
        if (ready) {
            return;
        }
        requestResPackage()
                .flatMap(new Function<EmotionTextResPackage, ObservableSource<List<EmotionText>>>() {
                    @Override
                    public ObservableSource<List<EmotionText>> apply(EmotionTextResPackage emotionTextResPackage) throws Exception {
                        AppLogger.info("emotionTextResPackage = " + emotionTextResPackage);
                        String dir = getEmotionTextDir();
                        // 以固定的文件名为来源文件名
                        File file = new File(dir, "emotion_text.data");
                        AppLogger.info("emotion_text.data path = " + file.getAbsolutePath());
                        if (!FileUtils.isFileExists(file)) {
                            throw new Exception("情绪字文件不存在");
                        }
                        return parseEmotionTextsAsync(file);
                    }
                })
                .subscribe(new Consumer<List<EmotionText>>() {
                    @Override
                    public void accept(List<EmotionText> list) throws Exception {
                        AppLogger.info("emotionTexts " + list);
                        // Each parsed text goes into the trie, the id table and its text group.
                        // Texts with the same display string, such as two variants of one phrase,
                        // end up in one group. A repeated id overwrites the earlier entry in
                        // textsById.
                        for (EmotionText text : list) {
                            if (text == null) {
                                continue;
                            }
                            textParser.insert(text.text);
                            textsById.put(text.id, text);

                            EmotionTextGroup group = groupMap.getGroup(text.text);
                            if (group == null) {
                                group = new EmotionTextGroup(text.text, text);
                                groupMap.putGroup(text.text, group);
                            } else {
                                group.addEmotionText(text);
                            }
                        }
                        ready = true;
                        // Runs after ready is set so that getGroups inside the check does not
                        // return early.
                        checkSampleText();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures are only logged and ready stays false, so a later load() call
                        // tries the whole chain again.
                        AppLogger.error(Log.getStackTraceString(throwable));
                    }
                });
    }

    private Observable<EmotionTextResPackage> requestResPackage() {
        // The API call runs on an io thread and is then moved to the main thread. A package that
        // ResourceManager reports as ready is passed on as is; otherwise it is downloaded first.
        return ApiManager.getInstance().getApiService().getEmotionTextResource()
                .subscribeOn(Schedulers.io())
                .compose(RxSchedulers.mainThread())
                .flatMap(new Function<EmotionTextResPackage, ObservableSource<EmotionTextResPackage>>() {
                    @Override
                    public ObservableSource<EmotionTextResPackage> apply(EmotionTextResPackage resPackage) throws Exception {
                        if (ResourceManager.isResourceReady(resPackage)) {
                            AppLogger.info("res exist");
                            return Observable.just(resPackage);
                        }
                        AppLogger.info("res not exist,start downloading...");
                        EmotionTextDownloadTask task = new EmotionTextDownloadTask(resPackage);
                        return task.downloadAsObservable();
                    }
                })
                .onErrorReturn(new Function<Throwable, EmotionTextResPackage>() {
                    @Override
                    public EmotionTextResPackage apply(Throwable throwable) throws Exception {
                        // Any request or download error ends up here. If the local emotion text
                        // directory exists, an empty package lets load go on with the existing
                        // data file. Otherwise the thrown exception reaches load's error consumer.
                        AppLogger.error("情绪字接口异常\n" + Log.getStackTraceString(throwable));
                        if (FileUtils.isDirExists(getEmotionTextDir())) {
                            AppLogger.info("应用本地情绪字字典");
                            return new EmotionTextResPackage();
                        }
                        throw new Exception("情绪字接口失败且本地没有情绪字典");
                    }
                });
    }

    private Observable<List<EmotionText>> parseEmotionTextsAsync(final File file) {
        // Parsing runs on an io thread, and the list is delivered on the Android main thread. This
        // is where load's consumer touches the trie and maps.
        return Observable.create(new ObservableOnSubscribe<List<EmotionText>>() {
            @Override
            public void subscribe(ObservableEmitter<List<EmotionText>> e) throws Exception {
                //情绪字文本解析
                List<EmotionText> list = parseEmotionTexts(file);
                AppLogger.info("list = " + list.size());
                e.onNext(list);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static List<EmotionText> parseEmotionTexts(File file) {
        List<EmotionText> list = new ArrayList<>();
        BufferedReader reader = null;
        try {
            // The file is read with the platform default charset. An exception part way through
            // stops reading, and the lines parsed so far are still returned.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String textFileTxt = null;
            while ((textFileTxt = reader.readLine()) != null) {
                EmotionText emotionText = parseEmotionText(textFileTxt);
                if (emotionText != null) {
                    list.add(emotionText);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(reader);
        }
        return list;
    }

    @Nullable
    private static EmotionText parseEmotionText(String text) {
        // Only empty lines give null.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // A line holds backtick-separated fields in this order: id, text, transform colour, md5,
        // picture count, url and background colour. If a line has too few fields, the exception is
        // caught and the partly filled object is still returned. A non-numeric id or count keeps
        // the object's default value.
        String[] parts = text.split("`");
        AppLogger.info("text " + text);
        EmotionText et = null;
        try {
            et = new EmotionText();
            String id = parts[0].trim();
            if (TextUtils.isDigitsOnly(id)) {
                et.id = Integer.valueOf(id);
            }

            et.text = parts[1].trim();
            et.transformColor = parts[2].trim();
            et.md5 = parts[3].trim();
            String count = parts[4].trim();
            if (TextUtils.isDigitsOnly(count)) {
                et.setCount(Integer.valueOf(count));
            }
            et.url = parts[5].trim();
            et.bgColor = parts[6].trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return et;
    }

    private boolean isReady() {
        return ready;
    }

    /**
     * 将指定文本切分，返回其中匹配到的情绪字文本
     */
    private List<TrieMatcher.TextMatch> splitText(@NonNull String content) {
        // Empty content returns an empty list without consulting the trie.
        if (TextUtils.isEmpty(content)) {
            return Collections.emptyList();
        }
        return textParser.findMatches(content);
    }

    /**
     * 获取内容对应所的分组
     */
    public List<EmotionTextGroup> getGroups(@NonNull String content) {
        AppLogger.info("content = " + content + ",isReady = " + isReady());
        // Returns nothing until load has finished, so callers cannot tell "not loaded" from "no
        // match".
        if (TextUtils.isEmpty(content) || !isReady()) {
            return Collections.emptyList();
        }
        List<TrieMatcher.TextMatch> matchList = splitText(content);
        if (CollectionUtil.isEmpty(matchList)) {
            return Collections.emptyList();
        }
        List<EmotionTextGroup> result = new ArrayList<>();
        // Each trie match is resolved through the case-insensitive group map, and a new group is
        // built from the stored one. A match without a group is skipped. The same text matched
        // twice gives two entries, in match order.
        for (TrieMatcher.TextMatch match : matchList) {
            EmotionTextGroup group = groupMap.getGroup(match.text);
            if (group != null) {
                result.add(new EmotionTextGroup(group));
            }
        }
        return result;
    }

    /**
     * 获取情绪字文本对象：[EmotionText]
     */
    @Nullable
    public EmotionText getEmotionText(int id) {
        // Returns a new EmotionText built from the stored one, or null for an unknown id or before
        // loading.
        EmotionText text = textsById.get(id);
        if (text != null) {
            return new EmotionText(text);
        }
        return null;
    }

    @Nullable
    public EmotionTextGroup getGroup(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        EmotionTextGroup temp = groupMap.getGroup(text);
        if (temp != null) {
            return new EmotionTextGroup(temp);
        }
        return null;
    }

    /**
     * 加载解析完情绪字到内存后，检测解析加载是否正确
     */
    private void checkSampleText() {
        // The sample's groups and raw trie matches only feed the log; no state changes.
        String textSample = "青蛙一只小青蛙，喜欢点赞";
        List<EmotionTextGroup> list = getGroups(textSample);

        List<TrieMatcher.TextMatch> list1 = textParser.findMatches(textSample);
        AppLogger.info("list1 = " + list1);
    }

    /**
     * Renders a whole emotion text as one mapping from index 0 over all of its pictures.
     * emotionText must not be null, because its id is read directly.
     */
    public SpannableStringBuilder buildEmotionSpannable(EmotionText emotionText, boolean isPaintRectText) {
        List<String> resourcePaths = getResourcePaths(emotionText);
        SparseArray<List<String>> sparseArray = new SparseArray<>();
        sparseArray.put(emotionText.id, resourcePaths);
        TextData.EmotionTextMap textMap = toTextMap(emotionText, 0);
        List<TextData.EmotionTextMap> mapList = Collections.singletonList(textMap);
        return applySpans(emotionText.text, mapList, sparseArray, isPaintRectText);
    }

    public SpannableStringBuilder buildSpannable(EmotionEditableText editableText) {
        if (editableText == null) {
            // A null editable text gives an empty builder instead of a null one.
            return new SpannableStringBuilder("");
        }
        return buildSpannableFromMaps(editableText.getText(), editableText.mEmotionTextMapList);
    }

    public SpannableStringBuilder buildSpannableFromMaps(String text, List<TextData.EmotionTextMap> mapList) {
        SparseArray<List<String>> sparseArray = new SparseArray<>();
        // A mapping id that is not loaded gets an empty path list, so applySpans skips it.
        // Mappings sharing an id share one path list in the array. Rect painting is always on
        // here.
        for (TextData.EmotionTextMap emotionTextMap : mapList) {
            EmotionText emotionText = EmotionTextManager.getInstance().getEmotionText(emotionTextMap.id);
            List<String> resourcePaths = EmotionTextManager.getInstance().getResourcePaths(emotionText);
            sparseArray.append(emotionTextMap.id, resourcePaths);
        }
        return applySpans(text, mapList, sparseArray, true);
    }

    /**
     * @param isPaintRectText 是否画出包裹情绪字的矩形Rect
     */
    public SpannableStringBuilder applySpans(String content, List<TextData.EmotionTextMap> mapList, SparseArray<List<String>> sparseArray,
                                             boolean isPaintRectText) {
        // Null content becomes empty and is returned without spans, as is content with no
        // mappings.
        content = StringUtils.nullToEmpty(content);
        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        if (TextUtils.isEmpty(content) || CollectionUtil.isEmpty(mapList)) {
            return ssb;
        }
        for (TextData.EmotionTextMap emotionTextMap : mapList) {
            List<String> temp = sparseArray.get(emotionTextMap.id);
            if (CollectionUtil.isEmpty(temp)) {
                continue;
            }
            //list 文件列表排序,文件名为 id_1, id_2 这种格式的
            Collections.sort(temp, (o1, o2) -> Integer.compare(fileOrder(o1), fileOrder(o2)));
            List<String> pathList = new ArrayList<>();
            // This takes the pictures from picIndex up to, but not including, picIndex + picNum.
            // If picNum is 0, or the range is out of bounds, pathList stays empty and the mapping
            // is skipped below. For example, picIndex 1 and picNum 2 over four files gives files 2
            // and 3.
            try {
                if (emotionTextMap.picNum != 0) {
                    pathList = temp.subList(emotionTextMap.picIndex, emotionTextMap.picIndex + emotionTextMap.picNum);
                }
            } catch (Exception e) {
                AppLogger.error(Log.getStackTraceString(e));
            }
            EmotionText emotionText = EmotionTextManager.getInstance().getEmotionText(emotionTextMap.id);
            String transformColor = null;
            if (emotionText != null) {
                transformColor = emotionText.transformColor;
            }
            List<ImageSpan> emotionSpans = createImageSpans(pathList, transformColor, isPaintRectText);
            if (emotionSpans.size() == 0) {
                continue;
            }
            try {
                // One picture covers the whole mapped range. With several pictures, each one
                // covers one unit starting at the mapping index: a digit run, a letter run or a
                // single other character. For "ab3" at index 0 with two pictures, the spans are
                // 0–2 ("ab") and 2–3 ("3").
                if (emotionSpans.size() == 1) {
                    ssb.setSpan(emotionSpans.get(0), emotionTextMap.index, emotionTextMap.index + emotionTextMap.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    int start = emotionTextMap.index;
                    int n = emotionSpans.size();
                    for (int i = 0; i < n; i++) {
                        int end = findMatchEnd(content, start);
                        ssb.setSpan(emotionSpans.get(i), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        start = end;
                    }
                }
            } catch (Throwable e) {
                // An invalid range stops only the current mapping. Spans already set for it stay,
                // and later mappings are still processed.
                AppLogger.error(Log.getStackTraceString(e));
            }
        }
        return ssb;
    }

    private static int fileOrder(String path) {
        // "/x/12_3.png" gives the key "12_3" and the order 3. A name without an underscore uses
        // its whole key. A non-numeric suffix sorts as 0.
        String name = new File(path).getName();
        int dot = name.indexOf('.');
        String key = dot > 0 ? name.substring(0, dot) : name;
        String num = key.substring(key.lastIndexOf('_') + 1);
        return !num.isEmpty() && TextUtils.isDigitsOnly(num) ? Integer.parseInt(num) : 0;
    }

    public static int findMatchEnd(String content, int index) {
        // Rescans the content from the start on each call. If index lies inside a word run, it
        // returns that run's end; otherwise it returns index + 1. For "hi there" at index 1, the
        // run "hi " gives 3.
        Matcher matcher = wordPattern.matcher(content);
        while (matcher.find()) {
            if (index >= matcher.start() && index < matcher.end()) {
                return matcher.end();
            }
        }
        return index + 1;
    }

    public static int findMatchStart(String content, int index) {
        // Mirror of findMatchEnd. It returns the start of the run enclosing index, or index itself
        // when the character at index is outside every run.
        Matcher matcher = wordPattern.matcher(content);
        while (matcher.find()) {
            if (index >= matcher.start() && index < matcher.end()) {
                return matcher.start();
            }
        }
        return index;
    }

    private ImageSpan createImageSpan(Context context, String filePath, String transformColor, boolean isPaintRectText) {
        //针对svg图片、png图片做2种不同处理的BitmapImageSpan对象
        if (SvgLoader.isSvgPath(filePath)) {
            return SvgImageSpan.create(context, filePath, transformColor, isPaintRectText);
        } else {
            return BitmapImageSpan.create(AppContext.get(), filePath, isPaintRectText);
        }
    }

    public List<ImageSpan> createImageSpans(List<String> pathList, String transformColor, boolean isPaintRectText) {
        List<ImageSpan> list = new ArrayList<>();
        // This is all or nothing: if any path fails to give a span, an empty list is returned.
        // That way a multi-picture text is never partly drawn.
        if (pathList == null || pathList.size() == 0) {
            return Collections.emptyList();
        }
        for (int i = 0, len = pathList.size(); i < len; i++) {
            ImageSpan span = createImageSpan(AppContext.get(), pathList.get(i), transformColor, isPaintRectText);
            if (span != null) {
                list.add(span);
            }
        }
        if (list.size() != pathList.size()) {
            return Collections.emptyList();
        }
        return list;
    }

    /**
     * Covers the full display text from startIndex with every picture. text and its text field
     * must not be null.
     */
    public static TextData.EmotionTextMap toTextMap(EmotionText text, int startIndex) {
        TextData.EmotionTextMap et = new TextData.EmotionTextMap();
        et.id = text.id;
        et.length = text.text.length();
        et.index = startIndex;
        et.transformColor = text.transformColor;
        et.url = text.url;
        et.picIndex = 0;
        et.picNum = text.getCount();
        return et;
    }

    public static List<EmotionTextGroup> getGroupsFrom(EmotionEditableText editableText, int index) {
        // An end length of 2 drops existing mappings longer than two characters before the gaps
        // are found, so that text can be matched again. The result follows HashMap order, not text
        // position.
        Map<Integer, EmotionTextGroup> groupMap = matchGroups(editableText, index, 2);
        return new ArrayList<>(groupMap.values());
    }

    /**
     * 获取合适的情绪字列表
     */
    public static Map<Integer, EmotionTextGroup> matchGroups(EmotionEditableText editableText, int start, int endLength) {
        // A null or empty text gives an empty map. The mappings filtered and sorted below belong
        // to editableText.copy(), not to the caller's object.
        if (editableText == null || TextUtils.isEmpty(editableText.getText())) {
            return Collections.emptyMap();
        }
        editableText = editableText.copy();
        List<String> others = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        String text = editableText.getText();
        if (CollectionUtil.isEmpty(editableText.mEmotionTextMapList)) {
            others.add(text.substring(start));
            starts.add(start);
        } else {
            //过滤掉过长的文本
            CollectionUtil.filter(editableText.mEmotionTextMapList, map -> !isLengthWithin(endLength, map));
            Collections.sort(editableText.mEmotionTextMapList, (map1, map2) -> compareByIndex(map1, map2));
            // Walks the mappings in index order and collects the free text between them, starting
            // at start. For example, for "ABCDEF" with one mapping at index 2 whose end() is 4,
            // and start 0, the gaps are "AB" at 0 and then "EF" at 4. If start falls inside a
            // mapping, it jumps to that mapping's end. A gap string already collected is not added
            // again.
            for (int i = 0, n = editableText.mEmotionTextMapList.size(); i < n; i++) {
                TextData.EmotionTextMap textMap = editableText.mEmotionTextMapList.get(i);
                if (start >= textMap.end()) {
                    continue;
                }
                if (start >= textMap.index && start < textMap.end()) {
                    start = textMap.end();
                    continue;
                }
                String temp = text.substring(start, textMap.index);
                if (!TextUtils.isEmpty(temp) && !others.contains(temp)) {
                    others.add(temp);
                    starts.add(start);
                }
                start = textMap.end();
            }
            if (start <= text.length()) {
                String temp = text.substring(start);
                if (!TextUtils.isEmpty(temp) && !others.contains(temp)) {
                    others.add(temp);
                    starts.add(start);
                }
            }
        }
        AppLogger.info(editableText.getText() + " 中除去情绪字的内容是： " + others);
        if (CollectionUtil.isEmpty(others)) {
            return Collections.emptyMap();
        }
        Map<Integer, EmotionTextGroup> groupMap = new HashMap<>();
        // Each group's key is its absolute position: the gap's start plus its offset in the gap.
        // The search for each group begins one character after the previous hit, so repeated texts
        // map to successive positions. A group not found past that point is dropped, and a second
        // group at the same position overwrites the first.
        for (int k = 0; k < others.size(); k++) {
            String temp = others.get(k);
            List<EmotionTextGroup> list = EmotionTextManager.getInstance().getGroups(temp);
            if (CollectionUtil.isEmpty(list)) {
                continue;
            }
            int begin = 0;
            for (EmotionTextGroup group : list) {
                int index = temp.indexOf(group.text, begin);
                if (index >= 0) {
                    groupMap.put(starts.get(k) + index, group);
                    begin = index + 1;
                }
            }
        }
        return groupMap;
    }

    private static boolean isLengthWithin(int endLength, TextData.EmotionTextMap textMap) {
        return textMap.length <= endLength;
    }

    private static int compareByIndex(TextData.EmotionTextMap m1, TextData.EmotionTextMap m2) {
        return Integer.compare(m1.index, m2.index);
    }

    public static int findFirstEmotionId(List<ElementData> list) {
        // Elements are sorted by z order, in place, before scanning. The first text element with a
        // mapping returns the id of its first mapping after sorting. Group children are searched
        // recursively, and -1 means no mapping was found at any depth.
        if (CollectionUtil.isEmpty(list)) {
            return -1;
        }
        ElementData.sortByZOrder(list);
        for (ElementData data : list) {
            // 2: text element
            if (data.type == ElementType.TEXT) {
                TextData textData = (TextData) data;
                textData.sortEmotionTextMapping();
                if (!CollectionUtil.isEmpty(textData.font.emotionTextMapping)) {
                    TextData.EmotionTextMap textMap = textData.font.emotionTextMapping.get(0);
                    if (textMap != null) {
                        return textMap.id;
                    }
                }
            } else if (data.type == ElementType.GROUP) {
                // 99: group element
                int id = findFirstEmotionId(((GroupData) data).children);
                if (id != -1) {
                    return id;
                }
            }
        }
        return -1;
    }

    /**
     * 将 [EmotionText] 转换为 [EmotionEditableText]
     */
    public static EmotionEditableText toEditableText(EmotionText emotionText) {
        // The resulting text is the full display string with one mapping over all of its pictures.
        EmotionEditableText editableText = new EmotionEditableText(emotionText.text);
        editableText.addEmotionTextMap(toTextMap(emotionText, 0));
        return editableText;
    }

    /**
     * 将 [EmotionText] 转换（变小）为 [EmotionEditableText]
     * 这里的 [EmotionEditableText] 只有一个 [EmotionText]
     */
    public static EmotionEditableText toSingleEditableText(EmotionText emotionText) {
        // A text with one picture is returned whole. Otherwise the text becomes entry 0 of
        // getTextIndexMap, or a single space when that entry is absent, and only picture index 0
        // is mapped over it.
        if (emotionText.getCount() == 1) {
            return toEditableText(emotionText);
        }
        String temp = EmotionEditableText.getTextIndexMap(emotionText.text).get(0);
        if (temp == null) {
            temp = " ";
        }
        EmotionEditableText editableText = new EmotionEditableText(temp);
        TextData.EmotionTextMap textMap = new TextData.EmotionTextMap();
        textMap.id = emotionText.id;
        textMap.length = temp.length();
        textMap.index = 0;
        textMap.transformColor = emotionText.transformColor;
        textMap.url = emotionText.url;
        textMap.picIndex = 0;
        textMap.picNum = 1;
        editableText.addEmotionTextMap(textMap);
        return editableText;
    }
}
