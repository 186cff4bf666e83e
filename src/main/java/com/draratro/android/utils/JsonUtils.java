package com.draratro.android.utils;

import com.google.gson.Gson;

/**
 * One shared Gson for plain JSON reading and writing.
 */
public class JsonUtils {
    public static final Gson gson = new Gson();

    private JsonUtils() {
    }

    /**
     * A null json gives null.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

}
