// Stand-in for the Tencent QQ open SDK: the QQ session (app id, open id, access token, expiry).
package com.tencent.connect.auth;

public class QQToken {

    private final String mAppId;
    private String mOpenId;
    private String mAccessToken;
    private long mExpireTime;

    public QQToken(String appId) {
        mAppId = appId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    /**
     * expiresIn is in seconds, as QQ sends it.
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        mAccessToken = accessToken;
        long seconds = 0;
        try {
            seconds = Long.parseLong(expiresIn);
        } catch (NumberFormatException ignored) {
        }
        mExpireTime = System.currentTimeMillis() + seconds * 1000;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && mAccessToken.length() > 0 && System.currentTimeMillis() < mExpireTime;
    }
}
