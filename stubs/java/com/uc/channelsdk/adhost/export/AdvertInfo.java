// Stand-in for the UC channel SDK (ad-host part): an ad that opens or installs another app.
package com.uc.channelsdk.adhost.export;

public class AdvertInfo {
    public String adBid;
    public String adCh;
    public String adPosId;
    /** uclink that opens the target app at the advertised page. */
    public String ucLink;
    /** The target app's own link, tried when the uclink does not resolve. */
    public String oldLink;
    public String marketLink;
    public String targetAppId;
    public String cid;
    public boolean isAtLeastStartLaunchPage;
    private final String mTargetPkgName;

    public AdvertInfo(String targetPkgName) {
        mTargetPkgName = targetPkgName;
    }

    public String getTargetPkgName() {
        return mTargetPkgName;
    }
}
