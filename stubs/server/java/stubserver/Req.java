package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One API call: verb, path, and the parameters the app sent (query for GET, form fields for POST;
 * the common parameters CommonParams adds are among them, e.g. sessionID, utdid, vc, channel).
 */
final class Req {
    final String method;
    final String path;
    final Headers headers;
    final byte[] body;
    final Map<String, String> params = new LinkedHashMap<>();
    final Store store;

    Req(String method, String path, String rawQuery, Headers headers, byte[] body, Store store) {
        this.method = method;
        this.path = path;
        this.headers = headers;
        this.body = body;
        this.store = store;
        parseForm(rawQuery, params);
        String type = headers.getFirst("Content-Type");
        if ("POST".equals(method) && type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        } else if ("POST".equals(method) && type != null && type.startsWith("application/json")) {
            // JSON-body calls (the web bridge): the object's plain fields count as parameters
            try {
                com.google.gson.JsonElement json = Json.parse(new String(body, StandardCharsets.UTF_8));
                if (json.isJsonObject()) {
                    for (Map.Entry<String, com.google.gson.JsonElement> e : json.getAsJsonObject().entrySet()) {
                        if (e.getValue().isJsonPrimitive()) {
                            params.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                // not JSON after all: no parameters from the body
            }
        }
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                into.put(k, v);
            }
        }
    }

    String str(String name) {
        return params.get(name);
    }

    String str(String name, String def) {
        String v = params.get(name);
        return v == null ? def : v;
    }

    /** A required text parameter; missing or blank is a 400 the app shows as a failure. */
    String need(String name) {
        String v = params.get(name);
        if (v == null || v.trim().isEmpty()) {
            throw new ApiError(ApiError.BAD_PARAM, "缺少参数 " + name);
        }
        return v.trim();
    }

    long num(String name, long def) {
        String v = params.get(name);
        if (v == null || v.trim().isEmpty()) {
            return def;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(v.trim());
            } catch (NumberFormatException e2) {
                throw new ApiError(ApiError.BAD_PARAM, "参数 " + name + " 不是数字");
            }
        }
    }

    int integer(String name, int def) {
        return (int) num(name, def);
    }

    int page() {
        return integer("page", 1);
    }

    int size() {
        return integer("size", 10);
    }

    /** Comma separated ids, e.g. fontIds=1,2,3; blanks and non-numbers are skipped. */
    List<Long> ids(String name) {
        List<Long> ids = new ArrayList<>();
        String v = params.get(name);
        if (v != null) {
            for (String s : v.split("[,\\s]+")) {
                try {
                    ids.add(Long.parseLong(s.trim()));
                } catch (NumberFormatException ignored) {
                    // not an id
                }
            }
        }
        return ids;
    }

    /** The session the app sends as the common parameter sessionID (a header on JSON-body calls). */
    String session() {
        String s = params.get("sessionID");
        if (s == null) {
            s = headers.getFirst("sessionID");
        }
        return s == null || s.isEmpty() ? null : s;
    }

    /** The logged-in user, or null. */
    JsonObject user() {
        return store.userBySession(session());
    }

    long userId() {
        JsonObject u = user();
        return u == null ? 0 : Json.num(u, "userId");
    }

    /** The logged-in user; without one the answer is 401, which the app turns into its login flow. */
    JsonObject needUser() {
        JsonObject u = user();
        if (u == null) {
            throw new ApiError(ApiError.NOT_LOGIN, "请先登录");
        }
        return u;
    }

    /** The device, for records made without a login (install log, reports). */
    String device() {
        return str("utdid", "");
    }
}
