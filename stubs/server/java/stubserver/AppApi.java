package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App-wide calls: start configuration, ads by position, update info (and publishing a release), install log,
 * likes/shares/reports of any business type, short links, feedback (FeedbackModel has no endpoint in
 * APIService: POST /tuding/feedback/v1/submit with content and qq), and the IM calls of the
 * other version.
 */
final class AppApi {
    /** Messages a sync answers at most; the app asks again while hasMore. */
    private static final int SYNC_SIZE = 50;
    private final Store s;
    private final JsonObject mConfig;
    private final Map<String, String> mCodesByUrl = new HashMap<>();

    AppApi(Store store) {
        s = store;
        mConfig = store.load("config.json").getAsJsonObject();
        apk(Json.str(mConfig.getAsJsonObject("update"), "versionName"));
    }

    /** A release's package: a small zip made when the release is known, served where its downloadUrl points. */
    private String apk(String versionName) {
        byte[] zip = Assets.zip(Map.of("version.txt", versionName.getBytes(StandardCharsets.UTF_8)));
        return s.assets.put("files/tuding-" + versionName + ".apk", zip, "application/vnd.android.package-archive");
    }

    /** Ads of one position, valid from a day before the server started for their number of days. */
    static List<JsonElement> ads(Store s, JsonObject config, String column) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonObject ad : Json.objects(config.get("ads"))) {
            if (column.equals(Json.str(ad, "column"))) {
                JsonObject o = Json.pick(ad, "id", "bgImgUrl", "jumpUrl", "resourceType");
                o.addProperty("location", column);
                o.addProperty("startTime", s.startTime - 86400_000L);
                o.addProperty("endTime", s.startTime + Json.num(ad, "days") * 86400_000L);
                list.add(o);
            }
        }
        return list;
    }

    /** Like or unlike (likeStatus 1 = like) anything liked by business type; the count follows. */
    static Object like(Store s, Req q, int bizType, long bizId) {
        long uid = Json.num(q.needUser(), "userId");
        JsonObject e = s.entity(bizType, bizId);
        if (e == null || Json.integer(e, "isDeleted") == 1) {
            throw ApiError.notFound("内容");
        }
        boolean like = q.integer("likeStatus", 1) == 1;
        int delta = s.setLike(bizType, bizId, uid, like);
        if (delta != 0) {
            Json.add(e, s.targets.get(bizType).likeField, delta);
        }
        if (delta > 0 && e.has("userId")) {
            s.notify(Json.num(e, "userId"), uid, "interact", bizType, bizType, bizId, bizId, "赞了你",
                    Json.str(e, "title") != null ? Json.str(e, "title") : Json.str(e, "content"),
                    Json.integer(e, "showStyle"));
        }
        return null;
    }

    private Object report(Req q, String kind) {
        int bizType = q.integer("bizType", 0);
        long bizId = q.num("bizId", 0);
        if (s.entity(bizType, bizId) == null && s.targets.containsKey(bizType)) {
            throw ApiError.notFound("内容");
        }
        s.record(kind, Json.obj("bizType", bizType, "bizId", bizId, "reason", q.str("reportReason", ""),
                "userId", q.userId(), "device", q.device()));
        return null;
    }

    void register(StubServer.Router r) {
        r.get("/tuding/config/v1/initConfigList", q -> {
            JsonObject c = mConfig.getAsJsonObject("initConfig").deepCopy();
            if (Json.integer(c, "httpPerfFreq") < 1) {
                c.addProperty("httpPerfFreq", 1);
            }
            return c;
        });
        r.get("/qingxi/ad/v1/getByPosition", q -> ads(s, mConfig, q.need("column")));
        r.get("/api/update/v1/info", q -> mConfig.getAsJsonObject("update"));
        // The release console's call: the published version is what update checks offer from now on.
        r.post("/api/update/v1/publish", q -> {
            JsonObject u = mConfig.getAsJsonObject("update");
            u.addProperty("version", q.integer("version", 1));
            u.addProperty("versionName", q.need("versionName"));
            u.addProperty("desc", q.str("desc", ""));
            u.addProperty("downloadUrl", apk(q.need("versionName")));
            u.addProperty("isShowAlertDialog", q.integer("isShowAlertDialog", 1));
            u.addProperty("forceUpdate", q.integer("forceUpdate", 0));
            return u;
        });
        r.post("/tuding/ad/v1/installLog", q -> {
            for (JsonObject old : s.records("install")) {
                if (q.device().equals(Json.str(old, "device")) && !q.device().isEmpty()) {
                    return null;
                }
            }
            s.record("install", Json.obj("device", q.device(), "imei", q.str("imei", ""), "mac", q.str("mac", ""),
                    "androidId", q.str("androidId", ""), "ua", q.str("ua", ""), "os", q.str("os", ""),
                    "channel", q.str("channel", ""), "vc", q.str("vc", "")));
            return null;
        });
        r.post("/tuding/feedback/v1/submit", q -> {
            String content = q.need("content");
            if (content.length() > 500) {
                throw new ApiError(ApiError.BAD_PARAM, "反馈内容不能超过500字");
            }
            JsonObject f = s.record("feedback", Json.obj("content", content, "qq", q.str("qq", ""),
                    "userId", q.userId(), "device", q.device(), "vn", q.str("vn", "")));
            return Json.obj("feedbackId", Json.num(f, "id"));
        });
        r.post("/tuding/like/v1", q -> like(s, q, q.integer("bizType", 0), q.num("bizId", 0)));
        r.post("/tuding/report/v1", q -> report(q, "report"));
        r.post("/tuding/event/v2/share", q -> {
            int bizType = q.integer("bizType", 0);
            long bizId = q.num("bizId", 0);
            JsonObject e = s.entity(bizType, bizId);
            if (e != null) {
                Json.add(e, "shareCount", 1);
            }
            s.record("share", Json.obj("bizType", bizType, "bizId", bizId, "userId", q.userId()));
            return null;
        });
        r.get("/ucic/shortlink/v1/generate", q -> {
            String url = q.need("originURL");
            String code = mCodesByUrl.get(url);
            if (code == null) {
                code = Long.toString(s.nextId(), 36);
                mCodesByUrl.put(url, code);
            }
            return Json.obj("link", s.base + "s/" + code, "linkType", q.integer("linkType", 0));
        });
        registerMessaging(r);
    }

    /** IM calls of the other version: long-link frames the ACCS stand-in hands over, and the history. */
    private void registerMessaging(StubServer.Router r) {
        // A frame of the app's long link, as the ACCS stand-in hands it over with the user the link is bound
        // to, answered with <cmd>Resp: a sent message is kept under a server id and time; a bind notes its
        // token; a sync lists the user's messages after seqId; a session query answers the receiver's name.
        r.post("/accs/v1/send", q -> {
            JsonObject frame = Json.parse(new String(q.body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject header = frame.getAsJsonObject("header");
            JsonObject body = frame.getAsJsonObject("body");
            long uid = q.num("userId", 0);
            JsonObject answer;
            switch (String.valueOf(Json.str(header, "cmd"))) {
                case "sendMsg":
                    JsonObject m = s.record("im-message", body);
                    m.addProperty("msgId", Json.num(m, "id"));
                    answer = Json.pick(m, "msgId", "createTime");
                    break;
                case "bind":
                    // the user was on another device since when the previous bind came with another token
                    String lastToken = null;
                    for (JsonObject b : s.records("im-bind")) {
                        lastToken = Json.num(b, "userId") == uid ? Json.str(b, "token") : lastToken;
                    }
                    String token = Json.str(body, "token");
                    s.record("im-bind", Json.obj("userId", uid, "token", token));
                    answer = Json.obj("hasChangedDevice", lastToken != null && !lastToken.equals(token));
                    break;
                case "syncMsg":
                    long seqId = Json.num(body, "seqId");
                    List<JsonObject> after = new ArrayList<>();
                    for (JsonObject kept : s.records("im-message")) {
                        JsonObject mine = Json.num(kept, "msgId") > seqId ? ofUser(kept, uid) : null;
                        if (mine != null) {
                            after.add(mine);
                        }
                    }
                    List<JsonObject> sent = after.subList(0, Math.min(after.size(), SYNC_SIZE));
                    // MessageConstant.SyncType: 1 full (from seqId 0), 2 incremental
                    answer = Json.obj("syncType", seqId == 0 ? 1 : 2, "msgList", sent, "hasMore", after.size() > sent.size(),
                            "seqId", sent.isEmpty() ? seqId : Json.num(sent.get(sent.size() - 1), "msgId"));
                    break;
                case "querySession":
                    JsonObject u = s.userById(Json.num(body, "receiver"));
                    if (u == null) {
                        throw ApiError.notFound("用户");
                    }
                    answer = Json.obj("chatType", Json.integer(body, "chatType"), "receiver", Json.num(u, "userId"),
                            "name", Json.str(u, "nickName"), "avatarUrl", Json.str(u, "avatarUrl"));
                    break;
                case "unbind":
                    answer = new JsonObject();
                    break;
                default:
                    throw ApiError.notFound("命令 " + Json.str(header, "cmd"));
            }
            return Json.obj("header", Json.obj("cmd", Json.str(header, "cmd") + "Resp", "id", Json.str(header, "id"),
                    "code", 200), "body", answer);
        });
        // The messages between the user and receiver before msgId (0: the newest), the last page of size.
        r.get("/api/im/v1/loadHistoryChatMsg", q -> {
            long uid = Json.num(q.needUser(), "userId");
            long before = q.num("msgId", 0);
            List<JsonObject> chat = new ArrayList<>();
            for (JsonObject kept : s.records("im-message")) {
                JsonObject m = ofUser(kept, uid);
                if (m != null && Json.integer(m, "chatType") == q.integer("chatType", 0)
                        && Json.num(m, "receiver") == q.num("receiver", 0) && (before == 0 || Json.num(m, "msgId") < before)) {
                    chat.add(m);
                }
            }
            int from = Math.max(0, chat.size() - q.integer("size", 20));
            return Json.obj("msgList", chat.subList(from, chat.size()), "hasMore", from > 0);
        });
    }

    /**
     * A kept message in the fields ChatMessage reads, as the user's app files it: under the other user of
     * the chat as receiver. Null when the user is neither side.
     */
    private static JsonObject ofUser(JsonObject m, long uid) {
        long other = Json.num(m, "sender") == uid ? Json.num(m, "receiver")
                : Json.num(m, "receiver") == uid ? Json.num(m, "sender") : 0;
        if (other == 0) {
            return null;
        }
        JsonObject o = Json.pick(m, "chatType", "sender", "msgId", "clientMsgId", "msgType", "msgContent", "createTime", "flags");
        o.addProperty("receiver", other);
        return o;
    }
}
