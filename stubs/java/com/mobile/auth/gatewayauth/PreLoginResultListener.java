// Stand-in for the carrier one-click login SDK: result of a pre-login (number prefetch).
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String ret);
}
