// Stand-in for the UT analytics SDK: request signer keyed by app key (nothing is signed, hits stay
// on the device).
package com.ut.mini.core.sign;

public class UTSecurityThridRequestAuthentication implements IUTRequestAuthentication {

    private final String mAppKey;
    private final String mAuthCode;

    public UTSecurityThridRequestAuthentication(String appKey, String authCode) {
        mAppKey = appKey;
        mAuthCode = authCode;
    }

    @Override
    public String toString() {
        return "UTSecurityThridRequestAuthentication{appKey=" + mAppKey + ", authCode=" + mAuthCode + "}";
    }
}
