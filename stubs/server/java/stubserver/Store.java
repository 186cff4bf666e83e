package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * What every part of the server shares: the seed files, users and their sessions, verify codes,
 * likes, follows, notifications and plain records (reports, installs, feedback).
 * All of it lives in memory; requests are served one at a time under this object's lock.
 */
final class Store {
    final Path dataDir;
    final String base;
    final Assets assets;
    final long startTime = System.currentTimeMillis();

    final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Long> mSessions = new HashMap<>();
    private final Map<String, String[]> mCodes = new HashMap<>();
    private final Set<String> mLikes = new HashSet<>();
    private final Map<Long, LinkedHashSet<Long>> mFollowing = new HashMap<>();
    final List<JsonObject> notifications = new ArrayList<>();
    final Map<String, List<JsonObject>> records = new LinkedHashMap<>();
    /** Object-storage uploads by key (Oss), readable by the modules (e.g. a photo's colours). */
    final Map<String, Assets.Blob> objects = new ConcurrentHashMap<>();
    /** Things that can be liked, shared and reported, by business type (1 photo, 7 article...). */
    final Map<Integer, Target> targets = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private long mNextId = 100000;

    /** How to find an entity of one business type and which of its fields count likes. */
    static final class Target {
        final Function<Long, JsonObject> find;
        final String likeField;

        Target(Function<Long, JsonObject> find, String likeField) {
            this.find = find;
            this.likeField = likeField;
        }
    }

    Store(Path dataDir, String base) {
        this.dataDir = dataDir;
        this.base = base;
        this.assets = new Assets(base);
        for (JsonObject u : Json.objects(load("users.json"))) {
            String avatar = Json.str(u, "avatarUrl");
            u.addProperty("avatarUrlLarge", avatar);
            if (!u.has("openIds")) {
                u.add("openIds", new JsonObject());
            }
            u.addProperty("createTime", startTime);
            users.put(Json.num(u, "userId"), u);
            LinkedHashSet<Long> following = new LinkedHashSet<>();
            for (JsonElement id : Json.array(u, "following")) {
                following.add(id.getAsLong());
            }
            u.remove("following");
            mFollowing.put(Json.num(u, "userId"), following);
        }
    }

    /** A seed file of stubs/server/data as JSON, with "$BASE/" replaced by this server's URL. */
    JsonElement load(String name) {
        try {
            String text = new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8);
            return Json.parse(text.replace("$BASE/", base));
        } catch (IOException e) {
            throw new UncheckedIOException("seed file " + name, e);
        }
    }

    long nextId() {
        return ++mNextId;
    }

    long now() {
        return System.currentTimeMillis();
    }

    // region users and sessions

    JsonObject userBySession(String session) {
        Long id = session == null ? null : mSessions.get(session);
        return id == null ? null : users.get(id);
    }

    JsonObject userById(long id) {
        return users.get(id);
    }

    JsonObject userByPhone(String phone) {
        for (JsonObject u : users.values()) {
            if (phone.equals(Json.str(u, "phoneNum"))) {
                return u;
            }
        }
        return null;
    }

    JsonObject userByOpenId(int openType, String openId) {
        for (JsonObject u : users.values()) {
            if (openId.equals(Json.str(u.getAsJsonObject("openIds"), String.valueOf(openType)))) {
                return u;
            }
        }
        return null;
    }

    JsonObject createUser(String phone, String nickName, String avatarUrl) {
        long id = nextId();
        JsonObject u = new JsonObject();
        u.addProperty("userId", id);
        u.addProperty("nickName", nickName == null || nickName.isEmpty() ? "图钉用户" + (id % 10000) : nickName);
        String avatar = avatarUrl == null || avatarUrl.isEmpty()
                ? base + "gen/img/200x200/" + String.format("%06x", (int) (id * 2654435761L) & 0xffffff) + "-ffffff.png"
                : avatarUrl;
        u.addProperty("avatarUrl", avatar);
        u.addProperty("avatarUrlLarge", avatar);
        u.addProperty("desc", "");
        u.addProperty("gender", 0);
        u.addProperty("phoneNum", phone);
        u.add("openIds", new JsonObject());
        u.addProperty("createTime", now());
        users.put(id, u);
        mFollowing.put(id, new LinkedHashSet<>());
        System.out.println("[stubserver] new user " + id + " phone " + phone);
        return u;
    }

    /** Starts a session for a user and returns the user as login answers carry it (with session). */
    JsonObject login(JsonObject user) {
        String session = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(session, Json.num(user, "userId"));
        JsonObject wire = wireUser(user);
        wire.addProperty("session", session);
        wire.addProperty("phoneNum", Json.str(user, "phoneNum"));
        return wire;
    }

    boolean logout(String session) {
        return session != null && mSessions.remove(session) != null;
    }

    /** The User pojo's fields (com.gallavik.pin.module.user.userinfo.User). */
    JsonObject wireUser(JsonObject u) {
        return u == null ? null : Json.pick(u, "userId", "nickName", "avatarUrl", "avatarUrlLarge", "desc", "gender",
                "avatarAudit");
    }

    JsonObject wireUser(long id) {
        return wireUser(users.get(id));
    }

    // endregion

    // region entities

    void target(int bizType, Function<Long, JsonObject> find, String likeField) {
        targets.put(bizType, new Target(find, likeField));
    }

    /** The stored record of an entity, or null when the type or the id is unknown. */
    JsonObject entity(int bizType, long id) {
        Target t = targets.get(bizType);
        return t == null ? null : t.find.apply(id);
    }

    /** The bytes of an uploaded object given its URL on this server, or null. */
    byte[] objectByUrl(String url) {
        if (url == null || !url.startsWith(base)) {
            return null;
        }
        String path = url.substring(base.length());
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        Assets.Blob b = objects.get(path.startsWith(Oss.BUCKET + "/") ? path.substring(Oss.BUCKET.length() + 1) : path);
        return b == null ? null : b.data;
    }

    // endregion

    // region verify codes

    /** A fresh 6-digit code for a phone number, valid 10 minutes; logged since no SMS is sent. */
    String newCode(String phone, String purpose) {
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(phone, new String[]{code, String.valueOf(now() + 10 * 60 * 1000)});
        System.out.println("[stubserver] verify code for " + phone + " (" + purpose + "): " + code);
        return code;
    }

    boolean codeMatches(String phone, String code) {
        String[] c = mCodes.get(phone);
        return c != null && c[0].equals(code) && Long.parseLong(c[1]) >= now();
    }

    void useCode(String phone) {
        mCodes.remove(phone);
    }

    // endregion

    // region likes, follows

    boolean isLiked(int bizType, long bizId, long userId) {
        return userId != 0 && mLikes.contains(bizType + ":" + bizId + ":" + userId);
    }

    /** Sets a like; returns the change of the count (+1, -1 or 0 when nothing changed). */
    int setLike(int bizType, long bizId, long userId, boolean like) {
        String key = bizType + ":" + bizId + ":" + userId;
        if (like) {
            return mLikes.add(key) ? 1 : 0;
        }
        return mLikes.remove(key) ? -1 : 0;
    }

    List<Long> likedBy(int bizType, long userId) {
        List<Long> ids = new ArrayList<>();
        String suffix = ":" + userId;
        String prefix = bizType + ":";
        for (String k : mLikes) {
            if (k.startsWith(prefix) && k.endsWith(suffix)) {
                ids.add(Long.parseLong(k.substring(prefix.length(), k.length() - suffix.length())));
            }
        }
        Collections.sort(ids, Collections.reverseOrder());
        return ids;
    }

    LinkedHashSet<Long> following(long userId) {
        return mFollowing.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    List<Long> fans(long userId) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, LinkedHashSet<Long>> e : mFollowing.entrySet()) {
            if (e.getValue().contains(userId)) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    // endregion

    // region notifications, records

    /**
     * A notice to a user about something another user did (comment, reply, like, follow). type is
     * the business type of the entity, the way NotificationItemBinder reads it. A comment notice
     * (box "home") has the comment's id as noticeId: the list opens the page at it and replies to it.
     */
    void notify(long toUserId, long fromUserId, String box, int type, int bizType, long entityId, long refBizId,
                String content, String refContent, int showStyle) {
        if (toUserId == 0 || toUserId == fromUserId) {
            return;
        }
        JsonObject n = new JsonObject();
        n.addProperty("noticeId", "home".equals(box) ? refBizId : nextId());
        n.addProperty("box", box);
        n.addProperty("toUserId", toUserId);
        n.addProperty("type", type);
        n.addProperty("bizType", bizType);
        n.add("userInfo", wireUser(fromUserId));
        n.addProperty("content", content);
        n.addProperty("refContent", refContent);
        n.addProperty("refBizId", refBizId);
        n.addProperty("entityId", entityId);
        n.addProperty("entityStatus", 0);
        n.addProperty("showStyle", showStyle);
        n.addProperty("isRead", 0);
        n.addProperty("createTime", now());
        notifications.add(0, n);
    }

    /** Keeps a plain record (report, install log, feedback...) and prints it to stdout. */
    JsonObject record(String kind, JsonObject r) {
        r.addProperty("id", nextId());
        r.addProperty("createTime", now());
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(r);
        System.out.println("[stubserver] " + kind + ": " + r);
        return r;
    }

    List<JsonObject> records(String kind) {
        return records.getOrDefault(kind, Collections.emptyList());
    }

    // endregion

    static JsonArray ids(List<Long> ids) {
        JsonArray a = new JsonArray();
        for (Long id : ids) {
            a.add(id);
        }
        return a;
    }
}
