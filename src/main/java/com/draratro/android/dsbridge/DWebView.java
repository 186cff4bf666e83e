/*
 * Bridges a page's JavaScript and Java objects. Calls from the page arrive at
 * InnerJavascriptInterface.call, which parses the name and JSON arguments, sends _dsb names to
 * callInner and others by reflection to a registered object's @JavascriptInterface method, and
 * returns a {code, data} JSON string. Scripts built by callHandler wait in mPendingCalls until the
 * page sends dsinit; loading a new page or reloading resets that list. Every later use of
 * mPendingCalls and every evaluation goes through runOnMainThread, and the static StatHandler,
 * when set, hears each call routed to a registered object.
 */
package com.draratro.android.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.GsonListStore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView with a DSBridge-style JS bridge. The page calls {@code _dsbridge.call(name, argJson)},
 * where name is "namespace.method" (or a bare method for the "" namespace) and argJson is
 * {data, _dscbstub}; the method of the object added with addJavascriptObject runs with
 * (JSONObject|JSONArray[, CompletionHandler]) and its answer goes back through the page's
 * callback. Native calls a handler the page registered with callHandler, which waits until the
 * page's bridge script says it is ready (_dsb.dsinit).
 */
public class DWebView extends WebView {
    private static final String BRIDGE_NAME = "_dsbridge";
    private static final String INNER_NAMESPACE = "_dsb";

    /**
     * Static, so it is shared by every DWebView; the last handler set replaces the previous one.
     */
    private static StatHandler sStatHandler;

    /**
     * Keyed by namespace; adding a second object under the same namespace replaces the first.
     */
    private final Map<String, Object> mJavaScriptNamespaceInterfaces = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Native calls made before the page's bridge is ready; null once dispatched.
     */
    private List<String> mPendingCalls = new ArrayList<>();
    private int mCallId = 0;

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public static void setStatHandler(StatHandler handler) {
        sStatHandler = handler;
    }

    protected void init() {
        getSettings().setJavaScriptEnabled(true);
        // super is called directly so the inner interface is exposed under the bridge name that
        // the page's script calls into.
        super.addJavascriptInterface(new InnerJavascriptInterface(), BRIDGE_NAME);
    }

    /**
     * Methods of object become callable from the page as "namespace.method" ("" namespace: the
     * bare method name).
     */
    public void addJavascriptObject(Object object, String namespace) {
        // A null namespace becomes "", which is what parseNamespace gives for a name without a
        // dot, so bare method names reach this object.
        if (namespace == null) {
            namespace = "";
        }
        if (object != null) {
            mJavaScriptNamespaceInterfaces.put(namespace, object);
        }
    }

    /**
     * Calls the handler the page registered under method with args (each serialised to JSON).
     */
    public void callHandler(String method, Object[] args) {
        JsonObject info = new JsonObject();
        info.addProperty("method", method);
        info.addProperty("callbackId", ++mCallId);
        // data is a JSON string of the args array stored as a string property; null args give
        // "[]".
        info.addProperty("data", GsonListStore.gson.toJson(args == null ? new Object[0] : args));
        // info.toString() is a JSON object literal, so it is a valid JS argument as it stands.
        String script = String.format("window._handleMessageFromNative(%s)", info.toString());
        runOnMainThread(() -> {
            // A non-null list means the page has not sent dsinit yet, so the script waits in call
            // order.
            if (mPendingCalls != null) {
                mPendingCalls.add(script);
            } else {
                evaluateJavascript(script);
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        runOnMainThread(() -> {
            // A javascript: url runs inside the current page and keeps its bridge, so only other
            // urls, or null, reset the queue.
            if (url == null || !url.startsWith("javascript:")) {
                // a new page brings a new bridge: wait for it again
                mPendingCalls = new ArrayList<>();
            }
            DWebView.super.loadUrl(url);
        });
    }

    @Override
    public void reload() {
        runOnMainThread(() -> {
            mPendingCalls = new ArrayList<>();
            DWebView.super.reload();
        });
    }

    public void evaluateJavascript(String script) {
        runOnMainThread(() -> DWebView.super.evaluateJavascript(script, null));
    }

    private void dispatchPendingCalls() {
        runOnMainThread(() -> {
            // The field is set to null before the scripts run, so later calls go straight to
            // evaluation and a second dsinit finds nothing to send.
            List<String> calls = mPendingCalls;
            mPendingCalls = null;
            if (calls != null) {
                for (String script : calls) {
                    evaluateJavascript(script);
                }
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        // On the main thread the work runs at once, keeping its order with the caller's other
        // steps; elsewhere it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    /**
     * Splits at the last dot: "a.b.c" gives ["a.b", "c"], "c" gives ["", "c"], "a." gives ["a",
     * ""].
     */
    private static String[] parseNamespace(String method) {
        int pos = method.lastIndexOf('.');
        String namespace = "";
        if (pos != -1) {
            namespace = method.substring(0, pos);
            method = method.substring(pos + 1);
        }
        return new String[]{namespace, method};
    }

    /**
     * Async form: exactly two parameters, the second CompletionHandler; sync form: exactly one
     * parameter of any type. The first public match in getMethods order is taken.
     */
    private static Method findMethod(Class<?> cls, String name, boolean async) {
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            if (async && types.length == 2 && types[1] == CompletionHandler.class) {
                return m;
            }
            if (!async && types.length == 1) {
                return m;
            }
        }
        return null;
    }

    /**
     * The page's data in the type the method takes; null when it does not fit.
     */
    private static Object convertArg(Object arg, Class<?> type) {
        // JSONObject.NULL is org.json's marker for a JSON null.
        if (arg == null || arg == JSONObject.NULL) {
            return null;
        }
        if (type.isInstance(arg)) {
            return arg;
        }
        // Any value meets a String parameter through toString: 5 becomes "5", a JSONObject its
        // JSON text; other mismatches give null.
        if (type == String.class) {
            return arg.toString();
        }
        return null;
    }

    /**
     * data goes through Gson, so answer(0, true) gives {"code":0,"data":true} and null data gives
     * a JSON null.
     */
    private String answer(int code, Object data) {
        JsonObject ret = new JsonObject();
        ret.addProperty("code", code);
        ret.add("data", GsonListStore.gson.toJsonTree(data));
        return ret.toString();
    }

    private String callInner(String method, Object arg) {
        switch (method) {
            case "dsinit":
                dispatchPendingCalls();
                return answer(0, null);
            case "hasNativeMethod": {
                boolean has = false;
                if (arg instanceof JSONObject) {
                    String[] name = parseNamespace(((JSONObject) arg).optString("name").trim());
                    String type = ((JSONObject) arg).optString("type").trim();
                    Object jsb = mJavaScriptNamespaceInterfaces.get(name[0]);
                    if (jsb != null) {
                        Method sync = findMethod(jsb.getClass(), name[1], false);
                        Method async = findMethod(jsb.getClass(), name[1], true);
                        // Methods lacking the annotation count as absent, the same rule call
                        // applies before invoking.
                        if (sync != null && sync.getAnnotation(JavascriptInterface.class) == null) {
                            sync = null;
                        }
                        if (async != null && async.getAnnotation(JavascriptInterface.class) == null) {
                            async = null;
                        }
                        // "syn" asks only for the one-parameter form, "asyn" only for the
                        // CompletionHandler form, anything else accepts either.
                        has = "syn".equals(type) ? sync != null
                                : "asyn".equals(type) ? async != null : sync != null || async != null;
                    }
                }
                return answer(0, has);
            }
            default:
                // returnValue and the rest: native handlers take no return value here
                return answer(0, null);
        }
    }

    public class InnerJavascriptInterface {

        @JavascriptInterface
        public String call(String methodName, String argStr) {
            long start = SystemClock.elapsedRealtime();
            String[] name = parseNamespace(methodName.trim());
            Object arg = null;
            String callback = null;
            try {
                // A null or empty argument string is read as {}, leaving no data and no callback.
                JSONObject args = new JSONObject(argStr == null || argStr.isEmpty() ? "{}" : argStr);
                if (args.has("_dscbstub")) {
                    callback = args.getString("_dscbstub");
                }
                if (args.has("data")) {
                    arg = args.get("data");
                }
            } catch (JSONException e) {
                AppLogger.error("js bridge args of %s are not json: %s", methodName, argStr);
                return answer(-1, null);
            }

            // The inner namespace is checked first, so an object registered under "_dsb" is never
            // reached.
            if (INNER_NAMESPACE.equals(name[0])) {
                return callInner(name[1], arg);
            }

            Object jsb = mJavaScriptNamespaceInterfaces.get(name[0]);
            Method method = null;
            boolean async = false;
            if (jsb != null) {
                // The async form wins: when an object has both forms, the CompletionHandler one is
                // invoked.
                method = findMethod(jsb.getClass(), name[1], true);
                async = method != null;
                if (method == null) {
                    method = findMethod(jsb.getClass(), name[1], false);
                }
            }
            if (method == null || method.getAnnotation(JavascriptInterface.class) == null) {
                AppLogger.warn("js bridge: no JavascriptInterface method %s", methodName);
                stat(methodName, false, start);
                return answer(-1, null);
            }

            // Both accepted shapes have a first parameter, so index 0 exists; data that does not
            // fit arrives as null.
            Object param = convertArg(arg, method.getParameterTypes()[0]);
            try {
                // setAccessible lets invoke reach public methods declared in non-public classes.
                method.setAccessible(true);
                if (async) {
                    // The page gets an empty success at once; the real value arrives later through
                    // the callback script.
                    method.invoke(jsb, param, new JsCompletionHandler(callback));
                    stat(methodName, true, start);
                    return answer(0, null);
                } else {
                    Object ret = method.invoke(jsb, param);
                    stat(methodName, true, start);
                    return answer(0, ret);
                }
            } catch (Exception e) {
                AppLogger.error("js bridge call %s failed: %s", methodName, e);
                stat(methodName, false, start);
                return answer(-1, null);
            }
        }
    }

    private void stat(String method, boolean handled, long start) {
        StatHandler handler = sStatHandler;
        if (handler != null) {
            // The time spans parsing, lookup and invoke, measured from the start of call.
            handler.onJsCall(method, handled, SystemClock.elapsedRealtime() - start);
        }
    }

    /**
     * Sends values to the page's callback; a call without callback drops them.
     */
    private class JsCompletionHandler implements CompletionHandler<Object> {
        /**
         * Name of the page's global callback function taken from _dscbstub; null when the page
         * sent none.
         */
        private final String mCallback;

        JsCompletionHandler(String callback) {
            mCallback = callback;
        }

        @Override
        public void complete(Object retValue) {
            send(retValue, true);
        }

        @Override
        public void intermediateResult(Object value) {
            send(value, false);
        }

        private void send(Object value, boolean complete) {
            if (mCallback == null) {
                return;
            }
            // Example: callback "cb1" and value 5 give "cb1({"code":0,"data":5}.data);", so the
            // page's function receives 5.
            String script = String.format("%s(%s.data);", mCallback, answer(0, value));
            if (complete) {
                // After the final value the page's global function is deleted, so the page drops
                // it once complete runs.
                script += "delete window." + mCallback;
            }
            // evaluateJavascript posts to the main thread, so the invoked method may answer from
            // any thread.
            evaluateJavascript(script);
        }
    }

    /**
     * Told about every call the page makes into native code.
     */
    public interface StatHandler {
        void onJsCall(String method, boolean handled, long costMillis);
    }
}
