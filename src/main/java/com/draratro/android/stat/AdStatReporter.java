/*
 * Counts list content in two ways. Exposure methods send nothing themselves: each builds a string
 * param map (the caller's params plus id or post id, and position) and hands it to
 * UtExposureHelper.setExposureTag on the item view. Click methods go through contentEvent, which
 * builds a StatUtil.click event with post_id and type, and then send it at once. Several public
 * methods are plain aliases of report, track or contentEvent.
 */
package com.draratro.android.stat;

import android.view.View;

import com.draratro.android.stat.utextend.UtExposureHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 列表内容的曝光与点击统计。曝光：给 item view 挂上曝光数据，所在容器曝光时上报；点击：直接上报。
 */
public class AdStatReporter {

    private AdStatReporter() {
    }

    // ---------------- item exposure (IStatItem) ----------------

    public static void report(IStatItem item, View view, String page, int position, String event,
                              Map<String, ?> params) {
        // A null item returns before anything is built, so this call puts no exposure tag on the
        // view.
        if (item == null) {
            return;
        }
        // The caller's params go in first, so id and position, put after them, overwrite keys of
        // the same name: params {position: 9} with position 3 send position "3".
        Map<String, String> args = toStringMap(params);
        args.put("id", String.valueOf(item.id()));
        args.put("position", String.valueOf(position));
        UtExposureHelper.setExposureTag(view, page, event, args);
    }

    /**
     * reportExposure, reportItemShow and reportShow take the same arguments as report and only
     * forward to it.
     */
    public static void reportExposure(IStatItem item, View view, String page, int position, String event,
                                      Map<String, ?> params) {
        report(item, view, page, position, event, params);
    }

    public static void reportItemShow(IStatItem item, View view, String page, int position, String event,
                                      Map<String, ?> params) {
        report(item, view, page, position, event, params);
    }

    public static void reportShow(IStatItem item, View view, String page, int position, String event,
                                  Map<String, ?> params) {
        report(item, view, page, position, event, params);
    }

    // ---------------- content exposure (IStatContent) ----------------

    public static void track(IStatContent content, View view, String page, int position, Map<String, ?> args) {
        if (content == null) {
            return;
        }
        // post_id, type and position are put after the caller's args, so they win on a clash; the
        // event name is always "post_show".
        Map<String, String> params = toStringMap(args);
        putContent(params, content);
        params.put("position", String.valueOf(position));
        UtExposureHelper.setExposureTag(view, page, "post_show", params);
    }

    /**
     * The same as track with no extra args; an IStatContent overload, apart from report(IStatItem,
     * ...), which takes six arguments.
     */
    public static void report(IStatContent content, View view, String page, int position) {
        track(content, view, page, position, null);
    }

    /**
     * Takes no caller params: the content's postId goes in as tag_id and its title as tag.
     * String.valueOf turns a null title into "null", not "".
     */
    public static void trackHashTag(IStatContent tag, View view, String page, int position) {
        if (tag == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("tag_id", String.valueOf(tag.postId()));
        params.put("tag", String.valueOf(tag.title()));
        params.put("position", String.valueOf(position));
        UtExposureHelper.setExposureTag(view, page, "tag_show", params);
    }

    /**
     * Only the title, as keyword, and the position go out; the post id and type are not sent.
     */
    public static void trackHotWord(IStatContent hotWord, View view, String page, int position) {
        if (hotWord == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("keyword", String.valueOf(hotWord.title()));
        params.put("position", String.valueOf(position));
        UtExposureHelper.setExposureTag(view, page, "hotword_show", params);
    }

    // ---------------- content clicks ----------------

    /**
     * Click event of a content, with its post id and type put in.
     */
    public static StatUtil.StatEventBuilder contentEvent(IStatContent content, String page, String event) {
        // A null content still gives a click event, only without post_id and type; the builder
        // turns the long and the int into strings.
        StatUtil.StatEventBuilder builder = StatUtil.click(page, event);
        if (content != null) {
            builder.put("post_id", content.postId()).put("type", content.contentType());
        }
        return builder;
    }

    /**
     * Alias of contentEvent; the caller adds params and sends.
     */
    public static StatUtil.StatEventBuilder reportEvent(IStatContent content, String page, String event) {
        return contentEvent(content, page, event);
    }

    /**
     * Sends the same post_click event as reportItemClick.
     */
    public static void report(IStatContent content, String page) {
        contentEvent(content, page, "post_click").send();
    }

    public static void reportItemClick(IStatContent content, String page) {
        contentEvent(content, page, "post_click").send();
    }

    public static void reportAvatarClick(IStatContent content, String page) {
        contentEvent(content, page, "avatar_click").send();
    }

    public static void reportPlayClick(IStatContent content, String page) {
        contentEvent(content, page, "play_click").send();
    }

    public static void reportBanClick(IStatContent content, String page) {
        contentEvent(content, page, "ban_click").send();
    }

    public static void reportReportClick(IStatContent content, String page) {
        contentEvent(content, page, "report_click").send();
    }

    public static void reportTagClick(IStatContent content, IStatContent tag, String page) {
        // Content and tag fields share one event. As in trackHashTag, the tag's postId is sent as
        // tag_id.
        StatUtil.StatEventBuilder builder = contentEvent(content, page, "tag_click");
        if (tag != null) {
            builder.put("tag_id", tag.postId()).put("tag", tag.title());
        }
        builder.send();
    }

    /**
     * Called only after the null check in track, so content is never null here.
     */
    private static void putContent(Map<String, String> params, IStatContent content) {
        params.put("post_id", String.valueOf(content.postId()));
        params.put("type", String.valueOf(content.contentType()));
    }

    private static Map<String, String> toStringMap(Map<String, ?> params) {
        Map<String, String> map = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                // Null values become "" instead of being dropped, the same rule as
                // StatEventBuilder.put. The map is always new and mutable, so the callers above
                // can add their own keys to it.
                map.put(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
            }
        }
        return map;
    }
}
