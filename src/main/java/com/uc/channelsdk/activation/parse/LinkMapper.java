/*
 * Builds the statistics parameter map for a link: origin URI, source fields, action name, the
 * action's url parameter and its host, ext_ keys parsed from an ext: url, and finally the shared
 * common parameters. A null link yields an empty map.
 */
package com.uc.channelsdk.activation.parse;

import android.net.Uri;

import com.uc.channelsdk.activation.export.UCLink;
import com.uc.channelsdk.base.util.StringUtil;
import com.uc.channelsdk.base.exception.ExceptionHandler;

import java.util.HashMap;

/*
生成一些列预定义的统计参数
 */
public final class LinkMapper {
    public static HashMap<String, String> buildParams(UCLink link) {
        HashMap<String, String> building = new HashMap<>();
        if (link != null) {
            Uri uri = link.getOriginUri();
            if (uri != null) {
                // Each optional part has its own try block, so one failure drops only that entry.
                try {
                    building.put("uclink_org_uri", uri.toString());
                } catch (Exception e) {
                    ExceptionHandler.processSilentException(e);
                }
            }
            building.put("src_pkg", link.getSrcPackageName());
            building.put("src_ch", link.getSrcChannel());
            building.put("src_bid", link.getSrcBid());
            building.put("src_scene", link.getSrcScene());

            // Without an action, act is an empty string and no url entries are added.
            String action = link.getAction() == null ? "" : link.getAction().getActionName();
            building.put("act", action);

            String openUrl = link.getAction() == null ? "" : link.getAction().getParameterValue("url");
            if (!StringUtil.isEmpty(openUrl)) {
                building.put("open_url", openUrl);
                try {
                    // getHost may return null, which the HashMap stores as a null value.
                    String host = Uri.parse(openUrl).getHost();
                    building.put("url_host", host);
                } catch (Exception e) {
                    ExceptionHandler.processSilentException(e);
                }
            }

            // 解析 ext: 链接最后一个冒号后的参数，出错时忽略
            if (!StringUtil.isEmpty(openUrl) && openUrl.startsWith("ext:")) {
                try {
                    int findLastColon = openUrl.lastIndexOf(":");
                    if (findLastColon > 0) {
                        String extArgs = openUrl.substring(findLastColon + 1);
                        if (!StringUtil.isEmpty(extArgs)) {
                            String[] splitAnd = extArgs.split("&");
                            if (splitAnd != null && splitAnd.length > 0) {
                                for (String item : splitAnd) {
                                    String[] splitEqual = item.split("=");
                                    // Each item must split into exactly one key and one value, so
                                    // c=1=2 and a= are skipped, as are items with an empty key or
                                    // value.
                                    if (splitEqual != null && splitEqual.length == 2) {
                                        String key = splitEqual[0];
                                        String value = splitEqual[1];
                                        if (!StringUtil.isEmpty(key) && !StringUtil.isEmpty(value)) {
                                            // formatted key
                                            String fKey = "ext_" + key;
                                            building.put(fKey, value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandler.processSilentException(e);
                }
            }

            HashMap<String, String> commonParams = ActivationState.Holder.getInstance().getCommonParams();
            if (commonParams != null) {
                // Common parameters are added last, so they overwrite any built entry with the
                // same key.
                building.putAll(commonParams);
            }
        }
        return building;
    }


}
