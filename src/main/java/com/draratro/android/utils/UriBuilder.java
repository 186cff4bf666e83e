/*
 * Parses a URI string, copies its query parameters into a map, and lets callers add or overwrite
 * parameters. toString rebuilds the address from scheme, host, path and that map.
 */
package com.draratro.android.utils;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Uri构建工具
 */
public class UriBuilder {

  private Uri uri;
  private Map<String, String> queryParams;

  public UriBuilder(String uriStr) {
    this.uri = Uri.parse(uriStr);
    Set<String> names = uri.getQueryParameterNames();
    if (names != null) {
      queryParams = new HashMap<>();
      for (String name : names) {
        if (TextUtils.isEmpty(name)) {
          continue;
        }
        // getQueryParameter returns the first decoded value, so for "?a=1&a=2" only "1" is kept.
        String value = uri.getQueryParameter(name);
        queryParams.put(name, value);
      }
    }
  }

  public UriBuilder addParam(String key, String value) {
    if (queryParams == null) {
      queryParams = new HashMap<>();
    }
    queryParams.put(key, value);
    return this;
  }

  @NonNull
  @Override
  public String toString() {
    String scheme = uri.getScheme();
    String host = uri.getHost();
    String path = uri.getPath();
    // Output holds only scheme, host, path and the map, and "?" is always added. Parameter order
    // follows the HashMap. Keys are written as they are, while values pass through Uri.encode.
    StringBuilder sb = new StringBuilder(scheme).append("://").append(host).append(path);
    sb.append("?");
    if (queryParams != null) {
      boolean hasParam = false;
      for (Map.Entry<String, String> entry : queryParams.entrySet()) {
        hasParam = true;
        sb.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue())).append("&");
      }
      if (hasParam) {
        sb.deleteCharAt(sb.length() - 1);
      }
    }
    return sb.toString();
  }
}
