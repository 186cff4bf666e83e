/*
 * Tests the in-app browser. The first test opens a test-server page through the browser link and
 * confirms that the web view loaded it. It then acts as the page calling the bridge's request
 * handler with a GET for vote 1, and parses the callback script the app evaluates to check both
 * the bridge's code and the HTTP response inside it. The second test links to a host other than
 * the test server and expects nothing to load and the error view to show.
 */
package com.draratro.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.TestServer;
import com.gallavik.pin.Ui;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/** Browser: a page opened by tuding://browser?url= sends its http request through the bridge and gets the answer. */
@RunWith(AppTestRunner.class)
public class BrowserActivityTest {

    @Test
    public void pageRequestIsAnsweredThroughBridge() throws Exception {
        Ui.host();
        Context ctx = RuntimeEnvironment.getApplication();
        // TestServer.start supplies the base URL here, and the page path is appended to it.
        String page = TestServer.start() + "share/11/1";
        // The page URL is encoded so its slashes and any query stay inside the single url
        // parameter of the app link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tuding://browser?url=" + Uri.encode(page)))
                .setPackage(ctx.getPackageName());
        // Confirms that the manifest routes the link to BrowserActivity before the activity is
        // built directly with it.
        assertEquals(BrowserActivity.class.getName(), link.resolveActivity(ctx.getPackageManager()).getClassName());
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, link).setup().get();
        ShadowWebView web = Shadows.shadowOf(find(activity.getWindow().getDecorView()));
        // The web view must have loaded exactly the page URL decoded from the link.
        assertEquals(page, web.getLastLoadedUrl());

        // the page's dsBridge.call('request', {...}, cb)
        JSONObject args = new JSONObject().put("url", TestServer.start() + "draratro/vote/v1/detail")
                .put("method", "get").put("data", new JSONObject().put("voteId", 1));
        Object bridge = web.getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        // The message carries the request under data and a callback id under _dscbstub; the answer
        // is expected as a script calling that id, dscb0.
        call.invoke(bridge, "request", new JSONObject().put("data", args).put("_dscbstub", "dscb0").toString());

        // The wait ends once the last evaluated script is the dscb0 callback, not just any script
        // the page ran.
        Ui.waitFor("answer handed to the page", () -> String.valueOf(web.getLastEvaluatedJavascript()).startsWith("dscb0("));
        String js = web.getLastEvaluatedJavascript();
        // The text between "dscb0(" and ".data);" is a JSON object; its data field is the bridge's
        // result, for example {"data":{"code":200,"data":{...}}} yields {"code":200,"data":{...}}.
        JSONObject result = new JSONObject(js.substring("dscb0(".length(), js.indexOf(".data);"))).getJSONObject("data");
        assertEquals(200, result.getInt("code"));
        // The outer code is the bridge's status; the inner data holds the HTTP status and the body
        // as a string, which is parsed again as JSON to reach the vote's title.
        JSONObject http = result.getJSONObject("data");
        assertEquals(200, http.getInt("code"));
        assertTrue(http.getString("body"), new JSONObject(http.getString("body"))
                .getJSONObject("data").getString("title").equals("早起还是晚睡？"));
    }

    @Test
    public void linkToAnotherSiteOpensNoPage() throws Exception {
        Ui.host();
        TestServer.start();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tuding://browser?url=" + Uri.encode("http://elsewhere.example/page")));
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, link).setup().get();
        // A web view with no loaded URL and a shown error view mean the browser refused the other
        // host.
        assertNull(Shadows.shadowOf(find(activity.getWindow().getDecorView())).getLastLoadedUrl());
        assertTrue(activity.findViewById(R.id.tv_error).isShown());
    }

    /**
     * Depth-first search for the first DraratroWebView, including the starting view; visibility is
     * not checked.
     */
    private static DraratroWebView find(View view) {
        if (view instanceof DraratroWebView) {
            return (DraratroWebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            DraratroWebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
