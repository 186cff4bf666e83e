/*
 * Drives the moment editor end to end against the test server. setUp writes a fresh PNG into the
 * app's files. writeMoment types text, feeds that file back as the picker's result, opens the
 * preview and fakes the page's load report until publish is enabled; each test then taps publish.
 * publishedMoments polls the server feed and keeps only this user's contentType 7 items, so counts
 * taken before and after a publish show whether it arrived. mUserId is shared state set by each
 * test's login, and it must be set before the first publishedMoments call because the filter
 * compares against it.
 */
package com.draratro.android.edit.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.NumericAddresses;
import com.gallavik.pin.R;
import com.gallavik.pin.TestServer;
import com.gallavik.pin.Ui;
import com.weltezo.android.manager.oss.OssUploadManager;
import com.zhihu.matisse.ui.TdMatisseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** Moment editor -> preview -> publish queue: the moment with its picture reaches the server; a failed upload waits for retry. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NumericAddresses.class)
public class MomentEditActivityTest {

    /**
     * Filled by each test from its login; publishedMoments filters the feed by it.
     */
    private long mUserId;
    /**
     * The PNG written in setUp; writeMoment picks it, and the first test compares the server's
     * cover bytes with it.
     */
    private File mPicture;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Ui.host();
        // Granted up front so the picker and camera paths find storage and camera permissions
        // already held.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        // The blue channel comes from System.nanoTime, so each run writes a picture whose bytes
        // differ from earlier runs, and the byte comparison cannot pass against a picture left on
        // the server before.
        bitmap.eraseColor(Color.rgb(40, 120, (int) (System.nanoTime() % 256)));
        mPicture = new File(ctx.getFilesDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(mPicture)) {
            // PNG at quality 100; the first test compares these exact file bytes with what the
            // cover URL returns.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void momentWithPictureIsPublishedToServer() throws Exception {
        mUserId = Ui.login("13800000003").userId;
        // Counted before publishing; the wait below passes only once exactly one more of this
        // user's moments is listed.
        int before = publishedMoments().length();
        // The nanoTime suffix makes the text unique, so the abstract compared below belongs to
        // this run's moment.
        String text = "今天的晚霞 " + System.nanoTime();
        Ui.tap(writeMoment(text).findViewById(R.id.tv_publish));

        Ui.waitFor("moment on the server", () -> publishedMoments().length() == before + 1);
        // Index 0 is the newest entry in the feed order, which is the moment just published.
        JSONObject moment = publishedMoments().getJSONObject(0).getJSONObject("articleInfo");
        assertEquals(text, moment.getString("abstractContent"));
        JSONArray covers = moment.getJSONArray("coverURLList");
        assertEquals(1, covers.length());
        // The cover URL is fetched directly and must return the picked file byte for byte.
        try (InputStream in = new URL(covers.getString(0)).openStream()) {
            assertArrayEquals(Files.readAllBytes(mPicture.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void failedUploadStaysForRetry() throws Exception {
        mUserId = Ui.login("13800000004").userId;
        int before = publishedMoments().length();
        Activity preview = writeMoment("发不出去的图");
        // The preview keeps a copy of the picked picture under its cache's img folder; the test
        // takes the first file there as that copy.
        File copy = new File(preview.getCacheDir(), "img").listFiles()[0];
        byte[] bytes = Files.readAllBytes(copy.toPath());
        // the picked picture's copy vanishes while its upload waits for the storage token
        synchronized (OssUploadManager.getInstance()) {
            Ui.tap(preview.findViewById(R.id.tv_publish));
            assertTrue(copy.delete());
        }

        // The emptiness check comes first, so get(0) is never called on an empty list; state 4 is
        // the value this wait treats as the failed upload.
        Ui.waitFor("upload failed", () -> !ArticlePublishManager.getInstance().getPublishingInfos().isEmpty()
                && ArticlePublishManager.getInstance().getPublishingInfos().get(0).state == 4);
        ArticlePublishInfo info = ArticlePublishManager.getInstance().getPublishingInfos().get(0);
        // The failed publish must not have reached the server.
        assertEquals(before, publishedMoments().length());

        // Writes the saved bytes back to the same path so the retry finds the picture again.
        Files.write(copy.toPath(), bytes);
        ArticlePublishManager.getInstance().retryPublishById(info.id);
        // info is the entry object read before the retry, so its state is read from that same
        // object, while the server count must also grow by one.
        Ui.waitFor("published on retry", () -> publishedMoments().length() == before + 1 && info.state == 6);
    }

    /** Text typed and one picture picked in the editor, then "next": the preview page, loaded and ready to publish. */
    private Activity writeMoment(String text) throws Exception {
        MomentEditActivity editor = Robolectric.buildActivity(MomentEditActivity.class).setup().get();
        ((EditText) editor.findViewById(R.id.moment_content)).setText(text);
        // Tapping add-picture must start the picker for a result; the wait below looks for that
        // request.
        Ui.tap(editor.findViewById(R.id.add_pic));
        ShadowActivity shadow = Shadows.shadowOf(editor);
        Ui.waitFor("picker opened", () -> shadow.peekNextStartedActivityForResult() != null);
        // the picker's answer: the chosen picture's path
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(TdMatisseActivity.EXTRA_RESULT_SELECTION_PATH,
                        new ArrayList<>(Collections.singletonList(mPicture.getAbsolutePath()))));
        RecyclerView pictures = editor.findViewById(R.id.picture_list);
        // Two items are expected once the one picked picture is listed.
        Ui.waitFor("picture listed", () -> pictures.getAdapter().getItemCount() == 2);
        // Removes the picker's intent from the started-activity queue, so the peek below succeeds
        // only once another activity, the preview, is started.
        shadow.getNextStartedActivity(); // the picker
        Ui.tap(editor.findViewById(R.id.tv_action));
        Ui.waitFor("preview opened", () -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MomentPreviewActivity.class.getName(), next.getComponent().getClassName());

        // The preview is built from the editor's own intent, so it receives what the editor passed
        // on.
        Activity preview = Robolectric.buildActivity(MomentPreviewActivity.class, next).setup().get();
        // the template's start: it reports a good load through the bridge
        Object bridge = Shadows.shadowOf((android.webkit.WebView) preview.findViewById(R.id.web_view))
                .getJavascriptInterface("_dsbridge");
        // The bridge object is found by reflection and its call(String, String) method is invoked
        // as the page script would: first the method name, then a JSON argument whose data reports
        // success and whose _dscbstub names the reply callback.
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.invoke(bridge, "pageLoadFinish", "{\"data\":{\"success\":true},\"_dscbstub\":\"dscb0\"}");
        // Publishing counts as ready once the tv_publish view becomes enabled.
        Ui.waitFor("publish enabled", () -> preview.findViewById(R.id.tv_publish).isEnabled());
        return preview;
    }

    /** The user's moments as the server's newest feed lists them, newest first. */
    private JSONArray publishedMoments() {
        // Reads page 1 with size 1000 in one request, so the user's moments must sit within the
        // first 1000 feed items to be counted.
        try (InputStream in = new URL(TestServer.start() + "qingxi/homepage/v4/newContentList?page=1&size=1000")
                .openStream()) {
            JSONArray all = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data").getJSONArray("list");
            JSONArray mine = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                // Keeps items with contentType 7 whose userInfo userId equals mUserId; with
                // mUserId 42, for example, other users' items and other content types are dropped.
                if (item.getInt("contentType") == 7 && item.getJSONObject("userInfo").getLong("userId") == mUserId) {
                    mine.put(item);
                }
            }
            return mine;
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so callers, including wait conditions, need no
            // checked-exception handling.
            throw new IllegalStateException(e);
        }
    }
}
