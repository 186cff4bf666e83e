// Stand-in for the Weibo SDK 4.x: an access token (uid, token, expiry time).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {

    String mUid;
    String mToken;
    long mExpiresTime;

    /**
     * Reads uid, access_token and expires_in (seconds) as Weibo returns them.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        if (bundle != null) {
            token.mUid = bundle.getString("uid");
            token.mToken = bundle.getString("access_token");
            String expiresIn = bundle.getString("expires_in");
            try {
                token.mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
            } catch (NumberFormatException ignored) {
            }
        }
        return token;
    }

    public boolean isSessionValid() {
        return mToken != null && mToken.length() > 0 && System.currentTimeMillis() < mExpiresTime;
    }

    public String getUid() {
        return mUid;
    }

    public String getToken() {
        return mToken;
    }
}
