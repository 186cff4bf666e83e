// Stand-in for the UC channel SDK: JSON reading and writing of the protocol, with Gson.
package com.uc.channelsdk.base.util.json;

import com.google.gson.Gson;

public final class JsonCodec {

    private static final Gson sGson = new Gson();

    private JsonCodec() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return sGson.fromJson(json, type);
    }

    public static String toJson(Object value) {
        return sGson.toJson(value);
    }
}
