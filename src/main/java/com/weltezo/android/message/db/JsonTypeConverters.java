/*
 * Room type converters that store Gson JsonElement and JsonObject fields as their JSON text;
 * reading maps both null and an empty string back to null.
 */
package com.weltezo.android.message.db;

import android.text.TextUtils;

import androidx.room.TypeConverter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * JSON 字段与数据库文本列之间的转换，null 存为 null
 */
public class JsonTypeConverters {

    @TypeConverter
    public static String toJsonString(JsonElement element) {
        return element == null ? null : element.toString();
    }

    @TypeConverter
    public static String objectToJsonString(JsonObject object) {
        return object == null ? null : object.toString();
    }

    @TypeConverter
    public static JsonElement parseElement(String json) {
        return TextUtils.isEmpty(json) ? null : JsonParser.parseString(json);
    }

    @TypeConverter
    public static JsonObject parseObject(String json) {
        // Text that parses to something other than a JSON object makes getAsJsonObject throw
        // instead of returning null.
        return TextUtils.isEmpty(json) ? null : JsonParser.parseString(json).getAsJsonObject();
    }
}
