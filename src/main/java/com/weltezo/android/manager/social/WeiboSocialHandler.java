/*
 * Runs Weibo login and sharing through the Weibo SDK handlers and converts their callbacks into
 * listener notifications. Login creates an SsoHandler. Its auth listener stores and persists the
 * token, then fetches the user profile over HTTP before reporting success. Share builds a text or
 * image message and hands it to a new WbShareHandler. Results of both flows come back through
 * onActivityResult, which passes them to whichever handlers are set.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.weltezo.android.polo.SocialInfo;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboSocialHandler extends SocialHandler {

    /**
     * Created on each login and kept afterwards, so it receives every later activity result too.
     */
    private SsoHandler ssoHandler;
    /**
     * Created on each share; only a non-null value lets share results be processed.
     */
    private WbShareHandler shareHandler;
    private WeiboApiHolder weiboApiHolder;

    /**
     * Token from the last successful auth, replaced on each login.
     */
    private Oauth2AccessToken accessToken;

    @Override
    public void init(Context context, PlatformConfig.IPlatform platform) {
        super.init(context, platform);
        weiboApiHolder = WeiboApiHolder.getInstance(context);
    }

    @Override
    public <T> void login(Activity activity, SocialListener<T> listener) {
        super.login(activity, listener);
        shareHandler = null;
        // Kept in a field because the auth result arrives later through onActivityResult.
        ssoHandler = new SsoHandler(activity);
        ssoHandler.authorize(new WeiboAuthListener());
    }

    @Override
    public <T> void share(Activity activity, IShareInfo shareInfo, SocialListener<T> listener) {
        super.share(activity, shareInfo, listener);
        shareHandler = new WbShareHandler(activity);
        // Registration runs on each new handler before shareMessage is called.
        shareHandler.registerApp();
        WeiboMultiMessage weiboMessage = null;
        // TYPE_LINK is sent as plain text and TYPE_IMAGE as a local image. Any other type leaves
        // the message null and is reported as an error below.
        switch (shareInfo.shareType()) {
            case IShareInfo.ShareType.TYPE_LINK:
                weiboMessage = new WeiboMultiMessage();
                weiboMessage.textObject = buildTextObject(shareInfo);
                break;
            case IShareInfo.ShareType.TYPE_IMAGE:
                weiboMessage = new WeiboMultiMessage();
                weiboMessage.imageObject = buildImageObject(shareInfo);
                break;
            default:
                break;
        }

        if (weiboMessage == null) {
            notifyError(platform.getName(),
                    String.format(Locale.CHINA, "%s not support %d share type", platform.getName().name(), shareInfo.shareType()));
            return;
        }
        shareHandler.shareMessage(weiboMessage, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.log("requestCode = %d,resultCode = %d,data = %s", requestCode, resultCode, data);
        // The share handler is cleared when a login starts. Once a login has run, every later result
        // is also offered to ssoHandler, and a result may reach both handlers.
        if (ssoHandler != null) {
            AppLogger.log("mSsoHandler.authorizeCallBack");
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        if (shareHandler != null) {
            AppLogger.log("mWbShareHandler.doResultIntent");
            // A result without data or extras counts as a cancel without asking the SDK, and the
            // return skips doResultIntent.
            if (data == null || data.getExtras() == null) {
                AppLogger.log("onWbShareCancel");
                notifyCancel(Platform.WEIBO);
                return;
            }
            shareHandler.doResultIntent(data, new WeiboShareCallback());
        }
    }

    @Override
    public boolean isInstalled(Context context) {
        return PlatformUtils.isAppInstalled(context, "com.sina.weibo");
    }

    /**
     * Receives the SsoHandler's auth outcome. Success goes on to fetchUserInfo, which sends the
     * final notification; cancel and failure notify directly.
     */
    private class WeiboAuthListener implements WbAuthListener {
        @Override
        public void onSuccess(Oauth2AccessToken oauth2AccessToken) {
            accessToken = oauth2AccessToken;
            // Only a valid session is persisted and used to fetch the profile.
            if (accessToken.isSessionValid()) {
                AccessTokenKeeper.writeAccessToken(AppContext.get(), accessToken);
                AppLogger.log("onSuccess uid = %s", oauth2AccessToken.getUid());
                // The uid goes into SocialInfo's openId slot, which fetchUserInfo reads back as
                // the uid query parameter.
                final SocialInfo weiboInfo = new SocialInfo(SocialInfo.Type.WEIBO, oauth2AccessToken.getUid(), oauth2AccessToken.getToken());
                fetchUserInfo(weiboInfo);
            }
        }

        @Override
        public void cancel() {
            AppLogger.log("cancel");
            notifyCancel(Platform.WEIBO);
        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {
            AppLogger.error("onFailure errorCode = %s,errorMessage = %s", errorMessage.getErrorCode(), errorMessage.getErrorMessage());
            final String error = String.format(Locale.CHINA, "onFailure errorCode = %s,errorMessage = %s", errorMessage.getErrorCode(), errorMessage.getErrorMessage());
            notifyError(Platform.WEIBO, error);
        }
    }

    /**
     * Receives the outcome from doResultIntent and maps it to success with successMessage, cancel,
     * or an error for WEIBO.
     */
    private class WeiboShareCallback implements WbShareCallback {
        @Override
        public void onWbShareSuccess() {
            AppLogger.log("onWbShareSuccess");
            notifySuccess(Platform.WEIBO, successMessage);
        }

        @Override
        public void onWbShareCancel() {
            AppLogger.log("onWbShareCancel");
            notifyCancel(Platform.WEIBO);
        }

        @Override
        public void onWbShareFail() {
            AppLogger.log("onWbShareFail");
            notifyError(Platform.WEIBO, "wb share fail");
        }
    }

    /**
     * Reports success in every completed path. A network failure reports only uid and token. A
     * non-2xx status or bad JSON leaves nickname and avatar null.
     */
    private void fetchUserInfo(final SocialInfo socialInfo) {
        final String url = String.format(Locale.CHINA, "https://api.weibo.com/2/users/show.json?access_token=%s&uid=%s", socialInfo.accessToken, socialInfo.openId);
        AppLogger.log("uid = " + socialInfo.openId);
        new OkHttpClient.Builder().build().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.log(Log.getStackTraceString(e));
                notifySuccess(platform.getName(), socialInfo);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AppLogger.log("response code = %d", response.code());
                String nickname = null;
                String avatar = null;
                if (response.isSuccessful()) {
                    try {
                        final JSONObject jsonObject = new JSONObject(response.body().string());
                        nickname = jsonObject.optString("screen_name");
                        avatar = jsonObject.optString("avatar_hd");
                        // Falls back from avatar_hd to avatar_large to profile_image_url and keeps
                        // the first non-empty one; optString yields "" for absent keys.
                        if (TextUtils.isEmpty(avatar)) {
                            avatar = jsonObject.optString("avatar_large");
                        }
                        if (TextUtils.isEmpty(avatar)) {
                            avatar = jsonObject.optString("profile_image_url");
                        }
                        AppLogger.log("nickname = " + nickname + ",avatar = " + avatar);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                response.close();
                // Assigned on every response, so a non-2xx status or bad JSON overwrites both
                // fields with null.
                socialInfo.nickname = nickname;
                socialInfo.avatar = avatar;
                notifySuccess(platform.getName(), socialInfo);
            }
        });
    }

    /**
     * Only shareText is sent, so a link appears only if it is part of that text.
     */
    private TextObject buildTextObject(IShareInfo shareInfo) {
        TextObject textObject = new TextObject();
        textObject.text = shareInfo.shareText();
        return textObject;
    }

    private ImageObject buildImageObject(IShareInfo shareInfo) {
        ImageObject imageObject = new ImageObject();
        // The image is referenced by local file path; the path is used as given, without checks.
        imageObject.imagePath = shareInfo.localImagePath();
        return imageObject;
    }
}
