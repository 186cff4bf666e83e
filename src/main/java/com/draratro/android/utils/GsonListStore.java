/*
 * Stores lists of objects as JSON strings through SpUtils, under keys the caller supplies. Each
 * add or remove reads the whole list, changes it in memory, and writes the whole list back.
 */
package com.draratro.android.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.weltezo.android.common.gson.ListParameterizedType;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;

import java.util.ArrayList;
import java.util.List;

public class GsonListStore {

  public static final Gson gson = new Gson();

  /**
   * The parameterized type tells Gson the element class; with a raw List, Gson would return
   * generic map objects instead of valueType.
   */
  public static <T> List<T> readList(String json, Class<? extends T> valueType) {
    ListParameterizedType listParameterizedType = new ListParameterizedType(valueType);
    return gson.fromJson(json, listParameterizedType);
  }

  public static <T> void addToList(String key, T newItem, Class<? extends T> valueType) {
    String json = SpUtils.getString(AppContext.getContext(), key);
    if (TextUtils.isEmpty(json)) {
      List<T> list = new ArrayList<>();
      list.add(newItem);
      SpUtils.putString(AppContext.getContext(), key, gson.toJson(list));
    } else {
      List<T> list = readList(json, valueType);
      // 已存在则移到末尾
      if (list.contains(newItem)) {
        list.remove(newItem);
        list.add(newItem);
      } else {
        list.add(newItem);
      }
      SpUtils.putString(AppContext.getContext(), key, gson.toJson(list));
    }
  }

  public static <T> void removeFromList(String key, T searchItem, Class<? extends T> valueType) {
    String json = SpUtils.getString(AppContext.getContext(), key);
    if (TextUtils.isEmpty(json)) {
      //nothing to remove
      return;
    }
    List<T> list = readList(json, valueType);
    // Drops only the first equal element, and writes the list back even when nothing matched.
    list.remove(searchItem);
    SpUtils.putString(AppContext.getContext(), key, gson.toJson(list));
  }

}
