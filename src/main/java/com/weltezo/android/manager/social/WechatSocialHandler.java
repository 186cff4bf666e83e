/*
 * Runs WeChat login and sharing to friends or moments through the shared API holder, and turns the
 * app's asynchronous replies into listener notifications. Login sends an auth request. onAuthResp
 * then exchanges the returned code for an access token and openId over HTTP, fetches the profile
 * and reports success with the filled SocialInfo. Share builds a media message from the share
 * info, picks the scene from the configured platform and sends it. onWechatResp then reports that
 * outcome. init has to run first so the holder exists before login or share use it.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.weltezo.android.polo.SocialInfo;
import com.draratro.android.log.AppLogger;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录和分享 — 微信好友、微信朋友圈
 * <p>
 * 微信登录成功 /sns/oauth2/access_token 获取到 access_token & openId ，然后用 access_token，openId 去请求 /sns/userinfo 拿用户信息
 * <p>
 * 注意 成功登录，登录取消、登录错误分别在 onAuthResp 中处理 SendAuth.Resp 对象
 */
public class WechatSocialHandler extends SocialHandler {

    /**
     * Null until init runs; login and share call through it without a null check.
     */
    private WechatApiHolder wechatApiHolder;

    @Override
    public void init(Context context, PlatformConfig.IPlatform platform) {
        super.init(context, platform);
        wechatApiHolder = WechatApiHolder.getInstance(context);
    }

    @Override
    public <T> void login(Activity activity, SocialListener<T> listener) {
        // A false sendReq return is reported as an error. Otherwise the login outcome arrives
        // later through onAuthResp.
        super.login(activity, listener);
        final SendAuth.Req req = new SendAuth.Req();
        // The user-info scope is requested because fetchUserInfo later reads the profile with the
        // resulting token.
        req.scope = "snsapi_userinfo";
        req.state = "none";
        final boolean resp = wechatApiHolder.getApi().sendReq(req);
        AppLogger.log("result = " + resp);
        if (!resp) {
            notifyError(platform.getName(), "wechat auth request failed");
        }
    }

    @Override
    public <T> void share(Activity activity, IShareInfo shareInfo, SocialListener<T> listener) {
        super.share(activity, shareInfo, listener);
        // A null message means the share type is unsupported, so nothing is sent.
        final WXMediaMessage message = buildMediaMessage(shareInfo);
        if (message == null) {
            notifyError(platform.getName(),
                    String.format(Locale.CHINA, "%s not support %d share type", platform.getName().name(), shareInfo.shareType()));
            return;
        }

        // Title and description are set only when non-empty, so blank input leaves the message
        // without them.
        if (!TextUtils.isEmpty(shareInfo.shareTitle())) {
            message.title = shareInfo.shareTitle();
        }

        if (!TextUtils.isEmpty(shareInfo.shareDesc())) {
            message.description = shareInfo.shareDesc();
        }

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A link share yields, e.g., "WECHATwebpage" plus milliseconds, which the holder's
        // parsePlatform can map back to WECHAT.
        final String transaction = wechatApiHolder.buildTransaction(platform.getName(), buildMessageType(shareInfo));
        req.transaction = transaction;
        req.message = message;

        // Only the two WeChat platforms choose a scene; any other platform name leaves the
        // request's default scene.
        if (platform.getName() == Platform.WECHAT) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if (platform.getName() == Platform.WECHAT_MOMENT) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        // False means the request was not handed to WeChat; on true the result arrives later
        // through onWechatResp.
        if (!wechatApiHolder.getApi().sendReq(req)) {
            notifyError(platform.getName(), "wechat share request failed");
        }
    }

    @Override
    public boolean isInstalled(Context context) {
        // Installation is decided by the WeChat package name.
        return PlatformUtils.isAppInstalled(context, "com.tencent.mm");
    }

    /**
     * Share outcome: ERR_OK reports success with successMessage, user cancel reports a cancel, and
     * any other code becomes an error text carrying the code and errStr.
     */
    public void onWechatResp(BaseResp baseResp) {
        String errorStr;
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                notifySuccess(platform.getName(), successMessage);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                notifyCancel(platform.getName());
                break;
            default:
                errorStr = String.format(Locale.CHINA, "wechat share error,code = %d,errorMsg = %s", baseResp.errCode, baseResp.errStr);
                notifyError(platform.getName(), errorStr);
                break;
        }
    }

    /*
     * 微信登录回调
     */
    public void onAuthResp(SendAuth.Resp resp) {
        AppLogger.log("onAuthCallback SendAuth.Resp = %s", resp);
        String errorStr;
        switch (resp.errCode) {
            // Only an approved auth carries a code; the result is reported later from the HTTP
            // callbacks, not here.
            case BaseResp.ErrCode.ERR_OK:
                //用户同意
                requestAccessToken(resp.code);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                //用户取消
                notifyCancel(platform.getName());
                break;
            default:
                errorStr = TextUtils.concat("weixin auth error (",
                        String.valueOf(resp.errCode), "):", resp.errStr).toString();
                notifyError(platform.getName(), errorStr);
                break;
        }
    }

    /**
     * Exchanges the one-time code for access_token and openid on an OkHttp background thread, so
     * the notifications that follow are not on the main thread. Success continues into
     * fetchUserInfo. A network failure, a non-2xx status or a missing field ends with notifyError.
     * A new client is built for every call.
     */
    private void requestAccessToken(final String code) {
        final String appId = "YOUR_WECHAT_APP_ID";
        final String appSecret = "YOUR_WECHAT_APP_SECRET";
        final String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" +
                appId + "&secret=" +
                appSecret + "&code=" + code + "&grant_type=authorization_code";

        new OkHttpClient.Builder().build().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.log(Log.getStackTraceString(e));
                notifyError(platform.getName(), Log.getStackTraceString(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                SocialInfo weixinInfo = null;
                // The body is read only on a 2xx status; otherwise weixinInfo stays null and the
                // else branch reports the error.
                if (response.isSuccessful()) {
                    final String res = response.body().string();
                    weixinInfo = parseAccessToken(res);
                }
                // Closed before the follow-up request so this response's connection is released.
                response.close();

                // Both values must be non-empty. An error JSON without these keys still parses,
                // because optString returns "", and it is rejected here.
                if (weixinInfo != null && !TextUtils.isEmpty(weixinInfo.accessToken)
                        && !TextUtils.isEmpty(weixinInfo.openId)) {
                    fetchUserInfo(weixinInfo);
                } else {
                    AppLogger.log("response not Successful");
                    notifyError(platform.getName(), "response unsuccessful");
                }
            }
        });
    }

    /**
     * Adds nickname and avatar to the token info and reports success. A network failure still
     * reports success with only token and openId, and a non-2xx status leaves the profile fields
     * unset.
     */
    private void fetchUserInfo(@NonNull final SocialInfo socialInfo) {
        final String url = String.format(Locale.CHINA, "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", socialInfo.accessToken, socialInfo.openId);
        AppLogger.log("openid = " + socialInfo.openId);

        new OkHttpClient.Builder().build().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.log(Log.getStackTraceString(e));
                notifySuccess(platform.getName(), socialInfo);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AppLogger.log("response code = %d", response.code());
                if (response.isSuccessful()) {
                    String nickname = null;
                    String headimgurl = null;
                    String unionid = null;
                    try {
                        final JSONObject jsonObject = new JSONObject(response.body().string());
                        nickname = jsonObject.optString("nickname");
                        headimgurl = jsonObject.optString("headimgurl");
                        unionid = jsonObject.optString("unionid");

                        if (!TextUtils.isEmpty(headimgurl)) {
                            // Example: ".../abc/132" ends in "132", all digits, so it becomes
                            // ".../abc/0". A URL ending in "/" has an empty tail, which
                            // isDigitsOnly accepts, so "0" is appended. A tail containing
                            // non-digits is kept as is.
                            final String avatarSize = headimgurl.substring(headimgurl.lastIndexOf("/") + 1);
                            if (TextUtils.isDigitsOnly(avatarSize)) {
                                //尾部的尺寸数字替换为 0
                                headimgurl = headimgurl.substring(0, headimgurl.lastIndexOf("/") + 1) + "0";
                                AppLogger.log("avatarSize = " + avatarSize + ",headimgurl = " + headimgurl);
                            }
                        }
                        AppLogger.log("nickname = " + nickname + ",headimgurl = " + headimgurl + ",unionid = " + unionid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // If JSON parsing failed, both are still null here, leaving the profile empty.
                    socialInfo.nickname = nickname;
                    socialInfo.avatar = headimgurl;
                }
                response.close();
                notifySuccess(platform.getName(), socialInfo);
            }
        });
    }

    /**
     * Returns null only when the body is not valid JSON. Missing keys become empty strings, which
     * the caller's emptiness check catches.
     */
    private SocialInfo parseAccessToken(final String res) {
        SocialInfo weixinInfo = null;
        try {
            final JSONObject jsonObject = new JSONObject(res);
            final String access_token = jsonObject.optString("access_token");
            final String openid = jsonObject.optString("openid");
            weixinInfo = new SocialInfo(SocialInfo.Type.WECHAT, openid, access_token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return weixinInfo;
    }

    //分享消息类型
    private String buildMessageType(IShareInfo shareInfo) {
        // Only TYPE_LINK adds "webpage" to the transaction. Other types get a null type, so the
        // transaction is name plus time.
        return shareInfo.shareType() != IShareInfo.ShareType.TYPE_LINK ? null : "webpage";
    }

    private WXMiniProgramObject buildMiniProgram(IShareInfo shareInfo) {
        final WXMiniProgramObject miniObj = new WXMiniProgramObject();
        // 兼容低版本的网页链接
        miniObj.webpageUrl = shareInfo.shareUrl();
        // 正式版:0，测试版:1，体验版:2
        miniObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版
        // 小程序原始id
        miniObj.userName = "YOUR_MINI_PROGRAM_ID";
        // Null when the share info carries no mini program entry.
        miniObj.path = shareInfo.miniProgram() == null ? null : shareInfo.miniProgram().path;
        return miniObj;
    }

    //构造分享message
    private WXMediaMessage buildMediaMessage(IShareInfo shareInfo) {
        // Only TYPE_IMAGE and TYPE_LINK are built. Any other type returns null, and share reports
        // it as unsupported.
        WXMediaMessage wxMediaMessage = null;
        WXMiniProgramObject miniProgram = null;
        final IShareInfo.MiniProgram miniProgramInfo = shareInfo.miniProgram();
        // Image shares use the SDK's thumb length limit as the thumbnail budget. Link shares use
        // 32 KB, raised to 128 KB for a mini program.
        switch (shareInfo.shareType()) {
            case IShareInfo.ShareType.TYPE_IMAGE:
                WXImageObject wxImageObject = new WXImageObject();
                wxImageObject.setImagePath(shareInfo.localImagePath());
                wxMediaMessage = new WXMediaMessage();
                wxMediaMessage.mediaObject = wxImageObject;

                final byte[] bmpThumbData = buildThumbnail(shareInfo, WXMediaMessage.THUMB_LENGTH_LIMIT);
                if (bmpThumbData != null) {
                    wxMediaMessage.thumbData = bmpThumbData;
                }
                break;
            case IShareInfo.ShareType.TYPE_LINK:
                // 32 * 1024 = 32768 bytes, the default budget passed to buildThumbnail.
                long referenceAvatarSize = 32 * 1024;
                // Moments always get a plain web page, even when mini program info is present.
                if (platform.getName() == Platform.WECHAT_MOMENT) {
                    //分享给微信朋友圈时，只转化网页链接
                    WXWebpageObject wxWebpageObject = new WXWebpageObject();
                    wxWebpageObject.webpageUrl = shareInfo.shareUrl();
                    wxMediaMessage = new WXMediaMessage(wxWebpageObject);
                } else {
                    if (miniProgramInfo != null) {
                        referenceAvatarSize = 128 * 1024;//小程序缩略图的参考尺寸为 128K，其余为 32K
                        miniProgram = buildMiniProgram(shareInfo);
                        wxMediaMessage = new WXMediaMessage(miniProgram);
                    } else {
                        final WXWebpageObject wxWebpageObject = new WXWebpageObject();
                        wxWebpageObject.webpageUrl = shareInfo.shareUrl();
                        wxMediaMessage = new WXMediaMessage(wxWebpageObject);
                    }
                }
                // A null thumbnail leaves thumbData unset, and the message is sent without one.
                final byte[] data = buildThumbnail(shareInfo, referenceAvatarSize);
                if (data != null) {
                    wxMediaMessage.thumbData = data;
                }
                break;
        }


        return wxMediaMessage;
    }

    /**
     * Returns null when there is no local image path; otherwise it passes the path, 500 and the
     * byte budget to PlatformUtils.compressImageFile.
     */
    private byte[] buildThumbnail(IShareInfo shareInfo, final long referenceAvatarSize) {
        if (TextUtils.isEmpty(shareInfo.localImagePath())) {
            return null;
        } else {
            return PlatformUtils.compressImageFile(shareInfo.localImagePath(), 500, referenceAvatarSize);
        }
    }

}
