// Stand-in for the carrier one-click login SDK: outcome of the environment check.
package com.mobile.auth.gatewayauth.model;

public class InitResult {

    private final boolean mCan4GAuth;

    public InitResult(boolean can4GAuth) {
        mCan4GAuth = can4GAuth;
    }

    public boolean isCan4GAuth() {
        return mCan4GAuth;
    }

    @Override
    public String toString() {
        return "InitResult{can4GAuth=" + mCan4GAuth + "}";
    }
}
