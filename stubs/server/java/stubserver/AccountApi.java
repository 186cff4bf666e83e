/*
 * Serves the account routes of the stub server over the shared Store. Handlers installed by
 * register read each request through Req, check the phone against an 11-digit pattern starting
 * with 1, and compare verify codes through the Store; each then either returns what Store.login
 * gives or throws ApiError with a business code. A code is consumed with useCode only when a
 * login, registration or bind succeeds, so a login refused for an unregistered phone leaves the
 * code usable for registering. Social accounts live in each user's openIds object, keyed by
 * openType as text, and follow lists come back newest first.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accounts: verify codes (made per phone number and printed, since no SMS goes out), phone and
 * social login and registration with the error codes the login screens handle (40002 phone exists,
 * 40003 wrong code, 40007 phone not registered, 40008 open id unknown, 40010 phone already bound),
 * sessions, profile edits, user info, follows and the follow/fans lists.
 */
final class AccountApi {
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");

    private final Store s;

    AccountApi(Store store) {
        s = store;
    }

    /** The phone number as sent (the security-guard stand-in passes it through); must look like one. */
    private static String phone(Req q) {
        String phone = q.need("phoneNum");
        if (!PHONE.matcher(phone).matches()) {
            throw new ApiError(ApiError.BAD_PARAM, "手机号格式不正确");
        }
        return phone;
    }

    private void checkCode(String phone, Req q) {
        if (!s.codeMatches(phone, q.need("verifyCode"))) {
            throw new ApiError(ApiError.VERIFY_CODE_ERROR, "验证码错误");
        }
    }

    private static String openKey(Req q) {
        return String.valueOf(q.integer("openType", 0));
    }

    void register(StubServer.Router r) {
        r.get("/tuding/user/v1/getLoginVerifyCode", q -> {
            s.newCode(phone(q), "login");
            return null;
        });
        r.post("/tuding/user/v1/login", q -> {
            String phone = phone(q);
            checkCode(phone, q);
            JsonObject user = s.userByPhone(phone);
            if (user == null) {
                // the code stays valid: the app goes on to register with it
                throw new ApiError(ApiError.PHONE_NOT_EXIST, "手机号未注册",
                        Json.obj("phoneNum", phone, "verifyCode", q.str("verifyCode")));
            }
            s.useCode(phone);
            return s.login(user);
        });
        r.post("/tuding/user/v1/loginWithToken", q -> {
            // The carrier's one-click token names the phone number (the auth stand-in puts it in).
            Matcher m = PHONE.matcher(q.need("accessToken"));
            if (!m.find()) {
                throw new ApiError(ApiError.BAD_PARAM, "本机号码校验失败");
            }
            String phone = m.group();
            JsonObject user = s.userByPhone(phone);
            if (user == null) {
                String code = s.newCode(phone, "register after one-click login");
                throw new ApiError(ApiError.PHONE_NOT_EXIST, "手机号未注册",
                        Json.obj("phoneNum", phone, "verifyCode", code));
            }
            return s.login(user);
        });
        r.get("/tuding/user/v1/getRegisterVerifyCode", q -> {
            String phone = phone(q);
            if (s.userByPhone(phone) != null) {
                throw new ApiError(ApiError.PHONE_EXIST, "手机号已注册");
            }
            s.newCode(phone, "register");
            return null;
        });
        r.get("/api/user/v1/checkVerifyCodeForRegister", q -> {
            String phone = phone(q);
            checkCode(phone, q);
            if (s.userByPhone(phone) != null) {
                throw new ApiError(ApiError.PHONE_EXIST, "手机号已注册");
            }
            return null;
        });
        r.post("/tuding/user/v1/registerByPhoneNum", q -> {
            String phone = phone(q);
            checkCode(phone, q);
            if (s.userByPhone(phone) != null) {
                throw new ApiError(ApiError.PHONE_EXIST, "手机号已注册");
            }
            s.useCode(phone);
            JsonObject user = s.createUser(phone, null, null);
            return s.login(user);
        });
        r.post("/tuding/user/v1/thirdPartyLogin", q -> {
            JsonObject user = s.userByOpenId(q.integer("openType", 0), q.need("openId"));
            if (user == null) {
                throw new ApiError(ApiError.OPEN_ID_NOT_EXIST, "请先绑定手机号");
            }
            return s.login(user);
        });
        r.get("/tuding/user/v1/getBindVerifyCode", q -> {
            String phone = phone(q);
            JsonObject user = s.userByPhone(phone);
            if (user != null && user.getAsJsonObject("openIds").has(openKey(q))) {
                throw new ApiError(ApiError.PHONE_ALREADY_BIND, "手机号已绑定其他账号");
            }
            s.newCode(phone, "bind");
            return null;
        });
        r.get("/tuding/user/v1/checkVerifyCodeForBind", q -> {
            String phone = phone(q);
            checkCode(phone, q);
            JsonObject user = s.userByPhone(phone);
            if (user == null) {
                return null;
            }
            if (user.getAsJsonObject("openIds").has(openKey(q))) {
                throw new ApiError(ApiError.PHONE_ALREADY_BIND, "手机号已绑定其他账号");
            }
            // The phone has an account: bind the social account to it and log in (303 + user).
            user.getAsJsonObject("openIds").addProperty(openKey(q), q.need("openId"));
            s.useCode(phone);
            throw new ApiError(ApiError.FORWARD_LOGIN, "已绑定到手机号账号", s.login(user));
        });
        r.post("/tuding/user/v1/thirdPartyBind", q -> {
            String phone = phone(q);
            checkCode(phone, q);
            String openId = q.need("openId");
            if (s.userByOpenId(q.integer("openType", 0), openId) != null) {
                throw new ApiError(ApiError.PHONE_ALREADY_BIND, "该账号已绑定手机号");
            }
            if (s.userByPhone(phone) != null) {
                throw new ApiError(ApiError.PHONE_EXIST, "手机号已注册");
            }
            s.useCode(phone);
            JsonObject user = s.createUser(phone, q.str("nickName"), q.str("avatarUrl"));
            user.getAsJsonObject("openIds").addProperty(openKey(q), openId);
            return s.login(user);
        });
        r.post("/tuding/user/v1/logOut", q -> {
            s.logout(q.session());
            return null;
        });
        r.get("/tuding/user/v1/getBaseInfo", q -> {
            long id = q.num("userId", 0);
            JsonObject user = id > 0 ? s.userById(id) : q.user();
            if (user == null) {
                throw ApiError.notFound("用户");
            }
            return s.wireUser(user);
        });
        r.post("/tuding/user/v1/updateNickName", q -> {
            String name = q.need("nickName");
            if (name.length() > 20) {
                throw new ApiError(ApiError.BAD_PARAM, "昵称不能超过20个字");
            }
            q.needUser().addProperty("nickName", name);
            return null;
        });
        r.post("/tuding/user/v1/updateAvatar", q -> {
            String url = q.need("avatarUrl");
            JsonObject user = q.needUser();
            user.addProperty("avatarUrl", url);
            user.addProperty("avatarUrlLarge", url);
            return null;
        });
        r.post("/tuding/user/v1/updateUserDesc", q -> {
            String desc = q.str("desc", "").trim();
            if (desc.length() > 60) {
                throw new ApiError(ApiError.BAD_PARAM, "简介不能超过60个字");
            }
            q.needUser().addProperty("desc", desc);
            return null;
        });
        r.post("/draratro/user/follow/v1", q -> {
            JsonObject me = q.needUser();
            long myId = Json.num(me, "userId");
            long target = q.num("bizId", 0);
            if (s.userById(target) == null) {
                throw ApiError.notFound("用户");
            }
            if (target == myId) {
                throw new ApiError(ApiError.BAD_PARAM, "不能关注自己");
            }
            boolean follow = q.integer("followStatus", 1) == 1;
            boolean changed = follow ? s.following(myId).add(target) : s.following(myId).remove(target);
            if (follow && changed) {
                s.notify(target, myId, "interact", 12, 3, myId, 0, "关注了你", null, 0);
            }
            return follow ? 1 : 0;
        });
        r.get("/qingxi/user/follow/v1/followList", q -> users(new ArrayList<>(s.following(q.num("userId", 0))), q));
        r.get("/qingxi/user/follow/v1/fansList", q -> users(s.fans(q.num("userId", 0)), q));
    }

    /** Newest follows first. */
    private JsonObject users(List<Long> ids, Req q) {
        List<JsonElement> list = new ArrayList<>();
        for (int i = ids.size() - 1; i >= 0; i--) {
            JsonObject u = s.userById(ids.get(i));
            if (u != null) {
                list.add(s.wireUser(u));
            }
        }
        return Json.page(list, q.page(), q.size());
    }
}
