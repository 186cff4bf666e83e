package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * App-wide calls: start configuration, ads by position, update info (and publishing a release), install log, dynamic
 * resource config, likes/shares/reports of any business type, short links (and the pages they
 * lead to), feedback (FeedbackModel has no endpoint in APIService: POST /tuding/feedback/v1/submit
 * with content and qq), and the IM/reply calls of the other version.
 */
final class AppApi {
    private final Store s;
    private final JsonObject mConfig;
    private final Map<String, String> mLinks = new LinkedHashMap<>();
    private final Map<String, String> mCodesByUrl = new HashMap<>();
    private final List<JsonObject> mReplies = new ArrayList<>();

    AppApi(Store store) {
        s = store;
        mConfig = store.load("config.json").getAsJsonObject();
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
            u.addProperty("downloadUrl", s.base + "files/tuding-" + q.need("versionName") + ".apk");
            u.addProperty("isShowAlertDialog", q.integer("isShowAlertDialog", 1));
            u.addProperty("forceUpdate", q.integer("forceUpdate", 0));
            return u;
        });
        r.get("/qingxi/config/v1/dynamicConfigList", q -> mConfig.getAsJsonObject("resConfig"));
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
        r.post("/draratro/report/v1", q -> report(q, "report"));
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
                mLinks.put(code, url);
            }
            return Json.obj("link", s.base + "s/" + code, "linkType", q.integer("linkType", 0));
        });
        r.prefix("/s/", (ex, q) -> {
            String url;
            synchronized (s) {
                url = mLinks.get(q.path.substring(3));
            }
            if (url == null) {
                StubServer.plain(ex, 404, "not found");
                return;
            }
            ex.getResponseHeaders().set("Location", url);
            StubServer.send(ex, 302, "text/plain", new byte[0]);
        });
        r.prefix("/share/", (ex, q) -> {
            String[] p = q.path.split("/");
            JsonObject e = null;
            synchronized (s) {
                if (p.length == 4) {
                    try {
                        e = s.entity(Integer.parseInt(p[2]), Long.parseLong(p[3]));
                    } catch (NumberFormatException ignored) {
                        // not a share path
                    }
                }
            }
            if (e == null) {
                StubServer.plain(ex, 404, "not found");
                return;
            }
            String title = Json.str(e, "title") == null ? "图钉" : Json.str(e, "title");
            String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                    + "</title></head><body><h1>" + escape(title) + "</h1><p>"
                    + (Json.str(e, "content") == null ? "" : Json.str(e, "content").replaceAll("<[^>]*>", " "))
                    + "</p></body></html>";
            StubServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
        registerMessaging(r);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** IM and voice-reply calls of the other version; messages themselves come as long-link frames. */
    private void registerMessaging(StubServer.Router r) {
        // A frame of the app's long link, as the ACCS stand-in hands it over: a sent message is kept
        // under a server id and time, and answered with sendMsgResp.
        r.post("/accs/v1/send", q -> {
            JsonObject frame = Json.parse(new String(q.body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject header = frame.getAsJsonObject("header");
            if (!"sendMsg".equals(Json.str(header, "cmd"))) {
                throw ApiError.notFound("命令 " + Json.str(header, "cmd"));
            }
            JsonObject m = s.record("im-message", frame.getAsJsonObject("body"));
            m.addProperty("msgId", Json.num(m, "id"));
            return Json.obj("header", Json.obj("cmd", "sendMsgResp", "id", Json.str(header, "id"), "code", 200),
                    "body", Json.pick(m, "msgId", "createTime"));
        });
        // The user's messages of a chat before msgId (0: the newest), the last page of size.
        r.get("/api/im/v1/loadHistoryChatMsg", q -> {
            long uid = Json.num(q.needUser(), "userId");
            long before = q.num("msgId", 0);
            List<JsonObject> chat = new ArrayList<>();
            for (JsonObject m : s.records("im-message")) {
                if (Json.integer(m, "chatType") == q.integer("chatType", 0) && Json.num(m, "receiver") == q.num("receiver", 0)
                        && Json.num(m, "sender") == uid && (before == 0 || Json.num(m, "msgId") < before)) {
                    chat.add(m);
                }
            }
            int from = Math.max(0, chat.size() - q.integer("size", 20));
            return Json.obj("msgList", chat.subList(from, chat.size()), "hasMore", from > 0);
        });
        r.post("/api/im/v1/deleteSession", q -> {
            s.record("im-delete-session", Json.obj("userId", Json.num(q.needUser(), "userId"),
                    "chatType", q.integer("chatType", 0), "receiver", q.num("receiver", 0)));
            return null;
        });
        r.post("/api/im/v1/unsubscribe", q -> {
            long uid = Json.num(q.needUser(), "userId");
            s.following(uid).remove(q.num("contactId", 0));
            return null;
        });
        r.get("/api/reply/v1/response", q -> {
            long uid = Json.num(q.needUser(), "userId");
            long id = s.nextId();
            JsonObject reply = Json.obj("replyId", id, "userId", uid, "businessId", q.str("businessId", ""),
                    "toReplyId", q.integer("replyId", 0), "contentType", q.integer("contentType", 0),
                    "text", q.str("text", ""), "recognitionText", q.str("recognitionText", ""),
                    "voiceUrl", q.str("voiceUrl", ""), "voiceSize", q.integer("voiceSize", 0),
                    "voiceDuration", q.integer("voiceDuration", 0), "voiceTuningId", q.num("voiceTuningId", 0),
                    "sendMode", q.integer("sendMode", 0), "audience", 0, "likeNum", 0, "createTime", s.now());
            mReplies.add(reply);
            return reply;
        });
        r.post("/api/reply/v1/delete", q -> {
            long uid = Json.num(q.needUser(), "userId");
            JsonObject reply = reply(q.num("replyId", 0));
            if (Json.num(reply, "userId") != uid) {
                throw new ApiError(ApiError.FORBIDDEN, "只能删除自己的回复");
            }
            mReplies.remove(reply);
            return null;
        });
        r.post("/api/reply/v1/responseAudience", q -> {
            q.needUser();
            Json.add(reply(q.num("publishId", 0)), "audience", 1);
            return null;
        });
        r.post("/api/reply/v1/responseLike", q -> like(q.num("publishId", 0), q));
    }

    private Object like(long replyId, Req q) {
        long uid = Json.num(q.needUser(), "userId");
        JsonObject reply = reply(replyId);
        if (s.setLike(-1, replyId, uid, true) > 0) {
            Json.add(reply, "likeNum", 1);
        }
        return null;
    }

    private JsonObject reply(long id) {
        for (JsonObject r : mReplies) {
            if (Json.num(r, "replyId") == id) {
                return r;
            }
        }
        throw ApiError.notFound("回复");
    }
}
