/*
 * Models the JSON carried in a push intent's "body" extra: top-level title, text, sound and badge,
 * plus an Exts block with id, type, link and display fields. fromPushIntent reads that extra and
 * parses it with the shared Gson instance through from, returning null when parsing throws, so
 * callers must null-check the result. isNormal and isChat compare exts.type with the Type
 * constants and return false for a null message or null exts.
 */
package com.weltezo.android.message.pojo;

import android.content.Intent;

import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.GsonListStore;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AgooPushMessage {
    public String title;
    public String text;
    public String sound;
    public String badge;
    public Exts exts;

    @Override
    public String toString() {
        return "AgooPushMessage{" +
                "title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", sound='" + sound + '\'' +
                ", badge='" + badge + '\'' +
                ", exts=" + exts +
                '}';
    }

    public static boolean isNormal(AgooPushMessage msg) {
        return (msg != null && msg.exts != null && msg.exts.type == Type.NORMAL);
    }

    public static boolean isChat(AgooPushMessage msg) {
        return (msg != null && msg.exts != null && msg.exts.type == Type.CHAT_MESSAGE);
    }

    /**
     * Gson builds this through its implicit no-arg constructor, so a payload without showNotif
     * keeps 1, and one without type keeps 0, which matches neither Type constant.
     */
    public static class Exts {
        public String id;
        public int type;
        public String body;
        public String link;
        public String imgUrl;
        public String templateId;
        // 默认显示通知栏
        public int showNotif = 1;

        @Override
        public String toString() {
            return "Exts{" +
                    "id='" + id + '\'' +
                    ", type='" + type + '\'' +
                    ", body=" + body +
                    ", link=" + link +
                    '}';
        }
    }

    public static AgooPushMessage from(String json) {
        return GsonListStore.gson.fromJson(json, AgooPushMessage.class);
    }

    /**
     * Catches Throwable, so a malformed body is logged with its raw text and yields null instead
     * of reaching the caller as an exception.
     */
    public static AgooPushMessage fromPushIntent(Intent intent) {
        String json = intent.getStringExtra("body");
        AgooPushMessage msg = null;
        try {
            AppLogger.debug(">>>>>> push message: %s", json);
            msg = from(json);
        } catch (Throwable throwable) {
            AppLogger.error("failed to parse AgooPushMessage: %s", json);
            throwable.printStackTrace();
        }
        return msg;
    }

    /**
     * Kept in source only, so nothing checks an int against these values at runtime.
     * DefaultAgooService passes RECEIVED to PushMessageHandler.dispatch;
     * ThirdPartyPushWakeupActivity passes CLICKED.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {
        int RECEIVED = 1;
        int CLICKED = 2;
    }

    /**
     * Values for Exts.type; with source retention they are plain ints at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int CHAT_MESSAGE = 1;
        int NORMAL = 2;
    }
}
