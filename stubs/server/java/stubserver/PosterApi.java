package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * The poster part: home feed of templates, templates by emotion and hashtag, fonts, stickers,
 * filters, sayings and text styles, emotion texts, the packages the editor downloads, publishing
 * posters, the square and the user's photos.
 */
final class PosterApi {
    static final int BIZ_PHOTO = 1;

    private final Store s;
    private final Assets a;
    private final JsonObject mConfig;

    private final JsonObject mRecommendColumn;
    private final Map<Long, JsonObject> mEmotions = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mScenes = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mHashTags = new LinkedHashMap<>();
    final Map<Long, JsonObject> templates = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mFonts = new LinkedHashMap<>();
    private byte[] mFontFile;
    private final Map<Long, JsonObject> mStickerPackages = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mStickers = new LinkedHashMap<>();
    private final Map<Long, byte[]> mStickerPngs = new TreeMap<>();
    private final Map<Long, JsonObject> mFilters = new LinkedHashMap<>();
    private final Map<Long, byte[]> mLuts = new TreeMap<>();
    private final Map<Long, JsonObject> mEmotionTexts = new LinkedHashMap<>();
    private final Map<String, byte[]> mEmotionTextFrames = new LinkedHashMap<>();
    private final List<JsonObject> mEmotionTextCategories = new ArrayList<>();
    private JsonObject mEmotionTextPackage;
    private final Map<Long, JsonObject> mSentences = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mStyles = new LinkedHashMap<>();
    final Map<Long, JsonObject> photos = new LinkedHashMap<>();

    PosterApi(Store store) {
        s = store;
        a = store.assets;
        mConfig = store.load("config.json").getAsJsonObject();
        JsonObject emotions = store.load("emotions.json").getAsJsonObject();
        mRecommendColumn = emotions.getAsJsonObject("recommendColumn");
        for (JsonObject e : Json.objects(emotions.get("emotions"))) {
            mEmotions.put(Json.num(e, "id"), e);
        }
        for (JsonObject e : Json.objects(emotions.get("scenes"))) {
            mScenes.put(Json.num(e, "id"), e);
        }
        for (JsonObject e : Json.objects(emotions.get("hashTags"))) {
            mHashTags.put(Json.num(e, "id"), e);
        }
        loadFonts();
        loadStickers();
        loadFilters();
        loadEmotionTexts();
        for (JsonObject t : Json.objects(store.load("templates.json"))) {
            addTemplate(t);
        }
        JsonObject sayings = store.load("sayings.json").getAsJsonObject();
        for (JsonObject st : Json.objects(sayings.get("sentences"))) {
            addSentence(st);
        }
        for (JsonObject st : Json.objects(sayings.get("styles"))) {
            complete(st.get("meta"));
            st.addProperty("icon", a.lazy("res/cover/text_style_" + Json.num(st, "textTemplateId") + ".png",
                    () -> Assets.png(preview(st.get("meta"), Json.str(st, "bgColor"))), "image/png"));
            mStyles.put(Json.num(st, "textTemplateId"), st);
        }
        for (JsonObject p : Json.objects(store.load("photos.json"))) {
            seedPhoto(p);
        }
        s.target(BIZ_PHOTO, photos::get, "likeNum");
    }

    // region seed

    private void loadFonts() {
        JsonObject data = s.load("fonts.json").getAsJsonObject();
        try {
            mFontFile = Files.readAllBytes(s.dataDir.resolve(Json.str(data, "file")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String md5 = Assets.md5(mFontFile);
        for (JsonObject f : Json.objects(data.get("fonts"))) {
            String file = Json.str(f, "fileName");
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put(file, mFontFile);
            byte[] zip = Assets.zip(entries);
            // The zip is unzipped into the font folder, so its name must differ from the font file.
            f.addProperty("resUrl", a.put("res/font/" + file.replace('.', '_') + ".zip", zip, "application/zip"));
            f.addProperty("rawResMd5", md5);
            f.addProperty("size", mFontFile.length);
            mFonts.put(Json.num(f, "fontId"), f);
        }
    }

    private void loadStickers() {
        for (JsonObject p : Json.objects(s.load("stickers.json"))) {
            long pid = Json.num(p, "packageId");
            Map<String, byte[]> entries = new LinkedHashMap<>();
            JsonArray list = new JsonArray();
            for (JsonObject st : Json.objects(p.get("stickers"))) {
                long id = Json.num(st, "stickerId");
                byte[] png = Assets.png(Assets.shape(Json.str(st, "shape"), Assets.color(Json.str(st, "color")), 160));
                mStickerPngs.put(id, png);
                st.addProperty("packageId", pid);
                mStickers.put(id, st);
                String url = a.put("res/sticker/" + pid + "-" + id + ".png", png, "image/png");
                entries.put(pid + "-" + id + ".png", png);
                list.add(Json.obj("stickerId", id, "name", Json.str(st, "name"), "icon", url, "resUri", url,
                        "width", 160, "height", 160));
            }
            byte[] zip = Assets.zip(entries);
            JsonObject wire = Json.obj("packageId", pid, "name", Json.str(p, "name"),
                    "icon", list.size() > 0 ? list.get(0).getAsJsonObject().get("icon") : null,
                    "resUrl", a.put("res/sticker/sticker_package_" + pid + ".zip", zip, "application/zip"),
                    "md5", Assets.md5(zip), "stickerList", list);
            mStickerPackages.put(pid, wire);
        }
    }

    private void loadFilters() {
        BufferedImage sample = Assets.gradient(120, 120, new Color(0xFFB74D), new Color(0x4FC3F7));
        for (JsonObject f : Json.objects(s.load("filters.json"))) {
            long id = Json.num(f, "filterId");
            JsonObject recipe = f.getAsJsonObject("recipe");
            byte[] lut = Assets.png(Assets.lut(recipe));
            mLuts.put(id, lut);
            f.addProperty("resUrl", a.put("res/filter/filter_" + id + ".png", lut, "image/png"));
            f.addProperty("md5", Assets.md5(lut));
            f.addProperty("icon", a.lazy("res/filter/icon_" + id + ".png", () -> Assets.png(Assets.filtered(sample, recipe)),
                    "image/png"));
            mFilters.put(id, f);
        }
    }

    /**
     * The emotion_text package: emotion_text.data (one line per text: id`text`transformColor`md5`
     * count`url`bgColor) and the frames <id>_<k>.png, as EmotionTextManager reads them. Texts marked
     * "svg" have <id>_<k>.svg frames whose marks are drawn in their transformColor, which the app
     * turns into the text's colour; their list icon stays a PNG.
     */
    private void loadEmotionTexts() {
        JsonObject data = s.load("emotion_text.json").getAsJsonObject();
        mEmotionTextCategories.addAll(Json.objects(data.get("categories")));
        StringBuilder lines = new StringBuilder();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (JsonObject t : Json.objects(data.get("texts"))) {
            long id = Json.num(t, "id");
            int frames = Math.max(1, Json.integer(t, "frames"));
            boolean svg = Json.integer(t, "svg") == 1 && Json.str(t, "transformColor") != null;
            List<String> urls = new ArrayList<>();
            String firstMd5 = null;
            for (int k = 1; k <= frames; k++) {
                byte[] png = Assets.png(Assets.badge(Assets.color(Json.str(t, "bgColor")), Assets.color(Json.str(t, "color")),
                        Json.str(t, "mark"), k));
                byte[] frame = svg ? Assets.badgeSvg(Assets.color(Json.str(t, "bgColor")), Json.str(t, "transformColor"),
                        Json.str(t, "mark"), k) : png;
                String name = id + "_" + k + (svg ? ".svg" : ".png");
                mEmotionTextFrames.put(id + "_" + k + (svg ? ".svg" : ".png"), frame);
                entries.put(name, frame);
                urls.add(a.put("res/emotion_text/" + name, frame, svg ? "image/svg+xml" : "image/png"));
                if (svg && k == 1) {
                    t.addProperty("icon", a.put("res/emotion_text/icon_" + id + ".png", png, "image/png"));
                }
                if (firstMd5 == null) {
                    firstMd5 = Assets.md5(frame);
                }
            }
            t.addProperty("count", frames);
            t.addProperty("url", String.join(",", urls));
            t.addProperty("md5", firstMd5);
            t.addProperty("transformColor", Json.str(t, "transformColor") == null ? "" : Json.str(t, "transformColor"));
            mEmotionTexts.put(id, t);
            lines.append(id).append('`').append(Json.str(t, "text")).append('`').append(Json.str(t, "transformColor"))
                    .append('`').append(firstMd5).append('`').append(frames).append('`').append(Json.str(t, "url"))
                    .append('`').append(Json.str(t, "bgColor")).append('\n');
        }
        Map<String, byte[]> all = new LinkedHashMap<>();
        all.put("emotion_text.data", lines.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        all.putAll(entries);
        byte[] zip = Assets.zip(all);
        String md5 = Assets.md5(zip);
        mEmotionTextPackage = Json.obj("resUri", a.put("res/emotion_text/emotion_text_" + md5.substring(0, 8) + ".zip", zip,
                "application/zip"), "resMd5", md5);
    }

    /** Fills what the data leaves to the server: sticker URLs, filter names and URLs, emotion-text frames. */
    void complete(JsonElement spritesOrMeta) {
        if (spritesOrMeta == null) {
            return;
        }
        if (spritesOrMeta.isJsonObject() && spritesOrMeta.getAsJsonObject().has("sprites")) {
            complete(spritesOrMeta.getAsJsonObject().get("sprites"));
            return;
        }
        List<JsonObject> sprites = spritesOrMeta.isJsonArray() ? Json.objects(spritesOrMeta)
                : List.of(spritesOrMeta.getAsJsonObject());
        for (JsonObject sp : sprites) {
            if (sp.has("sticker")) {
                JsonObject st = sp.getAsJsonObject("sticker");
                JsonObject art = mStickers.get(Json.num(st, "id"));
                if (art != null && !st.has("imgUrl")) {
                    st.addProperty("imgUrl", s.base + "res/sticker/" + Json.num(art, "packageId") + "-" + Json.num(st, "id") + ".png");
                }
            }
            if (sp.has("image") && sp.getAsJsonObject("image").has("filter")) {
                JsonObject f = sp.getAsJsonObject("image").getAsJsonObject("filter");
                JsonObject filter = mFilters.get(Json.num(f, "id"));
                if (filter != null) {
                    f.addProperty("name", Json.str(filter, "name"));
                    f.addProperty("url", Json.str(filter, "resUrl"));
                }
            }
            if (sp.has("font")) {
                for (JsonObject m : Json.objects(sp.getAsJsonObject("font").get("emotionTextMapping"))) {
                    fillMapping(m);
                }
            }
            complete(sp.get("children"));
        }
    }

    private void fillMapping(JsonObject m) {
        JsonObject et = mEmotionTexts.get(Json.num(m, "id"));
        if (et != null) {
            m.addProperty("url", Json.str(et, "url"));
            m.addProperty("picNum", Json.integer(et, "count"));
            m.addProperty("transformColor", Json.str(et, "transformColor"));
            if (!m.has("length") || Json.integer(m, "length") == 0) {
                m.addProperty("length", Json.str(et, "text").length());
            }
            if (!m.has("height")) {
                m.addProperty("height", 1);
            }
        }
    }

    private JsonObject addTemplate(JsonObject t) {
        long id = Json.num(t, "templateId");
        complete(t.get("meta"));
        Color photo = Assets.color(Json.str(t, "photoColor") == null ? "#B0BEC5" : Json.str(t, "photoColor"));
        String cover = a.lazy("res/cover/template_" + id + ".png",
                () -> Assets.png(Assets.cover(t.getAsJsonObject("meta"), photo, mStickers)), "image/png");
        t.addProperty("icon", cover);
        t.addProperty("imgUrl", cover);
        String[] pkg = pack("res/template/template_" + id + ".zip", t.get("meta"));
        t.addProperty("resUrl", pkg[0]);
        t.addProperty("resMd5", pkg[1]);
        templates.put(id, t);
        return t;
    }

    private void addSentence(JsonObject st) {
        long id = Json.num(st, "sentenceId");
        String content = Json.str(st, "content");
        JsonObject font = Json.obj("id", Json.num(st, "fontId"), "size", 0.06, "color", Json.str(st, "color"),
                "text", content, "textAlign", "center", "isEditable", 1);
        if (Json.integer(st, "isEmotionText") == 1) {
            font.add("emotionTextMapping", mappings(content));
        }
        JsonObject text = Json.obj("id", 1, "type", 2, "x", 0.1, "y", 0.4, "width", 0.8, "height", 0.12,
                "sentenceId", id, "textIndex", 0, "font", font);
        JsonArray meta = new JsonArray();
        meta.add(text);
        st.add("metaJson", meta);
        String bg = Json.str(st, "bgColor") == null ? "#FFFFFF" : Json.str(st, "bgColor");
        st.addProperty("bgColor", bg);
        st.addProperty("icon", a.lazy("res/cover/saying_" + id + ".png", () -> Assets.png(preview(meta, bg)), "image/png"));
        String[] pkg = pack("res/text_saying/text_saying_" + id + ".zip", meta);
        st.addProperty("resUrl", pkg[0]);
        st.addProperty("resMd5", pkg[1]);
        mSentences.put(id, st);
    }

    /** Where the words of the emotion texts stand in a text: the mapping a text element carries. */
    JsonArray mappings(String text) {
        JsonArray list = new JsonArray();
        boolean[] used = new boolean[text.length()];
        for (JsonObject et : mEmotionTexts.values()) {
            String word = Json.str(et, "text");
            for (int i = text.indexOf(word); i >= 0; i = text.indexOf(word, i + word.length())) {
                boolean free = true;
                for (int k = i; k < i + word.length(); k++) {
                    free &= !used[k];
                }
                if (free) {
                    for (int k = i; k < i + word.length(); k++) {
                        used[k] = true;
                    }
                    JsonObject m = Json.obj("id", Json.num(et, "id"), "index", i, "length", word.length());
                    fillMapping(m);
                    list.add(m);
                }
            }
        }
        List<JsonObject> sorted = Json.objects(list);
        sorted.sort(Comparator.comparingInt(m -> Json.integer(m, "index")));
        return Json.arr(sorted);
    }

    private BufferedImage preview(JsonElement sprites, String bg) {
        JsonObject meta = Json.obj("bg", Json.obj("color", bg == null ? "#FFFFFF" : bg),
                "stateRate", Json.obj("width", 1, "height", 1), "sprites", sprites);
        return Assets.cover(meta, new Color(0xB0BEC5), mStickers);
    }

    private void seedPhoto(JsonObject p) {
        long id = Json.num(p, "photoId");
        JsonObject t = templates.get(Json.num(p, "templateId"));
        JsonObject meta = t.getAsJsonObject("meta");
        Color photo = Assets.color(Json.str(p, "color"));
        String url = a.lazy("res/photo/photo_" + id + ".jpg", () -> Assets.jpeg(Assets.cover(meta, photo, mStickers)),
                "image/jpeg");
        p.addProperty("photoUrl", url);
        p.addProperty("originUrl", url);
        p.addProperty("isDeleted", 0);
        p.addProperty("isPrivate", Json.integer(p, "isPrivate"));
        JsonObject rate = meta.getAsJsonObject("stateRate");
        p.addProperty("width", 360);
        p.addProperty("height", 360 * Json.integer(rate, "height") / Math.max(1, Json.integer(rate, "width")));
        p.addProperty("meta", t.get("meta").toString());
        p.addProperty("createTime", s.startTime - Json.num(p, "hoursAgo") * 3600_000L);
        photos.put(id, p);
    }

    // endregion

    // region packages

    /**
     * Builds a flat zip of what a poster (or a list of elements) uses, as FileResPackage looks them
     * up: font_<id>.ttf, sticker_<id>.png, filter_<id>.png, emotionText_<id>_<n>.png, plus meta.json.
     * Returns {url, md5}; the same content always gives the same md5.
     */
    String[] pack(String path, JsonElement meta) {
        Set<Long> fonts = new HashSet<>();
        Set<Long> stickers = new HashSet<>();
        Set<Long> filters = new HashSet<>();
        Set<Long> texts = new HashSet<>();
        collect(meta, fonts, stickers, filters, texts);
        Map<String, byte[]> entries = entries(fonts, stickers, filters, texts);
        entries.put("meta.json", meta.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        byte[] zip = Assets.zip(entries);
        return new String[]{a.put(path, zip, "application/zip"), Assets.md5(zip)};
    }

    private Map<String, byte[]> entries(Set<Long> fonts, Set<Long> stickers, Set<Long> filters, Set<Long> texts) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (long id : new java.util.TreeSet<>(fonts)) {
            if (mFonts.containsKey(id)) {
                entries.put("font_" + id + ".ttf", mFontFile);
            }
        }
        for (long id : new java.util.TreeSet<>(stickers)) {
            if (mStickerPngs.containsKey(id)) {
                entries.put("sticker_" + id + ".png", mStickerPngs.get(id));
            }
        }
        for (long id : new java.util.TreeSet<>(filters)) {
            if (mLuts.containsKey(id)) {
                entries.put("filter_" + id + ".png", mLuts.get(id));
            }
        }
        for (long id : new java.util.TreeSet<>(texts)) {
            for (int k = 1; ; k++) {
                String ext = mEmotionTextFrames.containsKey(id + "_" + k + ".svg") ? ".svg" : ".png";
                if (!mEmotionTextFrames.containsKey(id + "_" + k + ext)) {
                    break;
                }
                entries.put("emotionText_" + id + "_" + k + ext, mEmotionTextFrames.get(id + "_" + k + ext));
            }
        }
        return entries;
    }

    private void collect(JsonElement e, Set<Long> fonts, Set<Long> stickers, Set<Long> filters, Set<Long> texts) {
        if (e == null || e.isJsonNull()) {
            return;
        }
        if (e.isJsonObject() && e.getAsJsonObject().has("sprites")) {
            collect(e.getAsJsonObject().get("sprites"), fonts, stickers, filters, texts);
            return;
        }
        for (JsonObject sp : e.isJsonArray() ? Json.objects(e) : List.of(e.getAsJsonObject())) {
            if (sp.has("font")) {
                JsonObject font = sp.getAsJsonObject("font");
                if (Json.num(font, "id") > 0) {
                    fonts.add(Json.num(font, "id"));
                }
                for (JsonObject m : Json.objects(font.get("emotionTextMapping"))) {
                    texts.add(Json.num(m, "id"));
                }
            }
            if (sp.has("sticker")) {
                stickers.add(Json.num(sp.getAsJsonObject("sticker"), "id"));
            }
            if (sp.has("image") && sp.getAsJsonObject("image").has("filter")) {
                filters.add(Json.num(sp.getAsJsonObject("image").getAsJsonObject("filter"), "id"));
            }
            collect(sp.get("children"), fonts, stickers, filters, texts);
        }
    }

    // endregion

    // region wire forms

    JsonObject emotion(long id) {
        JsonObject e = mEmotions.get(id);
        return e == null ? null : Json.pick(e, "id", "name");
    }

    /** Template as com.gallavik.pin.module.edit.poster.pojo.Template; userInfo only for user-made ones. */
    JsonObject wireTemplate(JsonObject t) {
        JsonObject o = Json.pick(t, "templateId", "name", "icon", "imgUrl", "resUrl", "resMd5", "isFeatured", "isFoggy",
                "isEmotionText", "hasEffect");
        o.addProperty("meta", t.get("meta").toString());
        o.addProperty("isOfficial", t.has("userId") ? 0 : 1);
        JsonObject scene = mScenes.get(Json.num(t, "sceneId"));
        if (scene != null) {
            o.add("scene", scene.deepCopy());
        }
        JsonObject emotion = emotion(Json.num(t, "emotionId"));
        if (emotion != null) {
            o.add("emotion", emotion);
        }
        JsonObject tag = mHashTags.get(Json.num(t, "hashTagId"));
        if (tag != null) {
            o.add("hashTag", wireHashTag(tag));
        }
        if (t.has("userId")) {
            o.add("userInfo", s.wireUser(Json.num(t, "userId")));
        }
        Set<Long> fonts = new java.util.TreeSet<>();
        collect(t.get("meta"), fonts, new HashSet<>(), new HashSet<>(), new HashSet<>());
        JsonArray fontList = new JsonArray();
        for (long id : fonts) {
            JsonObject f = mFonts.get(id);
            if (f != null) {
                fontList.add(Json.obj("fontId", id, "name", Json.str(f, "fontName")));
            }
        }
        o.add("fontList", fontList);
        return o;
    }

    private JsonObject wireHashTag(JsonObject tag) {
        JsonObject o = Json.pick(tag, "id", "emotionId", "name", "desc");
        JsonArray covers = new JsonArray();
        for (JsonObject t : templates.values()) {
            if (Json.num(t, "hashTagId") == Json.num(tag, "id") && covers.size() < 3) {
                covers.add(Json.str(t, "imgUrl"));
            }
        }
        o.add("templateImgUrlList", covers);
        return o;
    }

    /** UserPhoto as com.gallavik.pin.module.user.post.UserPhoto, seen by the given user. */
    JsonObject wirePhoto(JsonObject p, long viewer) {
        JsonObject o = Json.pick(p, "photoId", "photoUrl", "isDeleted", "isPrivate", "likeNum", "width", "height",
                "createTime");
        o.add("userInfo", s.wireUser(Json.num(p, "userId")));
        JsonObject t = templates.get(Json.num(p, "templateId"));
        if (t != null) {
            o.add("templateInfo", wireTemplate(t));
        }
        o.addProperty("isLiked", s.isLiked(BIZ_PHOTO, Json.num(p, "photoId"), viewer) ? 1 : 0);
        return o;
    }

    private JsonObject wireFilter(JsonObject f) {
        return Json.pick(f, "filterId", "name", "icon", "resUrl", "md5");
    }

    private JsonObject wireSaying(JsonObject st) {
        JsonObject o = Json.pick(st, "sentenceId", "content", "icon", "resUrl", "resMd5", "bgColor");
        o.addProperty("meta", st.get("metaJson").toString());
        o.addProperty("isEmotionText", Json.integer(st, "isEmotionText"));
        return o;
    }

    private JsonObject wireEmotionText(JsonObject et) {
        String first = Json.str(et, "icon") != null ? Json.str(et, "icon") : Json.str(et, "url").split(",")[0];
        return Json.obj("id", Json.num(et, "id"), "text", Json.str(et, "text"), "resMd5", Json.str(et, "md5"),
                "resUri", Json.str(et, "url"), "icon", first, "transformColor", Json.str(et, "transformColor"),
                "bgColor", Json.str(et, "bgColor"), "count", Json.integer(et, "count"));
    }

    // endregion

    // region lists

    /** Official templates, featured first. */
    private List<JsonObject> templateList(long emotionId, long hashTagId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : templates.values()) {
            if (t.has("userId")) {
                continue;
            }
            if (emotionId > 0 && Json.num(t, "emotionId") != emotionId) {
                continue;
            }
            if (hashTagId > 0 && Json.num(t, "hashTagId") != hashTagId) {
                continue;
            }
            list.add(t);
        }
        list.sort(Comparator.comparingLong((JsonObject t) -> -Json.num(t, "isFeatured"))
                .thenComparingLong(t -> Json.num(t, "templateId")));
        return list;
    }

    private List<JsonElement> wireTemplates(List<JsonObject> list) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject t : list) {
            out.add(wireTemplate(t));
        }
        return out;
    }

    /**
     * The recommend column of the home feed as TemplateData items: templates (type 2), after every
     * three a hashtag card (type 4) with its templates, and the feature card (type 3) at the end.
     */
    private List<JsonElement> recommendFeed() {
        List<JsonElement> items = new ArrayList<>();
        List<JsonObject> tags = new ArrayList<>(mHashTags.values());
        int tag = 0;
        int n = 0;
        for (JsonObject t : templateList(0, 0)) {
            items.add(Json.obj("type", 2, "data", wireTemplate(t)));
            if (++n % 3 == 0 && tag < tags.size()) {
                JsonObject h = tags.get(tag++);
                items.add(Json.obj("type", 4, "data", Json.obj("title", "#" + Json.str(h, "name"),
                        "description", Json.str(h, "desc"), "bannerId", Json.num(h, "id"),
                        "templateList", Json.arr(wireTemplates(templateList(0, Json.num(h, "id")))))));
            }
        }
        JsonObject ad = mConfig.getAsJsonObject("templateAd");
        if (ad != null) {
            JsonObject data = Json.pick(ad, "icon", "title", "description", "btnText", "jumpUrl", "imgUrl", "videoUrl",
                    "bannerId");
            JsonObject t = templates.get(Json.num(ad, "templateId"));
            if (t != null) {
                data.add("extData", wireTemplate(t));
            }
            items.add(Json.obj("type", 3, "data", data));
        }
        return items;
    }

    // endregion

    void register(StubServer.Router r) {
        r.get("/tuding/homepage/v2/feed", q -> {
            JsonArray columns = new JsonArray();
            JsonObject rec = mRecommendColumn.deepCopy();
            rec.add("templateList", Json.page(recommendFeed(), q.page(), q.size()));
            columns.add(rec);
            for (JsonObject e : mEmotions.values()) {
                JsonObject c = e.deepCopy();
                List<JsonElement> items = new ArrayList<>();
                for (JsonObject t : templateList(Json.num(e, "id"), 0)) {
                    items.add(Json.obj("type", 2, "data", wireTemplate(t)));
                }
                c.add("templateList", Json.page(items, q.page(), q.size()));
                columns.add(c);
            }
            return Json.obj("columnList", columns);
        });
        r.get("/tuding/template/v1/getListByEmotion", q ->
                Json.page(wireTemplates(templateList(q.num("emotionId", 0), 0)), q.page(), q.size()));
        r.get("/tuding/template/v1/getListByHashTag", q -> {
            if (!mHashTags.containsKey(q.num("hashTagId", 0))) {
                throw ApiError.notFound("话题");
            }
            return Json.page(wireTemplates(templateList(0, q.num("hashTagId", 0))), q.page(), q.size());
        });
        r.get("/tuding/template/v1/detail", q -> wireTemplate(template(q.num("templateId", 0))));
        r.get("/tuding/template/v1/getEmotionList", q -> {
            List<JsonElement> list = new ArrayList<>();
            for (long id : mEmotions.keySet()) {
                list.add(emotion(id));
            }
            return list;
        });
        r.post("/tuding/template/v1/getSampleImgList", q -> {
            List<String> list = new ArrayList<>();
            JsonObject t = templates.get(q.num("templateId", 0));
            if (t != null && Json.str(t, "photoColor") != null) {
                list.add(s.base + "gen/img/720x960/" + Json.str(t, "photoColor").substring(1) + "-ffffff.jpg");
            }
            for (JsonElement e : Json.array(mConfig, "samples")) {
                list.add(e.getAsString());
            }
            return list.subList(0, Math.min(3, list.size()));
        });
        r.post("/tuding/template/v1/getSuggestTemplate", this::suggest);
        r.get("/tuding/sticker/v1/getList", q -> new ArrayList<>(mStickerPackages.values()));
        r.get("/tuding/font/v1/getList", q -> new ArrayList<>(mFonts.values()));
        r.get("/tuding/font/v1/getByIds", q -> {
            List<JsonElement> list = new ArrayList<>();
            for (long id : q.ids("fontIds")) {
                if (mFonts.containsKey(id)) {
                    list.add(mFonts.get(id));
                }
            }
            return list;
        });
        r.get("/tuding/font/v1/getById", q -> {
            JsonObject f = mFonts.get(q.num("fontId", 0));
            if (f == null) {
                throw ApiError.notFound("字体");
            }
            return f;
        });
        r.get("/tuding/photoFilter/v1/getRecommend", q -> {
            long emotion = q.num("emotionId", 0);
            long scene = q.num("sceneId", 0);
            List<JsonObject> list = new ArrayList<>(mFilters.values());
            list.sort(Comparator.comparingInt((JsonObject f) -> -(contains(f, "emotionIds", emotion) * 2
                    + contains(f, "sceneIds", scene))).thenComparingLong(f -> Json.num(f, "filterId")));
            List<JsonElement> out = new ArrayList<>();
            for (JsonObject f : list) {
                out.add(wireFilter(f));
            }
            return out;
        });
        r.get("/tuding/sentence/v1/getRecommend", this::recommendSayings);
        r.get("/tuding/sentence/v1/getById", q -> wireSaying(sentence(q.num("sentenceId", 0))));
        r.get("/tuding/sentence/v1/getByIds", q -> {
            List<JsonElement> list = new ArrayList<>();
            for (long id : q.ids("sentenceIds")) {
                if (mSentences.containsKey(id)) {
                    list.add(wireSaying(mSentences.get(id)));
                }
            }
            return list;
        });
        r.get("/tuding/sentence/v1/getSimilar", this::similar);
        r.post("/tuding/textTemplate/v1/getRecommend", this::textStyles);
        r.post("/tuding/textTemplate/v1/genResource", this::genResource);
        r.get("/tuding/emotionText/v1/getEmotionTextResource", q -> mEmotionTextPackage);
        r.get("/tuding/emotionText/v1/getCatetoryEmotionText", q -> {
            long category = q.num("categoryId", 0);
            List<JsonElement> items = new ArrayList<>();
            for (JsonObject et : mEmotionTexts.values()) {
                if (category == 0 || Json.num(et, "categoryId") == category) {
                    items.add(wireEmotionText(et));
                }
            }
            return Json.obj("emotionTextCategoryList", Json.arr(mEmotionTextCategories),
                    "emotionTextList", Json.page(items, q.page(), q.size()));
        });
        r.post("/tuding/photo/v1/publish", this::publish);
        r.get("/tuding/square/v1/feed", q -> {
            long viewer = q.userId();
            List<JsonElement> list = new ArrayList<>();
            for (JsonObject p : newestPhotos()) {
                if (Json.integer(p, "isPrivate") == 0) {
                    list.add(wirePhoto(p, viewer));
                }
            }
            return Json.page(list, q.page(), q.size());
        });
        r.get("/tuding/photo/v1/detail", q -> {
            JsonObject p = photos.get(q.num("photoId", 0));
            long viewer = q.userId();
            if (p == null || Json.integer(p, "isPrivate") == 1 && Json.num(p, "userId") != viewer) {
                throw ApiError.notFound("图片");
            }
            return wirePhoto(p, viewer);
        });
        r.get("/tuding/user/v1/getPersonalPublishPhotos", q -> {
            long owner = q.num("userId", 0);
            long viewer = q.userId();
            List<JsonElement> list = new ArrayList<>();
            for (JsonObject p : newestPhotos()) {
                if (Json.num(p, "userId") == owner && (Json.integer(p, "isPrivate") == 0 || owner == viewer)) {
                    list.add(wirePhoto(p, viewer));
                }
            }
            return Json.page(list, q.page(), q.size());
        });
        r.get("/tuding/user/v1/getPersonalLikePhotos", q -> {
            long viewer = q.userId();
            List<JsonElement> list = new ArrayList<>();
            for (long id : s.likedBy(BIZ_PHOTO, q.num("userId", 0))) {
                JsonObject p = photos.get(id);
                if (p != null && (Json.integer(p, "isPrivate") == 0 || Json.num(p, "userId") == viewer)) {
                    list.add(wirePhoto(p, viewer));
                }
            }
            return Json.page(list, q.page(), q.size());
        });
        r.post("/tuding/user/v1/deletePersonalPhoto", q -> {
            JsonObject user = q.needUser();
            JsonObject p = photos.get(q.num("photoId", 0));
            if (p == null) {
                throw ApiError.notFound("图片");
            }
            if (Json.num(p, "userId") != Json.num(user, "userId")) {
                throw new ApiError(ApiError.FORBIDDEN, "只能删除自己的图片");
            }
            photos.remove(Json.num(p, "photoId"));
            List<String> removed = new ArrayList<>();
            removed.add(Json.str(p, "photoUrl"));
            if (!Json.str(p, "photoUrl").equals(Json.str(p, "originUrl"))) {
                removed.add(Json.str(p, "originUrl"));
            }
            return removed;
        });
    }

    private static int contains(JsonObject o, String key, long id) {
        for (JsonElement e : Json.array(o, key)) {
            if (e.getAsLong() == id) {
                return 1;
            }
        }
        return 0;
    }

    private JsonObject template(long id) {
        JsonObject t = templates.get(id);
        if (t == null) {
            throw ApiError.notFound("模板");
        }
        return t;
    }

    private JsonObject sentence(long id) {
        JsonObject st = mSentences.get(id);
        if (st == null) {
            throw ApiError.notFound("文案");
        }
        return st;
    }

    private List<JsonObject> newestPhotos() {
        List<JsonObject> list = new ArrayList<>(photos.values());
        list.sort(Comparator.comparingLong((JsonObject p) -> -Json.num(p, "createTime")));
        return list;
    }

    /**
     * Templates for a photo (one-click typesetting): the uploaded photo's average colour picks the
     * templates whose photo tone is nearest; without the photo, the current template's emotion goes
     * first. The current template is left out.
     */
    private Object suggest(Req q) throws IOException {
        long current = q.num("templateId", 0);
        JsonObject cur = templates.get(current);
        byte[] photo = s.objectByUrl(q.str("photoUrl"));
        Color avg = null;
        if (photo != null) {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(photo));
            if (img != null) {
                long r = 0;
                long g = 0;
                long b = 0;
                int n = 0;
                for (int y = 0; y < img.getHeight(); y += Math.max(1, img.getHeight() / 32)) {
                    for (int x = 0; x < img.getWidth(); x += Math.max(1, img.getWidth() / 32)) {
                        int c = img.getRGB(x, y);
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                avg = new Color((int) (r / n), (int) (g / n), (int) (b / n));
            }
        }
        final Color tone = avg;
        List<JsonObject> list = templateList(0, 0);
        list.removeIf(t -> Json.num(t, "templateId") == current);
        if (tone != null) {
            list.sort(Comparator.comparingInt(t -> distance(tone, Assets.color(Json.str(t, "photoColor")))));
        } else if (cur != null) {
            list.sort(Comparator.comparingInt(t -> Json.num(t, "emotionId") == Json.num(cur, "emotionId") ? 0 : 1));
        }
        return wireTemplates(list.subList(0, Math.min(6, list.size())));
    }

    private static int distance(Color a, Color b) {
        int dr = a.getRed() - b.getRed();
        int dg = a.getGreen() - b.getGreen();
        int db = a.getBlue() - b.getBlue();
        return dr * dr + dg * dg + db * db;
    }

    /** Sayings for the poster: same hashtag, emotion and scene score highest; those already shown are left out. */
    private Object recommendSayings(Req q) {
        long emotion = q.num("emotionId", 0);
        long scene = q.num("sceneId", 0);
        long tag = q.num("hashTagId", 0);
        boolean newUser = q.integer("isNewUser", 0) == 1;
        Set<Long> shown = new HashSet<>(q.ids("sentenceIds"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject st : mSentences.values()) {
            if (!shown.contains(Json.num(st, "sentenceId"))) {
                list.add(st);
            }
        }
        list.sort(Comparator.comparingLong((JsonObject st) -> -((tag > 0 && Json.num(st, "hashTagId") == tag ? 4 : 0)
                + (Json.num(st, "emotionId") == emotion ? 2 : 0) + (Json.num(st, "sceneId") == scene ? 1 : 0)
                // new users get the plain sayings before the emotion-text ones
                - (newUser ? Json.num(st, "isEmotionText") : 0))).thenComparingLong(st -> Json.num(st, "sentenceId")));
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject st : list.subList(0, Math.min(6, list.size()))) {
            out.add(wireSaying(st));
        }
        return out;
    }

    /** Sayings sharing the most characters with the text (punctuation ignored), best first. */
    private Object similar(Req q) {
        String text = q.str("text", "");
        Set<Integer> chars = letters(text);
        List<Object[]> scored = new ArrayList<>();
        for (JsonObject st : mSentences.values()) {
            String content = Json.str(st, "content");
            if (content.equals(text.trim())) {
                continue;
            }
            Set<Integer> other = letters(content);
            Set<Integer> common = new HashSet<>(other);
            common.retainAll(chars);
            if (!common.isEmpty()) {
                Set<Integer> union = new HashSet<>(other);
                union.addAll(chars);
                scored.add(new Object[]{(double) common.size() / union.size(), st});
            }
        }
        scored.sort((x, y) -> Double.compare((Double) y[0], (Double) x[0]));
        List<JsonElement> out = new ArrayList<>();
        for (Object[] o : scored.subList(0, Math.min(10, scored.size()))) {
            JsonObject st = (JsonObject) o[1];
            out.add(Json.obj("sentenceId", Json.num(st, "sentenceId"), "sentence", Json.str(st, "content")));
        }
        return out;
    }

    private static Set<Integer> letters(String text) {
        Set<Integer> set = new HashSet<>();
        text.codePoints().filter(Character::isLetterOrDigit).forEach(set::add);
        return set;
    }

    /**
     * Text styles for the user's texts (textContent = JSON list of {textIndex, content,
     * emotionMapping}): meta is the style with its own sample text, replaceMeta the style with the
     * user's texts put in by textIndex. Styles of the poster's emotion come first.
     */
    private Object textStyles(Req q) {
        long emotion = q.num("emotonId", 0);
        Map<Integer, JsonObject> contents = new TreeMap<>();
        String textContent = q.str("textContent", "");
        if (!textContent.trim().isEmpty()) {
            JsonElement parsed = Json.parse(textContent);
            for (JsonObject c : Json.objects(parsed)) {
                contents.put(Json.integer(c, "textIndex"), c);
            }
        }
        List<JsonObject> list = new ArrayList<>(mStyles.values());
        list.sort(Comparator.comparingInt(st -> contains(st, "emotionIds", emotion) == 1 ? 0 : 1));
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject st : list) {
            JsonElement meta = st.get("meta");
            JsonElement replace = meta.deepCopy();
            List<String> texts = new ArrayList<>();
            fill(replace, contents, texts);
            JsonObject o = Json.pick(st, "textTemplateId", "sentenceId", "bgColor", "icon");
            String[] pkg = pack("res/text_style/text_style_" + Json.num(st, "textTemplateId") + ".zip", meta);
            o.addProperty("resUrl", pkg[0]);
            o.addProperty("resMd5", pkg[1]);
            o.addProperty("meta", meta.toString());
            o.addProperty("replaceMeta", replace.toString());
            o.addProperty("content", texts.isEmpty() ? sampleText(meta) : String.join("\n", texts));
            o.addProperty("isEmotionText", hasMapping(replace) ? 1 : 0);
            out.add(o);
        }
        return out;
    }

    private void fill(JsonElement sprites, Map<Integer, JsonObject> contents, List<String> texts) {
        for (JsonObject sp : Json.objects(sprites)) {
            if (sp.has("font") && !contents.isEmpty()) {
                JsonObject c = contents.get(Json.integer(sp, "textIndex"));
                if (c == null) {
                    c = contents.values().iterator().next();
                }
                String text = Json.str(c, "content") == null ? "" : Json.str(c, "content");
                JsonObject font = sp.getAsJsonObject("font");
                font.addProperty("text", text);
                JsonElement given = c.get("emotionMapping");
                font.add("emotionTextMapping", given != null && given.isJsonArray() && given.getAsJsonArray().size() > 0
                        ? given.deepCopy() : mappings(text));
                texts.add(text);
            }
            fill(sp.get("children"), contents, texts);
        }
    }

    private static String sampleText(JsonElement sprites) {
        for (JsonObject sp : Json.objects(sprites)) {
            if (sp.has("font")) {
                return Json.str(sp.getAsJsonObject("font"), "text");
            }
            String child = sampleText(sp.get("children"));
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static boolean hasMapping(JsonElement sprites) {
        for (JsonObject sp : Json.objects(sprites)) {
            if (sp.has("font") && Json.array(sp.getAsJsonObject("font"), "emotionTextMapping").size() > 0
                    || hasMapping(sp.get("children"))) {
                return true;
            }
        }
        return false;
    }

    /** A package of just the fonts, stickers and emotion texts a replaced text needs (reqJson of GenResourceRequestParam). */
    private Object genResource(Req q) {
        JsonObject req = Json.parse(q.need("reqJson")).getAsJsonObject();
        Set<Long> fonts = new HashSet<>();
        for (JsonObject f : Json.objects(req.get("fontList"))) {
            fonts.add(Json.num(f, "fontId"));
        }
        Set<Long> stickers = new HashSet<>();
        for (JsonElement e : Json.array(req, "stickerList")) {
            stickers.add(e.getAsLong());
        }
        Set<Long> texts = new HashSet<>();
        for (JsonElement e : Json.array(req, "emotionTextList")) {
            texts.add(e.getAsLong());
        }
        Map<String, byte[]> entries = entries(fonts, stickers, new HashSet<>(), texts);
        entries.put("request.json", req.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        byte[] zip = Assets.zip(entries);
        String md5 = Assets.md5(zip);
        return Json.obj("resUrl", a.put("res/gen/" + md5 + ".zip", zip, "application/zip"), "resMd5", md5);
    }

    /**
     * A published poster: kept as a photo of the user (square when public, the user's page always).
     * uri/originUri are the uploaded files' URLs (or object keys of the upload bucket). With no
     * template the poster's own meta becomes a user template, so "use this template" works for it.
     */
    private Object publish(Req q) {
        JsonObject user = q.needUser();
        long uid = Json.num(user, "userId");
        String uri = url(q.need("uri"));
        String origin = url(q.str("originUri", ""));
        String metaText = q.str("meta", "");
        long templateId = q.num("templateId", 0);
        if (templateId > 0) {
            template(templateId);
        } else if (!metaText.isEmpty()) {
            JsonObject meta = Json.parse(metaText).getAsJsonObject();
            if (meta.has("sprites")) {
                templateId = s.nextId();
                JsonObject t = Json.obj("templateId", templateId, "name", Json.str(user, "nickName") + "的海报",
                        "emotionId", q.num("emotionId", 0), "sceneId", q.num("sceneId", 0), "userId", uid,
                        "isFeatured", 0, "meta", meta);
                addTemplate(t);
            }
        }
        long id = s.nextId();
        JsonObject p = Json.obj("photoId", id, "userId", uid, "templateId", templateId, "photoUrl", uri,
                "originUrl", origin.isEmpty() ? uri : origin, "meta", metaText, "exif", q.str("exif", ""),
                "emotionId", q.num("emotionId", 0), "sceneId", q.num("sceneId", 0),
                "width", q.integer("width", 0), "height", q.integer("height", 0),
                "isPrivate", q.integer("isPrivated", 0) == 1 ? 1 : 0, "isDeleted", 0, "likeNum", 0,
                "createTime", s.now());
        photos.put(id, p);
        return Json.obj("photoId", id, "photoUrl", uri, "userInfo", s.wireUser(user), "isPrivate",
                Json.integer(p, "isPrivate"));
    }

    /** An object key of the upload bucket becomes its URL here; URLs stay as they are. */
    private String url(String uriOrKey) {
        if (uriOrKey == null || uriOrKey.isEmpty() || uriOrKey.contains("://")) {
            return uriOrKey == null ? "" : uriOrKey;
        }
        return s.base + Oss.BUCKET + "/" + (uriOrKey.startsWith("/") ? uriOrKey.substring(1) : uriOrKey);
    }
}
