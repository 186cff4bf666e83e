/*
 * Connects the app to the QQ SDK for login and sharing, as a SocialHandler used for both QQ and
 * QZone. init takes the Tencent instance from the shared TencentManager and creates the single
 * AuthListener, which handles login and share requests as well as forwarded activity results.
 * AuthListener picks login or share from requestType, which this class reads but never sets. A
 * login response is applied to the Tencent instance, and fetchUserInfo then fills in nickname and
 * avatar before reporting success. init must run before login or share, and the host must forward
 * its results to onActivityResult.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.weltezo.android.polo.SocialInfo;
import com.draratro.android.log.AppLogger;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONObject;

public class QqHandler extends SocialHandler {

    /**
     * Process-wide manager, so every handler shares one Tencent instance.
     */
    private TencentManager tencentManager;

    private Tencent tencentApi;
    /**
     * One listener serves every login, share and forwarded result, and it tells them apart only by
     * requestType.
     */
    private AuthListener authListener;

    @Override
    public void init(Context context, PlatformConfig.IPlatform configPlatform) {
        super.init(context, configPlatform);
        AppLogger.info("onCreate");

        tencentManager = TencentManager.getInstance(context);
        tencentApi = tencentManager.getTencentApi();

        authListener = new AuthListener();
    }

    @Override
    public <T> void login(Activity activity, SocialListener<T> listener) {
        super.login(activity, listener);
        AppLogger.info("authorize");

        // a(activity, "all", authListener) is called only when a() returns false. Otherwise
        // success is reported at once from d() and c(), under Platform.QQ, without calling
        // fetchUserInfo.
        if (!tencentApi.a()) {
            AppLogger.info("tencent session invalid");
            tencentApi.a(activity, "all", authListener);
        } else {
            AppLogger.info("tencent session valid");
            notifySuccess(Platform.QQ, new SocialInfo(SocialInfo.Type.QQ, tencentApi.d(), tencentApi.c()));
        }
    }

    @Override
    public <T> void share(Activity activity, IShareInfo shareInfo, SocialListener<T> listener) {
        super.share(activity, shareInfo, listener);

        //分享图片
        if (shareInfo.shareType() == IShareInfo.ShareType.TYPE_IMAGE) {
            shareImage(activity, shareInfo, authListener);
        } else if (shareInfo.shareType() == IShareInfo.ShareType.TYPE_LINK) {
            //分享链接
            shareWebLink(activity,shareInfo, authListener);
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.info("requestCode = %d,resultCode = %d,data = %s", requestCode, resultCode, data);
        // Both branches pass the same arguments; request codes not listed here are ignored.
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, authListener);
        } else if (requestCode == 10103 || requestCode == 10104) {
            Tencent.onActivityResultData(requestCode, resultCode, data, authListener);
        }
    }

    @Override
    public boolean isInstalled(Context context) {
        return PlatformUtils.isAppInstalled(context, "com.tencent.mobileqq");
    }

    /**
     * Every outcome (complete, error or cancel) ends in notifySuccess, so login succeeds even when
     * the profile lookup fails; nickname and avatar are then null.
     */
    private void fetchUserInfo(SocialInfo socialInfo) {
        UserInfo userInfo = new UserInfo(context, tencentApi.getQQToken());
        userInfo.a(new IUiListener() {
            @Override
            public void onComplete(Object response) {
                JSONObject json = (JSONObject) response;
                String name = null;
                String avatar = null;

                try {
                    name = json.optString("nickname");
                    avatar = json.optString("figureurl_qq");

                    // optString returns an empty string for a missing key, so the avatar falls
                    // back from figureurl_qq to figureurl_qq_2 and then to figureurl_qq_1.
                    if (TextUtils.isEmpty(avatar)) {
                        avatar = json.optString("figureurl_qq_2");
                    }

                    if (TextUtils.isEmpty(avatar)) {
                        avatar = json.optString("figureurl_qq_1");
                    }

                    AppLogger.info("name = " + name + ",avatar = " + avatar);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.error(Log.getStackTraceString(e));
                }

                socialInfo.nickname = name;
                socialInfo.avatar = avatar;

                notifySuccess(platform.getName(), socialInfo);
            }

            @Override
            public void onError(UiError uiError) {
                AppLogger.error(uiError.c + ",errorMessage = " + uiError.b + ",errorCode = " + uiError.a);
                notifySuccess(platform.getName(), socialInfo);
            }

            @Override
            public void onCancel() {
                notifySuccess(platform.getName(), socialInfo);
            }
        });
    }

    private void shareImage(Activity activity, IShareInfo shareInfo, IUiListener iUiListener) {
        Bundle params = new Bundle();
        // Only QZONE and QQ send anything. QZONE gets the image path as a one-element list; QQ
        // gets it as a single string.
        if (platform.getName() == Platform.QZONE) {
            Bundle qzoneParams = new Bundle();
            qzoneParams.putInt("req_type", 3);

            final ArrayList<String> list = new ArrayList<>();
            list.add(shareInfo.localImagePath());
            qzoneParams.putStringArrayList("imageUrl", list);

            tencentManager.getTencentApi().c(activity, qzoneParams, iUiListener);
        } else if (platform.getName() == Platform.QQ) {
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", shareInfo.localImagePath());
            tencentManager.getTencentApi().a(activity, params, iUiListener);
        }
    }

    /**
     * 分享链接
     */
    private void shareWebLink(Activity activity, IShareInfo shareInfo, IUiListener iUiListener) {
        Bundle bundle = new Bundle();
        bundle.putString("targetUrl", shareInfo.shareUrl());
        bundle.putString("title", shareInfo.shareTitle());
        bundle.putString("summary", shareInfo.shareDesc());
        bundle.putString("appName", "SHARE_TO_QQ_APP_NAME");

        // Both branches ignore the iUiListener parameter and pass authListener, which is the same
        // object share passes in.
        if (platform.getName() == Platform.QZONE) {
            bundle.putInt("req_type", 1);
            ArrayList<String> imgList = new ArrayList<>();
            // The image is added only if the path is non-empty; QZONE still receives the list even
            // when it is empty.
            if (!TextUtils.isEmpty(shareInfo.localImagePath())) {
                imgList.add(shareInfo.localImagePath());
            }
            bundle.putStringArrayList("imageUrl", imgList);
            tencentManager.getTencentApi().b(activity, bundle, authListener);
        } else if (platform.getName() == Platform.QQ) {
            bundle.putInt("req_type", 1);
            if (!TextUtils.isEmpty(shareInfo.localImagePath())) {
                bundle.putString("imageUrl", shareInfo.localImagePath());
            }
            tencentManager.getTencentApi().a(activity, bundle, authListener);

        }
    }

    private class AuthListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            // A null response is reported as an error, whatever requestType is.
            if (response == null) {
                notifyError(platform.getName(), "onComplete response=null");
                return;
            }
            AppLogger.info("onComplete = %s", response);
            // 1: login, 2: share
            switch (requestType) {
                case 1:
                    // For login, access_token and expires_in go to a(String, String) and openid to
                    // a(String). Success is reported later by fetchUserInfo, not here, and a
                    // thrown exception is reported as an error.
                    JSONObject jsonObject = (JSONObject) response;
                    try {
                        String accessToken = jsonObject.optString("access_token");
                        String expiresIn = jsonObject.optString("expires_in");
                        String openId = jsonObject.optString("openid");
                        tencentApi.a(accessToken, expiresIn);
                        tencentApi.a(openId);

                        SocialInfo socialInfo = new SocialInfo(SocialInfo.Type.QQ, openId, accessToken);

                        fetchUserInfo(socialInfo);

                        tencentApi.a(context);

                    } catch (Exception exception) {
                        notifyError(platform.getName(), exception.getMessage());
                    }
                    break;
                case 2:
                    // For share, success is reported with successMessage and nothing from the
                    // response itself.
                    notifySuccess(platform.getName(), successMessage);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(UiError uiError) {
            // Example: "errCode=-1 errMsg=msg errDetail=detail".
            String log = "errCode=" + uiError.a + " errMsg=" + uiError.b + " errDetail=" + uiError.c;
            AppLogger.error(log);
            // Errors and cancels are reported under the platform in use, QQ or QZone.
            notifyError(platform.getName(), log);
        }

        @Override
        public void onCancel() {
            AppLogger.info("onCancel");
            // A cancel is reported as a cancel, not as an error.
            notifyCancel(platform.getName());
        }
    }
}
