/*
 * Builds UT analytics hits. Each factory returns a new StatEventBuilder bound to a page, an event
 * id and an event name; callers chain put calls to collect string params, and send hands them to
 * the static send. That send puts in a default page for an empty one, logs the hit and passes it
 * to the default UT tracker. Many factories and builder methods are aliases of event, click, put,
 * putAll and send. getPageName resolves a stat page from the PageName annotation, or else from the
 * class name.
 */
package com.draratro.android.stat;

import android.text.TextUtils;

import com.draratro.android.http.CommonParams;
import com.draratro.android.log.AppLogger;
import com.ut.mini.UTAnalytics;
import com.ut.mini.internal.UTOriginalCustomHitBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计：事件由 builder 收集参数，send/report/commit 时交给 UT 统计。
 */
public class StatUtil {
    /** UT event ids */
    public static final int EVENT_PAGE = 2001;
    /**
     * click() uses EVENT_CLICK, pageShow() uses EVENT_PAGE, and event() and all its aliases use
     * EVENT_CUSTOM.
     */
    public static final int EVENT_CLICK = 2101;
    public static final int EVENT_CUSTOM = 19999;

    /** Page of app-wide events that name no page. */
    public static final String DEFAULT_PAGE = "all_page";

    /**
     * Extra stat args that a list or page hands to its item events.
     */
    public interface IStatArgsProvider {
        Map<String, String> args();
    }

    private StatUtil() {
    }

    // ---------------- custom events ----------------

    public static StatEventBuilder event(String eventName) {
        // With no page given, the event is filed under DEFAULT_PAGE.
        return new StatEventBuilder(DEFAULT_PAGE, EVENT_CUSTOM, eventName);
    }

    public static StatEventBuilder event(String page, String eventName) {
        return new StatEventBuilder(page, EVENT_CUSTOM, eventName);
    }

    /**
     * newEvent and every factory down to error only forward to event(...), so each builds a custom
     * event with EVENT_CUSTOM.
     */
    public static StatEventBuilder newEvent(String eventName) {
        return event(eventName);
    }

    public static StatEventBuilder newEvent(String page, String eventName) {
        return event(page, eventName);
    }

    public static StatEventBuilder customEvent(String page, String eventName) {
        return event(page, eventName);
    }

    public static StatEventBuilder statEvent(String page, String eventName) {
        return event(page, eventName);
    }

    public static StatEventBuilder buildEvent(String page, String eventName) {
        return event(page, eventName);
    }

    public static StatEventBuilder createEvent(String page, String eventName) {
        return event(page, eventName);
    }

    public static StatEventBuilder createEventBuilder(String page, String eventName) {
        return event(page, eventName);
    }

    public static StatEventBuilder action(String page, String eventName) {
        return event(page, eventName);
    }

    public static StatEventBuilder pageEvent(String page, String eventName) {
        return event(page, eventName);
    }

    public static StatEventBuilder modelEvent(String page, String eventName) {
        return event(page, eventName);
    }

    public static StatEventBuilder perfEvent(String page, String eventName) {
        return event(page, eventName);
    }

    public static StatEventBuilder successEvent(String page, String eventName) {
        return event(page, eventName);
    }

    public static StatEventBuilder resultEvent(String page, String eventName) {
        return event(page, eventName);
    }

    public static StatEventBuilder result(String page, String eventName) {
        return event(page, eventName);
    }

    public static StatEventBuilder statResult(String page, String eventName) {
        return event(page, eventName);
    }

    public static StatEventBuilder errorEvent(String page, String eventName) {
        return event(page, eventName);
    }

    public static StatEventBuilder error(String page, String eventName) {
        return event(page, eventName);
    }

    // ---------------- clicks ----------------

    public static StatEventBuilder click(String page, String eventName) {
        // clickEvent and statClick forward here.
        return new StatEventBuilder(page, EVENT_CLICK, eventName);
    }

    public static StatEventBuilder clickEvent(String page, String eventName) {
        return click(page, eventName);
    }

    public static StatEventBuilder statClick(String page, String eventName) {
        return click(page, eventName);
    }

    // ---------------- page ----------------

    public static StatEventBuilder pageShow(String page, String eventName) {
        // Page show events use EVENT_PAGE; PageShowStatHandler calls this with "page_show".
        return new StatEventBuilder(page, EVENT_PAGE, eventName);
    }

    /**
     * The {@link PageName} of the object's class; without one, its simple class name.
     */
    public static String getPageName(Object target) {
        // A null target gives "", which send later replaces with DEFAULT_PAGE.
        if (target == null) {
            return "";
        }
        PageName pageName = target.getClass().getAnnotation(PageName.class);
        // An annotation with an empty value is ignored, so @PageName("") on a class named
        // HomeActivity yields "HomeActivity".
        if (pageName != null && !TextUtils.isEmpty(pageName.value())) {
            return pageName.value();
        }
        // For an anonymous class getSimpleName is empty, which send again maps to DEFAULT_PAGE.
        return target.getClass().getSimpleName();
    }

    /**
     * getDefaultPageName and getStatPage are aliases of getPageName.
     */
    public static String getDefaultPageName(Object target) {
        return getPageName(target);
    }

    public static String getStatPage(Object target) {
        return getPageName(target);
    }

    /**
     * Properties sent with app level hits: the common request params (version, utdid, device ...).
     */
    public static Map<String, String> getCommonProperties() {
        // Returns a new HashMap, so changes a caller makes to it do not reach the map CommonParams
        // returned.
        return new HashMap<>(CommonParams.getCommonParams());
    }

    /**
     * Package-private: reached from StatEventBuilder.send and its report and commit aliases.
     */
    static void send(String page, int eventId, String eventName, Map<String, String> params) {
        // Both null and "" pages become DEFAULT_PAGE.
        String statPage = TextUtils.isEmpty(page) ? DEFAULT_PAGE : page;
        // Every hit is logged before it goes to UT.
        AppLogger.debug("stat %s/%d/%s %s", statPage, eventId, eventName, params);
        // A null event name goes out as "". The params are copied into the hit, so later puts on
        // the same builder do not change a hit already built.
        UTOriginalCustomHitBuilder builder = new UTOriginalCustomHitBuilder(statPage, eventId,
                eventName == null ? "" : eventName, "", "", new HashMap<>(params));
        // Each call builds and sends one hit on the default tracker of the UTAnalytics singleton.
        UTAnalytics.getInstance().getDefaultTracker().send(builder.build());
    }

    /**
     * Collects the params of one event; send/report/commit hands it to UT once built.
     */
    public static class StatEventBuilder {
        private final String mPage;
        private final int mEventId;
        private final String mEventName;
        /**
         * A key holds its last value: putting the same key twice overwrites the first one.
         */
        private final Map<String, String> mParams = new HashMap<>();

        StatEventBuilder(String page, int eventId, String eventName) {
            mPage = page;
            mEventId = eventId;
            mEventName = eventName;
        }

        /**
         * A null key is dropped; a null value is sent as "".
         */
        public StatEventBuilder put(String key, Object value) {
            if (key != null) {
                // Values are stored as strings: put("handled", true) stores "true" and put("id",
                // 12L) stores "12".
                mParams.put(key, value == null ? "" : String.valueOf(value));
            }
            return this;
        }

        /**
         * putString and every alias down to extra forward to put: whatever type their name says,
         * each takes any Object and stores its String.valueOf.
         */
        public StatEventBuilder putString(String key, Object value) {
            return put(key, value);
        }

        public StatEventBuilder putInt(String key, Object value) {
            return put(key, value);
        }

        public StatEventBuilder putLong(String key, Object value) {
            return put(key, value);
        }

        public StatEventBuilder putNumber(String key, Object value) {
            return put(key, value);
        }

        public StatEventBuilder putBoolean(String key, Object value) {
            return put(key, value);
        }

        public StatEventBuilder putValue(String key, Object value) {
            return put(key, value);
        }

        public StatEventBuilder param(String key, Object value) {
            return put(key, value);
        }

        public StatEventBuilder addParam(String key, Object value) {
            return put(key, value);
        }

        public StatEventBuilder addString(String key, Object value) {
            return put(key, value);
        }

        public StatEventBuilder addNumber(String key, Object value) {
            return put(key, value);
        }

        public StatEventBuilder extra(String key, Object value) {
            return put(key, value);
        }

        /**
         * A null map adds nothing.
         */
        public StatEventBuilder putAll(Map<String, ?> params) {
            // Goes through put for each entry, so a null key in the map is dropped and null values
            // become "".
            if (params != null) {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    put(entry.getKey(), entry.getValue());
                }
            }
            return this;
        }

        /**
         * params, putParams and addParams are aliases of putAll.
         */
        public StatEventBuilder params(Map<String, ?> params) {
            return putAll(params);
        }

        public StatEventBuilder putParams(Map<String, ?> params) {
            return putAll(params);
        }

        public StatEventBuilder addParams(Map<String, ?> params) {
            return putAll(params);
        }

        /**
         * Can be called more than once; each call sends the params as they are at that moment,
         * because StatUtil.send copies them.
         */
        public void send() {
            StatUtil.send(mPage, mEventId, mEventName, mParams);
        }

        /**
         * report and commit are aliases of send.
         */
        public void report() {
            send();
        }

        public void commit() {
            send();
        }
    }
}
