/*
 * Keeps articles, sentences, audio items, votes, ballots, comments and tags in in-memory maps
 * seeded from community.json, and registers the content maps with the Store as record sources by
 * business type, so shared like and notice code can find these records. Seeding rewrites raw
 * records into stored form, with generated image and audio URLs, sentence ids, vote option ids and
 * comment roots, and adds each comment to its entity's count, so comments must be seeded after the
 * content they belong to. Handlers render records per viewer, drop deleted, others' private and
 * banned items through allContent, and page with Json.page.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The community: articles and moments (articles with showStyle 1), audio articles and courses,
 * votes, comments, tags, search, feeds, notifications, memes, discover,
 * publishing. Content items go out as ContentItem JSON (contentType 7 articleInfo, 11 voteInfo,
 * 13 and 14 audioArticleInfo, 15 advertisingInfo).
 */
final class CommunityApi {
    static final int ARTICLE = 7;
    static final int VOTE = 11;
    static final int AUDIO = 13;
    static final int COURSE = 14;
    static final int AD = 15;
    static final int COMMENT = 8;
    static final int SAYING = 21;

    private final Store s;
    private final JsonObject mConfig;
    private final Map<Long, JsonObject> mArticles = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mSentences = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mAudios = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mVotes = new LinkedHashMap<>();
    private final Map<Long, Map<Long, Long>> mBallots = new HashMap<>();
    private final Map<Long, JsonObject> mComments = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mTags = new LinkedHashMap<>();
    private final List<JsonObject> mTagCategories = new ArrayList<>();
    private final List<JsonObject> mMemeCategories = new ArrayList<>();
    private final List<JsonObject> mSystemNotices = new ArrayList<>();
    private final Map<String, Long> mMomentsByTransId = new HashMap<>();
    private final Map<String, Integer> mSearches = new LinkedHashMap<>();
    private final Map<Long, Set<String>> mBans = new HashMap<>();

    CommunityApi(Store store, PosterApi poster) {
        s = store;
        mConfig = store.load("config.json").getAsJsonObject();
        JsonObject data = store.load("community.json").getAsJsonObject();
        s.target(ARTICLE, mArticles::get, "likeCount");
        s.target(AUDIO, id -> typed(mAudios.get(id), AUDIO), "likeCount");
        s.target(COURSE, id -> typed(mAudios.get(id), COURSE), "likeCount");
        s.target(VOTE, mVotes::get, "likeCount");
        s.target(COMMENT, mComments::get, "likeNum");
        s.target(SAYING, mSentences::get, "likeNum");
        s.target(20, mTags::get, "likeCount");
        for (JsonObject t : Json.objects(data.get("tags"))) {
            t.addProperty("coverUrl", s.base + "gen/img/400x400/" + Json.str(t, "color").substring(1) + "-ffffff.png");
            t.addProperty("jumpUrl", "tuding://detail-tag?id=" + Json.num(t, "tagId"));
            t.addProperty("isUserTag", 0);
            mTags.put(Json.num(t, "tagId"), t);
        }
        mTagCategories.addAll(Json.objects(data.get("tagCategories")));
        for (JsonObject a : Json.objects(data.get("articles"))) {
            seedArticle(a);
        }
        for (JsonObject a : Json.objects(data.get("audios"))) {
            seedAudio(a);
        }
        for (JsonObject v : Json.objects(data.get("votes"))) {
            seedVote(v);
        }
        for (JsonObject c : Json.objects(data.get("comments"))) {
            seedComment(c, 0);
        }
        for (JsonObject m : Json.objects(data.get("memes"))) {
            JsonArray list = new JsonArray();
            int n = 0;
            for (JsonElement colors : Json.array(m, "memes")) {
                list.add(Json.obj("memeId", Json.num(m, "categoryId") * 100 + ++n,
                        "imgUrl", s.base + "gen/img/240x240/" + colors.getAsString() + ".png"));
            }
            mMemeCategories.add(Json.obj("categoryId", Json.num(m, "categoryId"), "categoryName",
                    Json.str(m, "categoryName"), "memes", list));
        }
        for (JsonObject n : Json.objects(data.get("systemNotices"))) {
            n.addProperty("createTime", ago(n));
            n.addProperty("imgUrl", "");
            mSystemNotices.add(n);
        }
    }

    // region seed

    private long ago(JsonObject o) {
        return s.startTime - Json.num(o, "hoursAgo") * 3600_000L;
    }

    private static JsonObject typed(JsonObject o, int bizType) {
        return o != null && Json.integer(o, "bizType") == bizType ? o : null;
    }

    private void seedArticle(JsonObject a) {
        long id = Json.num(a, "id");
        JsonArray covers = new JsonArray();
        for (JsonElement c : Json.array(a, "covers")) {
            covers.add(s.base + "gen/img/750x500/" + c.getAsString() + ".png");
        }
        a.add("coverURLList", covers);
        a.remove("covers");
        StringBuilder html = new StringBuilder();
        JsonArray sentenceIds = new JsonArray();
        for (JsonObject st : Json.objects(a.get("sentences"))) {
            st.addProperty("articleId", id);
            mSentences.put(Json.num(st, "id"), st);
            sentenceIds.add(Json.num(st, "id"));
            html.append("<p>").append(Json.str(st, "content")).append("</p>");
        }
        a.remove("sentences");
        a.add("sentenceIds", sentenceIds);
        a.addProperty("content", html.toString());
        if (a.has("dub")) {
            JsonObject dub = a.getAsJsonObject("dub");
            dub.addProperty("voiceUrl", s.assets.put("res/audio/article_" + id + ".wav",
                    Assets.wav(Json.integer(dub, "duration"), 330), "audio/wav"));
        }
        a.addProperty("createTime", ago(a));
        mArticles.put(id, a);
    }

    private void seedAudio(JsonObject a) {
        long id = Json.num(a, "id");
        a.addProperty("coverUrl", s.base + "gen/img/600x600/" + Json.str(a, "cover") + ".png");
        a.addProperty("voiceUrl", s.assets.put("res/audio/audio_" + id + ".wav",
                Assets.wav(Json.integer(a, "seconds"), 220 + (int) id * 55), "audio/wav"));
        a.addProperty("duration", Json.num(a, "seconds") * 1000);
        a.addProperty("createTime", ago(a));
        mAudios.put(id, a);
    }

    private void seedVote(JsonObject v) {
        long id = Json.num(v, "id");
        JsonArray options = new JsonArray();
        JsonArray counts = Json.array(v, "counts");
        int i = 0;
        for (JsonElement o : Json.array(v, "options")) {
            options.add(Json.obj("optionId", id * 10 + i + 1, "content", o.getAsString(),
                    "voteCount", counts.size() > i ? counts.get(i).getAsInt() : 0));
            i++;
        }
        v.add("optionList", options);
        v.remove("options");
        v.remove("counts");
        v.addProperty("createTime", ago(v));
        mVotes.put(id, v);
        mBallots.put(id, new HashMap<>());
    }

    private void seedComment(JsonObject c, long rootId) {
        long id = Json.num(c, "id");
        c.addProperty("rootId", rootId);
        c.addProperty("createTime", ago(c));
        mComments.put(id, c);
        for (JsonObject reply : Json.objects(c.get("replies"))) {
            reply.addProperty("bizType", Json.integer(c, "bizType"));
            reply.addProperty("bizId", Json.num(c, "bizId"));
            reply.addProperty("toUserId", Json.num(c, "userId"));
            seedComment(reply, id);
        }
        c.remove("replies");
        Json.add(entity(Json.integer(c, "bizType"), Json.num(c, "bizId")), "commentCount", 1);
    }

    // endregion

    // region wire forms

    private JsonObject entity(int bizType, long id) {
        JsonObject e = s.entity(bizType, id);
        if (e == null || Json.integer(e, "isDeleted") == 1) {
            throw ApiError.notFound("内容");
        }
        return e;
    }

    private JsonObject author(JsonObject e) {
        if (Json.integer(e, "isAnonymous") == 1) {
            return Json.obj("userId", 0, "nickName", "匿名用户", "avatarUrl", s.base + "gen/img/200x200/bdbdbd-eeeeee.png",
                    "gender", 0);
        }
        return s.wireUser(Json.num(e, "userId"));
    }

    private JsonArray tagList(JsonObject e) {
        JsonArray list = new JsonArray();
        for (JsonElement id : Json.array(e, "tagIds")) {
            JsonObject t = mTags.get(id.getAsLong());
            if (t != null) {
                list.add(wireTag(t));
            }
        }
        return list;
    }

    private String shareUrl(int bizType, long id) {
        return s.base + "share/" + bizType + "/" + id;
    }

    /** BaseArticleInfo fields (Article, MomentInfo, AudioDetail). */
    private JsonObject base(int bizType, JsonObject e, long viewer) {
        long id = Json.num(e, "id");
        return Json.obj("id", id, "title", Json.str(e, "title"), "shareUrl", shareUrl(bizType, id),
                "commentCount", Json.integer(e, "commentCount"), "shareCount", Json.integer(e, "shareCount"),
                "likeCount", Json.integer(e, "likeCount"), "isFeatured", Json.integer(e, "isFeatured"),
                "isLiked", s.isLiked(bizType, id, viewer) ? 1 : 0, "createTime", Json.num(e, "createTime"),
                "auditStatus", 1, "tagList", tagList(e), "userInfo", author(e),
                "abstractContent", abstractOf(e), "isAnonymous", Json.integer(e, "isAnonymous"),
                "score", 0, "isPrivate", Json.integer(e, "isPrivate"));
    }

    private String abstractOf(JsonObject e) {
        String text = Json.str(e, "summary");
        if (text == null) {
            text = Json.str(e, "content") == null ? "" : Json.str(e, "content").replaceAll("<[^>]*>", " ").trim();
        }
        return text.length() > 60 ? text.substring(0, 60) + "…" : text;
    }

    private JsonObject wireArticle(JsonObject a, long viewer) {
        JsonObject o = base(ARTICLE, a, viewer);
        o.addProperty("content", Json.str(a, "content"));
        o.add("coverURLList", Json.array(a, "coverURLList").deepCopy());
        JsonArray sentences = new JsonArray();
        for (JsonElement id : Json.array(a, "sentenceIds")) {
            JsonObject st = mSentences.get(id.getAsLong());
            JsonObject w = Json.pick(st, "id", "content", "isSaying", "likeNum");
            w.addProperty("isLiked", s.isLiked(SAYING, Json.num(st, "id"), viewer) ? 1 : 0);
            JsonArray avatars = new JsonArray();
            for (JsonObject u : s.users.values()) {
                if (s.isLiked(SAYING, Json.num(st, "id"), Json.num(u, "userId")) && avatars.size() < 5) {
                    avatars.add(Json.str(u, "avatarUrl"));
                }
            }
            w.add("likeUserAvatarList", avatars);
            sentences.add(w);
        }
        o.add("sentenceList", sentences);
        if (a.has("dub")) {
            o.add("articleDub", a.get("dub").deepCopy());
        }
        o.add("extra", Json.obj("showStyle", String.valueOf(Json.integer(a, "showStyle"))));
        if (Json.integer(a, "showStyle") == 1) {
            o.add("decorateInfo", a.has("decorateInfo") ? a.get("decorateInfo").deepCopy() : new JsonObject());
            JsonObject theme = theme(Json.num(a, "themeId"));
            if (theme != null) {
                o.add("selectedTheme", theme);
            }
        }
        return o;
    }

    private JsonObject theme(long themeId) {
        for (JsonObject t : Json.objects(mConfig.getAsJsonObject("momentDecorate").get("themeList"))) {
            if (Json.num(t, "themeId") == themeId) {
                return t.deepCopy();
            }
        }
        return null;
    }

    private JsonObject wireAudio(JsonObject a, long viewer) {
        int bizType = Json.integer(a, "bizType");
        JsonObject o = base(bizType, a, viewer);
        o.addProperty("summary", Json.str(a, "summary"));
        o.add("keywords", Json.array(a, "keywords").deepCopy());
        o.addProperty("coverUrl", Json.str(a, "coverUrl"));
        o.add("audioInfo", Json.obj("voiceUrl", Json.str(a, "voiceUrl"), "duration", Json.num(a, "duration")));
        o.addProperty("isDeleted", 0);
        o.addProperty("bizType", bizType);
        o.addProperty("description", Json.str(a, "description") == null ? "" : Json.str(a, "description"));
        return o;
    }

    private JsonObject wireVote(JsonObject v, long viewer) {
        long id = Json.num(v, "id");
        Long mine = viewer == 0 ? null : mBallots.get(id).get(viewer);
        JsonArray options = new JsonArray();
        int total = 0;
        for (JsonObject opt : Json.objects(v.get("optionList"))) {
            JsonObject w = opt.deepCopy();
            w.addProperty("isVoted", mine != null && mine == Json.num(opt, "optionId") ? 1 : 0);
            total += Json.integer(opt, "voteCount");
            options.add(w);
        }
        return Json.obj("id", id, "title", Json.str(v, "title"), "userInfo", author(v), "voteCount", total,
                "tagList", tagList(v), "optionList", options, "isVoted", mine != null ? 1 : 0,
                "votedOptionId", mine == null ? 0 : mine, "commentCount", Json.integer(v, "commentCount"),
                "shareCount", Json.integer(v, "shareCount"), "likeCount", Json.integer(v, "likeCount"),
                "isLiked", s.isLiked(VOTE, id, viewer) ? 1 : 0, "createTime", Json.num(v, "createTime"),
                "shareUrl", shareUrl(VOTE, id));
    }

    /** A ContentItem: the common fields plus the type's info object. */
    private JsonObject item(int bizType, JsonObject e, long viewer) {
        long id = Json.num(e, "id");
        JsonObject o = Json.obj("contentType", bizType, "userInfo", author(e),
                "shareCount", Json.integer(e, "shareCount"), "commentCount", Json.integer(e, "commentCount"),
                "likeCount", Json.integer(e, "likeCount"), "isLiked", s.isLiked(bizType, id, viewer) ? 1 : 0,
                "tagList", tagList(e), "shareUrl", shareUrl(bizType, id));
        switch (bizType) {
            case ARTICLE: {
                JsonArray covers = Json.array(e, "coverURLList");
                JsonObject info = Json.obj("id", id, "title", Json.str(e, "title"), "abstractContent", abstractOf(e),
                        "previewContent", abstractOf(e), "coverURLList", covers.deepCopy(),
                        "bigCoverURL", covers.size() > 0 ? covers.get(0).getAsString() : "",
                        "createTime", Json.num(e, "createTime"), "hasDub", e.has("dub") ? 1 : 0,
                        "hasMoreContent", Json.array(e, "sentenceIds").size() > 1 ? 1 : 0,
                        "isPrivate", Json.integer(e, "isPrivate"), "isAnonymous", Json.integer(e, "isAnonymous"),
                        "bannerColor", Json.str(e, "bannerColor"), "bodyColor", Json.str(e, "bodyColor"),
                        "showStyle", Json.integer(e, "showStyle"), "shareUrl", shareUrl(bizType, id));
                for (JsonElement sid : Json.array(e, "sentenceIds")) {
                    JsonObject st = mSentences.get(sid.getAsLong());
                    if (Json.integer(st, "isSaying") == 1) {
                        info.add("hotSaying", Json.obj("content", Json.str(st, "content"), "id", Json.num(st, "id")));
                        break;
                    }
                }
                JsonObject hot = hotComment(bizType, id);
                if (hot != null) {
                    info.add("hotComment", Json.obj("comment", Json.str(hot, "content"), "id", Json.num(hot, "id"),
                            "userInfo", s.wireUser(Json.num(hot, "userId")), "type", 1));
                }
                o.add("articleInfo", info);
                break;
            }
            case AUDIO:
            case COURSE: {
                JsonObject info = Json.obj("id", id, "title", Json.str(e, "title"), "createTime", Json.num(e, "createTime"),
                        "isAnonymous", Json.integer(e, "isAnonymous"), "isPrivate", Json.integer(e, "isPrivate"),
                        "coverUrl", Json.str(e, "coverUrl"), "summary", Json.str(e, "summary"),
                        "abstractContent", abstractOf(e), "keywords", Json.array(e, "keywords").deepCopy(),
                        "audioInfo", Json.obj("voiceUrl", Json.str(e, "voiceUrl"), "duration", Json.num(e, "duration")));
                o.add("audioArticleInfo", info);
                break;
            }
            case VOTE:
                o.add("voteInfo", wireVote(e, viewer));
                break;
            default:
                break;
        }
        return o;
    }

    private JsonObject hotComment(int bizType, long id) {
        JsonObject best = null;
        for (JsonObject c : mComments.values()) {
            if (Json.integer(c, "bizType") == bizType && Json.num(c, "bizId") == id && Json.num(c, "rootId") == 0
                    && (best == null || Json.integer(c, "likeNum") > Json.integer(best, "likeNum"))) {
                best = c;
            }
        }
        return best;
    }

    private JsonObject wireTag(JsonObject t) {
        JsonObject o = Json.pick(t, "name", "promotionText", "jumpUrl", "coverUrl", "color", "bizTypes", "isUserTag");
        o.addProperty("tagId", Json.num(t, "tagId"));
        int count = tagged(Json.num(t, "tagId")).size();
        o.addProperty("count", count);
        o.addProperty("contentCount", count);
        o.addProperty("viewCount", Json.integer(t, "viewCount"));
        o.addProperty("weigh", count);
        o.addProperty("isCategory", false);
        return o;
    }

    private JsonObject wireComment(JsonObject c, long viewer, boolean withReplies) {
        long id = Json.num(c, "id");
        JsonObject o = Json.obj("id", id, "createTime", Json.num(c, "createTime"), "bizType", Json.integer(c, "bizType"),
                "fromUserInfo", s.wireUser(Json.num(c, "userId")), "content", Json.str(c, "content"),
                "imgUrl", Json.str(c, "imgUrl"), "likeNum", Json.integer(c, "likeNum"),
                "isFeatured", Json.integer(c, "isFeatured"), "isLiked", s.isLiked(COMMENT, id, viewer) ? 1 : 0,
                "score", 0);
        if (Json.num(c, "toUserId") > 0) {
            o.add("toUserInfo", s.wireUser(Json.num(c, "toUserId")));
        }
        if (Json.integer(c, "bizType") == VOTE) {
            Long option = mBallots.getOrDefault(Json.num(c, "bizId"), Collections.emptyMap()).get(Json.num(c, "userId"));
            o.addProperty("votedOptionId", option == null ? 0 : option);
        }
        if (withReplies) {
            List<JsonObject> replies = replies(id);
            o.addProperty("subCommentNum", replies.size());
            JsonArray sub = new JsonArray();
            for (JsonObject r : replies.subList(0, Math.min(3, replies.size()))) {
                sub.add(wireComment(r, viewer, false));
            }
            o.add("subCommentList", sub);
        }
        return o;
    }

    private List<JsonObject> replies(long rootId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : mComments.values()) {
            if (Json.num(c, "rootId") == rootId) {
                list.add(c);
            }
        }
        return list;
    }

    // endregion

    // region content lists

    /** Every visible content item as {bizType, record}, newest first. */
    private List<Object[]> allContent(long viewer) {
        List<Object[]> list = new ArrayList<>();
        for (JsonObject a : mArticles.values()) {
            list.add(new Object[]{ARTICLE, a});
        }
        for (JsonObject a : mAudios.values()) {
            list.add(new Object[]{Json.integer(a, "bizType"), a});
        }
        for (JsonObject v : mVotes.values()) {
            list.add(new Object[]{VOTE, v});
        }
        Set<String> banned = mBans.getOrDefault(viewer, Collections.emptySet());
        list.removeIf(o -> {
            JsonObject e = (JsonObject) o[1];
            return Json.integer(e, "isDeleted") == 1
                    || Json.integer(e, "isPrivate") == 1 && Json.num(e, "userId") != viewer
                    || banned.contains(o[0] + ":" + Json.num(e, "id"));
        });
        list.sort(Comparator.comparingLong(o -> -Json.num((JsonObject) o[1], "createTime")));
        return list;
    }

    private List<JsonElement> items(List<Object[]> content, long viewer) {
        List<JsonElement> out = new ArrayList<>();
        for (Object[] o : content) {
            out.add(item((Integer) o[0], (JsonObject) o[1], viewer));
        }
        return out;
    }

    private List<Object[]> tagged(long tagId) {
        List<Object[]> list = new ArrayList<>();
        for (Object[] o : allContent(0)) {
            for (JsonElement id : Json.array((JsonObject) o[1], "tagIds")) {
                if (id.getAsLong() == tagId) {
                    list.add(o);
                    break;
                }
            }
        }
        return list;
    }

    private static boolean matches(JsonObject e, String keyword) {
        String k = keyword.toLowerCase();
        return Json.str(e, "title") != null && Json.str(e, "title").toLowerCase().contains(k)
                || Json.str(e, "content") != null && Json.str(e, "content").toLowerCase().contains(k)
                || Json.str(e, "summary") != null && Json.str(e, "summary").toLowerCase().contains(k);
    }

    private List<JsonElement> searchUsers(String keyword) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonObject u : s.users.values()) {
            if (Json.str(u, "nickName").toLowerCase().contains(keyword.toLowerCase())) {
                list.add(s.wireUser(u));
            }
        }
        return list;
    }

    private List<Object[]> searchContent(String keyword, long viewer) {
        List<Object[]> list = allContent(viewer);
        list.removeIf(o -> !matches((JsonObject) o[1], keyword));
        return list;
    }

    private String keyword(Req q) {
        String k = q.need("keyword");
        mSearches.merge(k, 1, Integer::sum);
        return k;
    }

    private List<JsonElement> hotTags() {
        List<JsonObject> tags = new ArrayList<>(mTags.values());
        tags.sort(Comparator.comparingInt(t -> -tagged(Json.num(t, "tagId")).size()));
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject t : tags.subList(0, Math.min(5, tags.size()))) {
            out.add(wireTag(t));
        }
        return out;
    }

    // endregion

    void register(StubServer.Router r) {
        registerFeeds(r);
        registerDetails(r);
        registerComments(r);
        registerVotes(r);
        registerTags(r);
        registerPublish(r);
        registerNotices(r);
    }

    private void registerFeeds(StubServer.Router r) {
        r.get("/draratro/homepage/v4", q -> {
            long viewer = q.userId();
            List<Object[]> list = allContent(viewer);
            // recommended: featured and most liked first; each refresh starts one further along
            list.sort(Comparator.comparingInt((Object[] o) -> -Json.integer((JsonObject) o[1], "isFeatured"))
                    .thenComparingInt(o -> -Json.integer((JsonObject) o[1], "likeCount")));
            if (!list.isEmpty()) {
                Collections.rotate(list, -(q.integer("refreshTimes", 0) % list.size()));
            }
            return Json.page(items(list, viewer), q.page(), q.size());
        });
        r.get("/qingxi/homepage/v4/newContentList", q -> {
            long viewer = q.userId();
            return Json.page(items(allContent(viewer), viewer), q.page(), q.size());
        });
        r.get("/qingxi/homepage/v1/followFeedList", q -> {
            JsonObject me = q.needUser();
            long viewer = Json.num(me, "userId");
            Set<Long> following = s.following(viewer);
            List<Object[]> list = allContent(viewer);
            list.removeIf(o -> !following.contains(Json.num((JsonObject) o[1], "userId"))
                    || Json.integer((JsonObject) o[1], "isAnonymous") == 1);
            return Json.page(items(list, viewer), q.page(), q.size());
        });
        r.get("/qingxi/search/v1/hotSearch", q -> {
            List<JsonElement> words = new ArrayList<>();
            for (JsonObject w : Json.objects(mConfig.get("hotSearch"))) {
                words.add(w);
            }
            List<Map.Entry<String, Integer>> searched = new ArrayList<>(mSearches.entrySet());
            searched.sort((x, y) -> y.getValue() - x.getValue());
            for (Map.Entry<String, Integer> e : searched.subList(0, Math.min(5, searched.size()))) {
                words.add(Json.obj("bizType", 0, "bizId", 0, "name", e.getKey()));
            }
            return Json.obj("hotSearchList", Json.arr(words), "hotTagList", Json.arr(hotTags()));
        });
        r.get("/qingxi/search/v1/searchUser", q -> Json.page(searchUsers(keyword(q)), q.page(), q.size()));
        r.get("/qingxi/search/v1/searchArticle", q -> {
            long viewer = q.userId();
            return Json.page(items(searchContent(keyword(q), viewer), viewer), q.page(), q.size());
        });
        r.get("/draratro/search/v1/search", q -> {
            long viewer = q.userId();
            String k = keyword(q);
            return Json.obj("userInfoList", Json.page(searchUsers(k), q.page(), q.size()),
                    "articleList", Json.page(items(searchContent(k, viewer), viewer), q.page(), q.size()),
                    "hotTagList", Json.arr(hotTags()));
        });
        r.get("/draratro/discovery/v1/homepage", q -> {
            JsonObject d = mConfig.getAsJsonObject("discover").deepCopy();
            d.add("advertisingList", Json.arr(AppApi.ads(s, mConfig, "discover")));
            return d;
        });
        r.get("/qingxi/meme/v1/cateInfo", q -> {
            List<JsonElement> list = new ArrayList<>();
            for (JsonObject c : mMemeCategories) {
                JsonArray memes = c.getAsJsonArray("memes");
                JsonArray first = new JsonArray();
                for (int i = 0; i < Math.min(8, memes.size()); i++) {
                    first.add(memes.get(i));
                }
                list.add(Json.obj("categoryId", Json.num(c, "categoryId"), "categoryName", Json.str(c, "categoryName"),
                        "hasMore", memes.size() > 8, "memoList", first));
            }
            return list;
        });
        r.get("/draratro/meme/v1/list", q -> {
            for (JsonObject c : mMemeCategories) {
                if (Json.num(c, "categoryId") == q.num("categoryId", 0)) {
                    List<JsonElement> memes = new ArrayList<>();
                    c.getAsJsonArray("memes").forEach(memes::add);
                    return Json.page(memes, q.page(), q.size());
                }
            }
            throw ApiError.notFound("表情分类");
        });
        r.get("/qingxi/moment/v1/getDecorate", q -> mConfig.getAsJsonObject("momentDecorate"));
        r.post("/draratro/event/v2/view", q -> {
            int bizType = q.integer("bizType", 0);
            long id = q.num("bizId", 0);
            JsonObject e = s.entity(bizType, id);
            if (e != null) {
                Json.add(e, "viewCount", 1);
                for (JsonElement t : Json.array(e, "tagIds")) {
                    if (mTags.containsKey(t.getAsLong())) {
                        Json.add(mTags.get(t.getAsLong()), "viewCount", 1);
                    }
                }
            }
            return null;
        });
    }

    private void registerDetails(StubServer.Router r) {
        r.get("/draratro/article/v1/detail", q -> wireArticle(visible(ARTICLE, q.num("id", 0), q), q.userId()));
        r.get("/draratro/moment/v1/detail", q -> wireArticle(visible(ARTICLE, q.num("momentId", 0), q), q.userId()));
        r.get("/qingxi/audioArticle/v1/detail", q -> wireAudio(visible(AUDIO, q.num("id", 0), q), q.userId()));
        r.get("/draratro/course/v1/detail", q -> wireAudio(visible(COURSE, q.num("courseId", 0), q), q.userId()));
        r.get("/qingxi/course/v1/getSimilarCourse", q -> {
            long viewer = q.userId();
            JsonObject cur = s.entity(COURSE, q.num("courseId", 0));
            List<Object[]> list = allContent(viewer);
            list.removeIf(o -> ((Integer) o[0] != COURSE && (Integer) o[0] != AUDIO) || o[1] == cur);
            list.sort(Comparator.comparingInt(o -> (Integer) o[0] == COURSE ? 0 : 1));
            return items(list.subList(0, Math.min(q.integer("limit", 5), list.size())), viewer);
        });
        r.post("/draratro/article/v1/like", q -> AppApi.like(s, q, ARTICLE, q.num("articleId", 0)));
        r.post("/draratro/moment/v1/like", q -> AppApi.like(s, q, ARTICLE, q.num("momentId", 0)));
        r.post("/qingxi/audioArticle/v1/like", q -> AppApi.like(s, q, AUDIO, q.num("articleId", 0)));
        r.post("/draratro/course/v1/like", q -> AppApi.like(s, q, COURSE, q.num("courseId", 0)));
        r.post("/draratro/comment/v1/like", q -> AppApi.like(s, q, COMMENT, q.num("commentId", 0)));
        r.post("/draratro/article/v1/sentence/like", q -> AppApi.like(s, q, SAYING, q.num("bizId", 0)));
        r.post("/draratro/article/v1/delete", q -> delete(q, ARTICLE, q.num("articleId", 0)));
        r.post("/qingxi/audioArticle/v1/delete", q -> delete(q, AUDIO, q.num("articleId", 0)));
        r.post("/draratro/vote/v1/delete", q -> delete(q, VOTE, q.num("voteId", 0)));
        r.post("/draratro/ban/v1/add", q -> {
            long viewer = Json.num(q.needUser(), "userId");
            int bizType = q.integer("bizType", 0);
            entity(bizType, q.num("bizId", 0));
            mBans.computeIfAbsent(viewer, k -> new java.util.HashSet<>()).add(bizType + ":" + q.num("bizId", 0));
            return null;
        });
    }

    /** A content record the viewer may see: not deleted, not someone else's private one. */
    private JsonObject visible(int bizType, long id, Req q) {
        JsonObject e = entity(bizType, id);
        if (Json.integer(e, "isPrivate") == 1 && Json.num(e, "userId") != q.userId()) {
            throw ApiError.notFound("内容");
        }
        return e;
    }

    private Object delete(Req q, int bizType, long id) {
        long viewer = Json.num(q.needUser(), "userId");
        JsonObject e = entity(bizType, id);
        if (Json.num(e, "userId") != viewer) {
            throw new ApiError(ApiError.FORBIDDEN, "只能删除自己发布的内容");
        }
        e.addProperty("isDeleted", 1);
        return null;
    }

    private void registerComments(StubServer.Router r) {
        r.get("/draratro/comment/v1/list", q -> comments(q));
        r.get("/qingxi/vote/v1/commentList", q -> comments(q));
        r.post("/draratro/comment/v1/publish", this::publishComment);
        r.post("/draratro/vote/v1/comment", this::publishComment);
    }

    /** Root comments of an entity, newest first; jumpCommentId (or its root) opens the first page. */
    private Object comments(Req q) {
        int bizType = q.integer("bizType", 0);
        long bizId = q.num("bizId", 0);
        entity(bizType, bizId);
        long viewer = q.userId();
        List<JsonObject> roots = new ArrayList<>();
        for (JsonObject c : mComments.values()) {
            if (Json.integer(c, "bizType") == bizType && Json.num(c, "bizId") == bizId && Json.num(c, "rootId") == 0) {
                roots.add(c);
            }
        }
        roots.sort(Comparator.comparingLong(c -> -Json.num(c, "createTime")));
        JsonObject jump = mComments.get(q.num("jumpCommentId", 0));
        if (jump != null) {
            JsonObject root = Json.num(jump, "rootId") == 0 ? jump : mComments.get(Json.num(jump, "rootId"));
            if (roots.remove(root)) {
                roots.add(0, root);
            }
        }
        List<JsonElement> list = new ArrayList<>();
        for (JsonObject c : roots) {
            list.add(wireComment(c, viewer, true));
        }
        return Json.page(list, q.page(), q.size());
    }

    private Object publishComment(Req q) {
        JsonObject me = q.needUser();
        long uid = Json.num(me, "userId");
        int bizType = q.integer("bizType", 0);
        long bizId = q.num("bizId", 0);
        JsonObject to = mComments.get(q.num("toCommentId", 0));
        if (bizId == 0 && to != null) {
            // a reply from the notice list names only the comment: it goes where that comment is
            bizType = Json.integer(to, "bizType");
            bizId = Json.num(to, "bizId");
        }
        JsonObject e = entity(bizType, bizId);
        String content = q.str("content", "").trim();
        String img = q.str("imgUrl", "");
        if (content.isEmpty() && img.isEmpty()) {
            throw new ApiError(ApiError.BAD_PARAM, "评论内容不能为空");
        }
        if (content.length() > 500) {
            throw new ApiError(ApiError.BAD_PARAM, "评论不能超过500字");
        }
        long id = s.nextId();
        JsonObject c = Json.obj("id", id, "bizType", bizType, "bizId", bizId, "userId", uid, "content", content,
                "imgUrl", img, "likeNum", 0, "createTime", s.now(),
                "rootId", to == null ? 0 : Json.num(to, "rootId") == 0 ? Json.num(to, "id") : Json.num(to, "rootId"),
                "toUserId", to == null ? 0 : Json.num(to, "userId"));
        mComments.put(id, c);
        Json.add(e, "commentCount", 1);
        int showStyle = Json.integer(e, "showStyle");
        if (to == null) {
            s.notify(Json.num(e, "userId"), uid, "home", bizType, bizType, bizId, id, content, Json.str(e, "title"), showStyle);
        } else {
            // 8 opens an article or moment: a reply under a vote keeps the vote's type (not in the notice list)
            int type = bizType == AUDIO ? 15 : bizType == COURSE ? 16 : bizType == VOTE ? VOTE : COMMENT;
            s.notify(Json.num(to, "userId"), uid, "home", type, bizType, bizId, id, content, Json.str(to, "content"),
                    showStyle);
        }
        return wireComment(c, uid, true);
    }

    private void registerVotes(StubServer.Router r) {
        r.get("/draratro/vote/v1/detail", q -> wireVote(entity(VOTE, q.num("voteId", 0)), q.userId()));
        r.get("/qingxi/vote/v1/recList", q -> {
            long viewer = q.userId();
            List<Object[]> list = allContent(viewer);
            list.removeIf(o -> (Integer) o[0] != VOTE);
            if (!list.isEmpty()) {
                Collections.rotate(list, -(q.integer("refreshTimes", 0) % list.size()));
            }
            return Json.page(items(list, viewer), q.page(), q.size());
        });
        r.post("/draratro/vote/v1/voting", q -> {
            long uid = Json.num(q.needUser(), "userId");
            JsonObject v = entity(VOTE, q.num("voteId", 0));
            long optionId = q.num("optionId", 0);
            Map<Long, Long> ballots = mBallots.get(Json.num(v, "id"));
            if (ballots.containsKey(uid)) {
                throw new ApiError(ApiError.BAD_PARAM, "已经投过票了");
            }
            JsonObject option = null;
            for (JsonObject o : Json.objects(v.get("optionList"))) {
                if (Json.num(o, "optionId") == optionId) {
                    option = o;
                }
            }
            if (option == null) {
                throw ApiError.notFound("选项");
            }
            Json.add(option, "voteCount", 1);
            ballots.put(uid, optionId);
            return wireVote(v, uid);
        });
        r.post("/draratro/vote/v1/publish", q -> {
            long uid = Json.num(q.needUser(), "userId");
            List<String> options = options(q.need("optionList"));
            if (options.size() < 2) {
                throw new ApiError(ApiError.BAD_PARAM, "至少需要两个选项");
            }
            long id = s.nextId();
            JsonArray list = new JsonArray();
            for (int i = 0; i < options.size(); i++) {
                list.add(Json.obj("optionId", id * 10 + i + 1, "content", options.get(i), "voteCount", 0));
            }
            JsonObject v = Json.obj("id", id, "userId", uid, "title", q.need("title"), "optionList", list,
                    "tagIds", Store.ids(q.ids("tagIds")), "createTime", s.now());
            mVotes.put(id, v);
            mBallots.put(id, new HashMap<>());
            return wireVote(v, uid);
        });
    }

    /** optionList as the editor sends it: a JSON list of texts or of {content}/{title}, or plain lines. */
    private static List<String> options(String raw) {
        List<String> out = new ArrayList<>();
        String t = raw.trim();
        if (t.startsWith("[")) {
            for (JsonElement e : Json.parse(t).getAsJsonArray()) {
                String text = e.isJsonPrimitive() ? e.getAsString()
                        : Json.str(e.getAsJsonObject(), "content") != null ? Json.str(e.getAsJsonObject(), "content")
                        : Json.str(e.getAsJsonObject(), "title");
                if (text != null && !text.trim().isEmpty()) {
                    out.add(text.trim());
                }
            }
        } else {
            for (String line : t.split("[\\n,]")) {
                if (!line.trim().isEmpty()) {
                    out.add(line.trim());
                }
            }
        }
        return out;
    }

    private void registerTags(StubServer.Router r) {
        r.get("/draratro/tag/v1/list", q -> {
            int bizType = q.integer("bizType", 0);
            List<JsonElement> list = new ArrayList<>();
            for (JsonObject t : mTags.values()) {
                if (bizType == 0 || Json.array(t, "bizTypes").contains(Json.el(bizType))) {
                    list.add(wireTag(t));
                }
            }
            return Json.page(list, q.page(), q.size());
        });
        r.get("/qingxi/tag/v1/getTagListByCategoryId", q -> Json.page(categoryTags(q.num("categoryId", 0)), q.page(), q.size()));
        r.get("/qingxi/tag/v1/getTagCategoryList", q -> {
            List<JsonElement> list = new ArrayList<>();
            for (JsonObject c : mTagCategories) {
                List<JsonElement> tags = categoryTags(Json.num(c, "categoryId"));
                list.add(Json.obj("categoryId", Json.num(c, "categoryId"), "name", Json.str(c, "name"),
                        "hasMore", tags.size() > 10, "tagList", Json.arr(tags.subList(0, Math.min(10, tags.size())))));
            }
            return list;
        });
        r.get("/draratro/tag/v1/search", q -> {
            String k = q.need("keyword").toLowerCase();
            List<JsonElement> list = new ArrayList<>();
            for (JsonObject t : mTags.values()) {
                if (Json.str(t, "name").toLowerCase().contains(k)) {
                    list.add(wireTag(t));
                }
            }
            return Json.page(list, q.page(), q.size());
        });
        r.post("/qingxi/tag/v1/addUserTag", q -> {
            long uid = Json.num(q.needUser(), "userId");
            String name = q.need("name").replace("#", "");
            if (name.length() > 15) {
                throw new ApiError(ApiError.BAD_PARAM, "标签不能超过15个字");
            }
            for (JsonObject t : mTags.values()) {
                if (Json.str(t, "name").equals(name)) {
                    return wireTag(t);
                }
            }
            long id = s.nextId();
            JsonObject t = Json.obj("tagId", id, "name", name, "categoryId", 0, "color", "#90A4AE",
                    "bizTypes", Json.arr(List.of(ARTICLE, VOTE, AUDIO)), "isUserTag", 1, "userId", uid,
                    "coverUrl", s.base + "gen/img/400x400/90a4ae-ffffff.png", "jumpUrl", "tuding://detail-tag?id=" + id);
            mTags.put(id, t);
            return wireTag(t);
        });
    }

    private List<JsonElement> categoryTags(long categoryId) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonObject t : mTags.values()) {
            if (Json.num(t, "categoryId") == categoryId) {
                list.add(wireTag(t));
            }
        }
        return list;
    }

    private void registerPublish(StubServer.Router r) {
        r.post("/draratro/moment/v1/publish", q -> {
            long uid = Json.num(q.needUser(), "userId");
            String transId = q.str("transId", "");
            if (!transId.isEmpty() && mMomentsByTransId.containsKey(transId)) {
                // the same publish sent again (retry): answer with what was made the first time
                return wireArticle(mArticles.get(mMomentsByTransId.get(transId)), uid);
            }
            JsonObject a = newArticle(uid, q.str("title", ""), q.need("content"), q);
            a.addProperty("showStyle", 1);
            a.addProperty("isPrivate", q.integer("isPrivate", 0));
            // coverUri: every picture's URL (or object key), joined with commas
            JsonArray covers = new JsonArray();
            for (String cover : q.str("coverUri", "").split(",")) {
                cover = cover.trim();
                if (!cover.isEmpty()) {
                    covers.add(cover.contains("://") ? cover : s.base + Oss.BUCKET + "/" + cover);
                }
            }
            if (covers.size() > 0) {
                a.add("coverURLList", covers);
            }
            String decorate = q.str("decorateInfo", "");
            if (!decorate.isEmpty()) {
                JsonObject info = Json.parse(decorate).getAsJsonObject();
                a.add("decorateInfo", info);
                a.addProperty("themeId", Json.num(info, "themeId"));
            }
            if (!transId.isEmpty()) {
                mMomentsByTransId.put(transId, Json.num(a, "id"));
            }
            return wireArticle(a, uid);
        });
        r.post("/qingxi/audioArticle/v1/publish", q -> {
            long uid = Json.num(q.needUser(), "userId");
            long id = s.nextId();
            String cover = q.str("coverUrl", "");
            JsonObject a = Json.obj("id", id, "bizType", AUDIO, "userId", uid, "title", q.need("title"),
                    "summary", "", "keywords", new JsonArray(), "voiceUrl", q.need("voiceUrl"),
                    "duration", q.num("voiceDuration", 0), "voiceSize", q.num("voiceSize", 0),
                    "coverUrl", cover.isEmpty() ? s.base + "gen/img/600x600/b0bec5-eceff1.png" : cover,
                    "tagIds", Store.ids(q.ids("tagIds")), "isAnonymous", q.integer("isAnonymous", 0),
                    "createTime", s.now());
            mAudios.put(id, a);
            return wireAudio(a, uid);
        });
    }

    private JsonObject newArticle(long uid, String title, String content, Req q) {
        long id = s.nextId();
        JsonArray sentenceIds = new JsonArray();
        for (String part : content.replaceAll("<[^>]*>", "\n").split("[\\n。！？!?]+")) {
            if (!part.trim().isEmpty()) {
                long sid = s.nextId();
                mSentences.put(sid, Json.obj("id", sid, "articleId", id, "content", part.trim(), "isSaying", 0, "likeNum", 0));
                sentenceIds.add(sid);
            }
        }
        JsonObject a = Json.obj("id", id, "userId", uid, "title", title, "content", content,
                "tagIds", Store.ids(q.ids("tagIds")), "isAnonymous", q.integer("isAnonymous", 0),
                "coverURLList", new JsonArray(), "sentenceIds", sentenceIds, "createTime", s.now());
        mArticles.put(id, a);
        return a;
    }

    private void registerNotices(StubServer.Router r) {
        r.get("/qingxi/homepage/v1/baseInfoByBizTypes", q -> {
            long uid = Json.num(q.needUser(), "userId");
            int interact = notices(uid, "interact", q.ids("interactNoticeTypes"), true).size();
            int home = notices(uid, "home", q.ids("homeNoticeTypes"), true).size();
            return Json.obj("interactUnreadCount", interact, "homeUnreadCount", home,
                    "systemUnreadCount", 0, "totalUnreadCount", interact + home);
        });
        r.get("/qingxi/notice/v1/homeNoticeList", q -> {
            long uid = Json.num(q.needUser(), "userId");
            List<JsonObject> list = notices(uid, "home", q.ids("homeNoticeTypes"), false);
            int unreadInteract = notices(uid, "interact", q.ids("interactNoticeTypes"), true).size();
            JsonObject page = Json.page(wireNotices(list), q.page(), q.size());
            markRead(list, q);
            return Json.obj("noticeList", page, "interactUnreadCount", unreadInteract);
        });
        r.get("/qingxi/notice/v1/interactNoticeList", q -> {
            long uid = Json.num(q.needUser(), "userId");
            List<JsonObject> list = notices(uid, "interact", q.ids("interactNoticeTypes"), false);
            JsonObject page = Json.page(wireNotices(list), q.page(), q.size());
            markRead(list, q);
            return page;
        });
        r.get("/qingxi/notice/v1/normalNotice", q -> {
            List<JsonElement> list = new ArrayList<>(mSystemNotices);
            return Json.page(list, q.page(), q.size());
        });
    }

    private List<JsonObject> notices(long uid, String box, List<Long> types, boolean unreadOnly) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : s.notifications) {
            if (Json.num(n, "toUserId") == uid && box.equals(Json.str(n, "box"))
                    && (types.isEmpty() || types.contains(Json.num(n, "type")))
                    && (!unreadOnly || Json.integer(n, "isRead") == 0)) {
                list.add(n);
            }
        }
        return list;
    }

    private List<JsonElement> wireNotices(List<JsonObject> list) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject n : list) {
            JsonObject w = Json.pick(n, "noticeId", "type", "bizType", "userInfo", "content", "refContent", "refBizId",
                    "entityId", "showStyle", "isRead", "createTime");
            JsonObject e = s.entity(Json.integer(n, "bizType"), Json.num(n, "entityId"));
            w.addProperty("entityStatus", e == null || Json.integer(e, "isDeleted") == 1 ? 1 : 0);
            out.add(w);
        }
        return out;
    }

    /** The notices of the page just listed count as read. */
    private static void markRead(List<JsonObject> list, Req q) {
        int from = Math.max(0, (Math.max(1, q.page()) - 1) * q.size());
        for (int i = from; i < Math.min(list.size(), from + q.size()); i++) {
            list.get(i).addProperty("isRead", 1);
        }
    }
}
