/*
 * Checks the stub backend's rules over real HTTP. One StubServer is started on a free port (0)
 * before the tests and stopped after all of them, and each test reaches it through call, get and
 * put. call sends GET parameters in the query string and POST parameters as a form body, and it
 * requires HTTP 200, so rule violations are read from the JSON code field. Logins need a
 * verification code, which sendCode reads from the server's console output, so the server must run
 * in this JVM.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Rules of the replacement server, checked over HTTP (no app, no Android). */
public class StubServerTest {
    private static StubServer sServer;

    @BeforeClass
    public static void start() {
        sServer = StubServer.start(0);
    }

    @AfterClass
    public static void stop() {
        sServer.stop();
    }

    @Test
    public void loginCodesAndErrors() throws Exception {
        String phone = "13911112222";
        String code = sendCode(phone);
        // A code with an extra x in front gets 40003, and the correct code on login for this new
        // number gets 40007. The same code is then accepted by registerByPhoneNum, which returns a
        // session, and afterwards a register code for the number is refused with 40002.
        assertEquals(40003, call("POST", "tuding/user/v1/login", "phoneNum=" + phone + "&verifyCode=x" + code).get("code").getAsInt());
        assertEquals(40007, call("POST", "tuding/user/v1/login", "phoneNum=" + phone + "&verifyCode=" + code).get("code").getAsInt());
        JsonObject reg = call("POST", "tuding/user/v1/registerByPhoneNum", "phoneNum=" + phone + "&verifyCode=" + code);
        assertTrue(reg.getAsJsonObject("data").has("session"));
        assertEquals(40002, call("GET", "tuding/user/v1/getRegisterVerifyCode", "phoneNum=" + phone).get("code").getAsInt());
    }

    @Test
    public void publishedPosterIsListedAndLiked() throws Exception {
        String author = login("13800000003");
        String fan = login("13800000004");
        // The template's meta string is sent back URL-encoded because it travels inside a form
        // body, where a raw & or = would split it.
        String meta = call("GET", "tuding/template/v1/detail", "templateId=1").getAsJsonObject("data").get("meta").getAsString();
        JsonObject poster = call("POST", "tuding/photo/v1/publish", "uri=img/t/poster.jpg&originUri=img/t/o.jpg&templateId=1"
                + "&isPrivated=0&width=3&height=4&meta=" + URLEncoder.encode(meta, "UTF-8") + "&sessionID=" + author);
        long id = poster.getAsJsonObject("data").get("photoId").getAsLong();
        // The trailing comma stops a prefix match: for id 5, the text "photoId":51, would not
        // count.
        assertTrue(call("GET", "tuding/square/v1/feed", "page=1&size=27").toString().contains("\"photoId\":" + id + ","));
        JsonObject mine = call("GET", "tuding/user/v1/getPersonalPublishPhotos", "userId=3&page=1&size=10").getAsJsonObject("data");
        assertEquals(id, mine.getAsJsonArray("list").get(0).getAsJsonObject().get("photoId").getAsLong());
        assertTrue(mine.getAsJsonObject("header").has("hasMore"));
        // Without sessionID the like is refused with 401 in the JSON body, while call still sees
        // HTTP 200.
        assertEquals(401, call("POST", "tuding/like/v1", "bizId=" + id + "&bizType=1&likeStatus=1").get("code").getAsInt());
        call("POST", "tuding/like/v1", "bizId=" + id + "&bizType=1&likeStatus=1&sessionID=" + fan);
        // likes also checks isLiked against likeNum. That holds here only because the fan is the
        // sole liker: a like gives 1 and 1, and an unlike gives 0 and 0.
        assertEquals(1, likes(id, fan));
        call("POST", "tuding/like/v1", "bizId=" + id + "&bizType=1&likeStatus=0&sessionID=" + fan);
        assertEquals(0, likes(id, fan));
    }

    @Test
    public void packagesMatchTheirMd5() throws Exception {
        JsonObject t = call("GET", "tuding/template/v1/detail", "templateId=2").getAsJsonObject("data");
        byte[] zip = get(t.get("resUrl").getAsString());
        // The package bytes must hash to the resMd5 that the detail response advertises.
        assertEquals(t.get("resMd5").getAsString(), Assets.md5(zip));
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        for (JsonElement f : t.getAsJsonArray("fontList")) {
            // Each listed font must be inside the zip as font_<fontId>.ttf, e.g. fontId 7 gives
            // font_7.ttf.
            assertTrue(names.contains("font_" + f.getAsJsonObject().get("fontId").getAsInt() + ".ttf"));
        }
        assertTrue(names.contains("emotionText_1_1.png"));
        JsonObject filter = call("GET", "tuding/photoFilter/v1/getRecommend", "emotionId=1&sceneId=0")
                .getAsJsonArray("data").get(0).getAsJsonObject();
        // Filter packages from getRecommend follow the same rule with their md5 field.
        assertEquals(filter.get("md5").getAsString(), Assets.md5(get(filter.get("resUrl").getAsString())));
    }

    @Test
    public void uploadsNeedAValidTokenAndDigest() throws Exception {
        JsonObject token = call("GET", "tuding/oss/v1/getSTSToken", "").getAsJsonObject("data");
        String url = token.get("domain").getAsString() + "/img/t/a.png";
        byte[] data = "poster bytes".getBytes(StandardCharsets.UTF_8);
        // Content-MD5 carries the Base64 of the raw 16-byte digest, 24 characters, not the hex
        // string.
        String md5 = Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("MD5").digest(data));
        assertEquals(200, put(url, data, token.get("securityToken").getAsString(), md5));
        // The x-oss-process resize query leaves the response unchanged: the stored bytes come back
        // as uploaded.
        assertEquals("poster bytes", new String(get(url + "?x-oss-process=image/resize,w_10"), StandardCharsets.UTF_8));
        // A well-formed but wrong digest gets 400 and an unknown token gets 403. These go through
        // put, not call, so the HTTP status itself is checked.
        assertEquals(400, put(url, data, token.get("securityToken").getAsString(), "AAAAAAAAAAAAAAAAAAAAAA=="));
        assertEquals(403, put(url, data, "not-a-token", md5));
    }

    private int likes(long photoId, String session) throws Exception {
        JsonObject p = call("GET", "tuding/photo/v1/detail", "photoId=" + photoId + "&sessionID=" + session).getAsJsonObject("data");
        assertEquals(p.get("likeNum").getAsInt(), p.get("isLiked").getAsInt());
        return p.get("likeNum").getAsInt();
    }

    private static String sendCode(String phone) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The capture is installed before the request, and the old System.out is restored in
        // finally, so a failing request does not leave the console redirected.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            call("GET", "tuding/user/v1/getLoginVerifyCode", "phoneNum=" + phone);
        } finally {
            System.setOut(out);
        }
        // Expects a line such as "verify code for 13911112222 (login): 123456" and returns the six
        // digits; no match fails the test.
        Matcher m = Pattern.compile("verify code for " + phone + " \\(login\\): (\\d{6})").matcher(captured.toString("UTF-8"));
        assertTrue(m.find());
        return m.group(1);
    }

    private static String login(String phone) throws Exception {
        String code = sendCode(phone);
        return call("POST", "tuding/user/v1/login", "phoneNum=" + phone + "&verifyCode=" + code)
                .getAsJsonObject("data").get("session").getAsString();
    }

    private static JsonObject call(String method, String path, String params) throws Exception {
        boolean post = "POST".equals(method);
        HttpURLConnection c = (HttpURLConnection) new URL(sServer.baseUrl() + path + (post ? "" : "?" + params)).openConnection();
        c.setRequestMethod(method);
        if (post) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) {
                o.write(params.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static int put(String url, byte[] data, String token, String md5) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("x-oss-security-token", token);
        c.setRequestProperty("Content-MD5", md5);
        try (OutputStream o = c.getOutputStream()) {
            o.write(data);
        }
        // getResponseCode returns 4xx statuses as numbers, whereas reading the body with
        // getInputStream would throw for them.
        return c.getResponseCode();
    }
}
