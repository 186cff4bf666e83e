/*
 * Resolves the distribution channel name. It checks, in this order, the in-memory cache, the value
 * stored in shared preferences by setMarket, and the channel embedded in the package as read by
 * PackerNg. Only real channel values are cached. When no channel is found, non-debug builds report
 * "release" and debug builds report "null"; an IOException while reading gives "unknown".
 */
package com.weltezo.android.util;

import android.text.TextUtils;

import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;

import java.io.IOException;

public class ChannelUtils {
  private static String channel;

  public static String getMarket() {
    String market;

    // 使用静态变量存储的渠道信息
    if (!TextUtils.isEmpty(channel)) {
      return channel;
    }

    // 使用本地存储的渠道信息
    String sharedChannel = readStoredChannel();
    if (!TextUtils.isEmpty(sharedChannel)) {
      channel = sharedChannel;
      AppLogger.debug("market = %s,", sharedChannel);
      return sharedChannel;
    }

    //获取已有的渠道号
    try {
      market = com.mcxiaoke.packer.helper.PackerNg.getChannelOrThrow(AppContext.getContext());
      if (!TextUtils.isEmpty(market)) {
        channel = market;
      }
    } catch (IOException e) {
      e.printStackTrace();
      market = "unknown";
    }

    if (TextUtils.isEmpty(market) && !AppContext.isDebug()) {
      market = "release";
    }

    if (TextUtils.isEmpty(market)) {
      market = "null";
    }

    AppLogger.debug("market = %s,", market);
    return market;

  }

  /**
   * Empty values are ignored. Otherwise the channel replaces the cached one and is stored under
   * the same key readStoredChannel reads, so later processes find it before checking the package.
   */
  public static void setMarket(String bridgeCh) {
    if (TextUtils.isEmpty(bridgeCh)) {
      return;
    }

    channel = bridgeCh;
    SpUtils.putString(AppContext.getContext(), "key_bridge_ch", channel);
  }

  private static String readStoredChannel() {
    return SpUtils.getString(AppContext.getContext(), "key_bridge_ch");
  }
}
