/*
 * Opens the picture preview at a given index through ActivityNavigator, then checks the pager, the
 * counter and the picture on screen. Three square photos are fetched from the server and their
 * URLs are passed in, and starting at index 2 must show the last of them. The texture limit is set
 * by reflection before the activity is built.
 */
package com.gallavik.pin.module.preview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.draratro.android.http.ApiManager;
import com.draratro.android.utils.TextureSizeUtils;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;
import com.gallavik.pin.module.user.post.UserPhoto;
import com.weltezo.android.util.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(AppTestRunner.class)
public class PreviewActivityTest {

    @Test
    public void showsGivenPictureIndex() throws Exception {
        Ui.host();
        // The host has no EGL: TextureSizeUtils holds the texture limit a phone's GL reports.
        Field limit = TextureSizeUtils.class.getDeclaredField("sizeBuffer");
        limit.setAccessible(true);
        // The field is static, hence the null receiver, and the one-element array holds the limit.
        limit.set(null, new int[]{4096});
        ArrayList<String> urls = new ArrayList<>();
        for (UserPhoto p : ApiManager.getInstance().getApiService().getSquareList(1, 3).blockingFirst().data.list) {
            urls.add(p.photoUrl);
        }
        ActivityNavigator.startPreview(RuntimeEnvironment.getApplication(), urls, 2, null);
        // startPreview only starts an intent, and the shadow hands that intent back so the
        // activity can be built.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();

        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(2, pager.getCurrentItem());
        // The counter is the index plus one over the list size: 2 + 1 = 3, out of 3.
        assertEquals("3/3", ((TextView) activity.findViewById(R.id.tv_pic_count)).getText().toString());
        // the page on screen has the third picture from the server
        Ui.waitFor("third picture shown", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                // The child whose left edge equals the pager's scroll offset is the page on
                // screen; any other children are off-screen pages.
                if (page.getLeft() == pager.getScrollX() && page.getWidth() > 0) {
                    return ((ImageView) page.findViewById(R.id.photo_view)).getDrawable() != null;
                }
            }
            return false;
        });
    }
}
