/*
 * Starts each debug screen with an explicit intent and checks it does not finish itself within a
 * second of main-looper time, then pushes a fragment on the fragment-stack screen and reads its
 * page text. A second test taps the first listed filter before any picture is chosen and checks
 * the screen stays open.
 */
package com.weltezo.android.module.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The debug screens start by explicit intent; the fragment-stack screen pushes its test page. */
@RunWith(AppTestRunner.class)
public class DebugScreensTest {

    @Test
    public void debugScreensStart() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Choreographer frames are paused and spaced 16 ms apart, so drawing advances only as the
        // main looper is idled.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // GL ES 2.0 is reported (major version in the high 16 bits, minor 0), so screens that
        // check device GL support can start.
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        Shadows.shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        for (Class<? extends Activity> cls : Arrays.asList(TestActivity.class, FoggyTextTestActivity.class,
                FilterTestActivity.class, AudioRecorderTestActivity.class, EmotionTextActivity.class)) {
            Activity activity = Robolectric.buildActivity(cls, new Intent(ctx, cls)).setup().get();
            // One second of looper time lets delayed startup work run before the finishing check.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // The class name is the assertion message, naming whichever screen closed.
            assertFalse(cls.getName(), activity.isFinishing());
        }

        Activity stack = Robolectric.buildActivity(FragmentManagerActivity.class).setup().get();
        // Idling the looper afterwards lets the fragment transaction from this button commit
        // before the page text is read.
        stack.findViewById(R.id.btn_new_fragment).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView page = stack.findViewById(R.id.tv_test);
        assertTrue(page != null && page.getText().toString().equals("This is fragment 1"));
    }

    @Test
    public void filterTapBeforeAPictureIsPickedKeepsTheScreen() throws Exception {
        Ui.host();
        FilterTestActivity activity = Robolectric.buildActivity(FilterTestActivity.class).setup().get();
        RecyclerView filters = activity.findViewById(R.id.rv_filters);
        // The first item is tapped only after at least one is laid out.
        Ui.waitFor("filters listed", () -> filters.getChildCount() > 0);
        filters.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
    }
}
