// Stand-in for the UC channel SDK (ad-host part): statistics of ads.
package com.uc.channelsdk.adhost.jump;

import com.uc.channelsdk.adhost.export.AdvertInfo;

import java.util.HashMap;

final class AdStatHelper {

    private AdStatHelper() {
    }

    static HashMap<String, String> buildStatParams(AdvertInfo advertInfo) {
        HashMap<String, String> params = new HashMap<>();
        if (advertInfo != null) {
            params.put("ad_bid", advertInfo.adBid);
            params.put("ad_ch", advertInfo.adCh);
            params.put("ad_pos", advertInfo.adPosId);
            params.put("tgt_pkg", advertInfo.getTargetPkgName());
            params.put("cid", advertInfo.cid);
        }
        return params;
    }

    /** way: 0 = opened after its installation finished. */
    static void onTargetAppLaunched(AdvertInfo advertInfo, int way) {
        HashMap<String, String> params = buildStatParams(advertInfo);
        params.put("lc_way", String.valueOf(way));
        AdHostState.AdHostConfigHolder.getInstance().statSender.send("c_lc_tg", params);
    }
}
