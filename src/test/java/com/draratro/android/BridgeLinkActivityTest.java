/*
 * Checks that an external uclink intent reaches BridgeLinkActivity and leads on to the native page
 * named in its url parameter. The link is built with the page URI encoded. The test confirms the
 * package manager routes it to BridgeLinkActivity, runs that activity, and then scans the
 * activities it started for the one carrying data.
 */
package com.draratro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.draratro.android.search.SearchActivity;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A uclink from another app: the channel SDK parses it, ChannelManager opens the native page it names. */
@RunWith(AppTestRunner.class)
public class BridgeLinkActivityTest {

    @Test
    public void uclinkOpensItsNativePage() {
        Ui.host();
        Application app = RuntimeEnvironment.getApplication();
        String page = "tuding://search?keyword=cat";
        // Encoding keeps the page URI's own ? and = inside the url parameter instead of splitting
        // it into parameters of the link.
        Uri link = Uri.parse("uclink://www.uc.cn/tuding_bridge?action=native_page&src_pkg=com.uc&url=" + Uri.encode(page));
        Intent intent = new Intent(Intent.ACTION_VIEW, link).setPackage(app.getPackageName());
        assertEquals(BridgeLinkActivity.class.getName(), intent.resolveActivity(app.getPackageManager()).getClassName());

        BridgeLinkActivity activity = Robolectric.buildActivity(BridgeLinkActivity.class, intent).setup().get();
        // The bridge activity must finish itself once it has handed the link on.
        assertTrue(activity.isFinishing());
        Intent opened = null;
        // Drains every started intent and keeps the last one that has data, skipping intents
        // without data.
        for (Intent i = Shadows.shadowOf(app).getNextStartedActivity(); i != null; i = Shadows.shadowOf(app).getNextStartedActivity()) {
            if (i.getData() != null) {
                opened = i;
            }
        }
        assertEquals(page, opened.getDataString());
        // The opened URI must resolve to SearchActivity.
        assertEquals(SearchActivity.class.getName(), opened.resolveActivity(app.getPackageManager()).getClassName());
    }
}
