package com.draratro.android.article.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.draratro.android.widget.VerticalDragLayout;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;
import com.weltezo.android.util.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Moment page: the content is dragged down to close it; a release moving up brings it back. */
@RunWith(AppTestRunner.class)
public class MomentActivityTest {

    @Test
    public void dragDownThenFlingUpKeepsThePageOpen() throws Exception {
        Ui.host();
        Ui.login("13800000003");
        Application app = RuntimeEnvironment.getApplication();
        ActivityNavigator.startMoment(app, 5L, false, "home");
        Ui.waitFor("moment page started", () -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        MomentActivity activity = Robolectric.buildActivity(MomentActivity.class, intent).setup().get();
        VerticalDragLayout drag = activity.findViewById(R.id.drag_layout);
        Ui.waitFor("content slid up", () -> drag.getHeight() > 0 && drag.getTranslationY() == 0f);

        // a slow drag 200 px down, then a quick 60 px move up and release, sent to the layout as once it
        // has taken the drag (the web view has no height here, so the list would keep the gesture)
        float x = drag.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        drag.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        drag.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 340, 0));
        drag.onTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x, 500, 0));
        assertEquals(200f, drag.getTranslationY(), 0.5f);
        drag.onTouchEvent(MotionEvent.obtain(t, t + 310, MotionEvent.ACTION_MOVE, x, 440, 0));
        drag.onTouchEvent(MotionEvent.obtain(t, t + 315, MotionEvent.ACTION_UP, x, 440, 0));
        Ui.waitFor("slide settled", () -> drag.getTranslationY() == 0f || activity.isFinishing());

        assertFalse("the page closed", activity.isFinishing());
        assertEquals(0f, drag.getTranslationY(), 0f);
    }
}
