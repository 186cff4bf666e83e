package com.gallavik.pin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a start: the replacement server on loopback, the Application from the manifest,
 * the LAUNCHER activity (or, with -Dlink=..., the activity whose VIEW filter takes that link), then
 * each activity the app starts. Prints every screen's texts and writes target/screens/n-Activity.png.
 * Where a screen starts nothing by itself, the views named by -Dtap (id names, default the welcome
 * screen's open button) are tapped as a user would.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dlink=tuding://...]
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
    private static final int MAX_SCREENS = 8;
    private int mShots;

    @Test
    public void start() throws Exception {
        String base = TestServer.start();
        System.out.println("[start] replacement server: " + base);
        Context ctx = RuntimeEnvironment.getApplication();
        // Frames come every 16 ms of the host's clock, as on a display, so endless animations
        // (the welcome galleries) advance with time instead of spinning in place.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        // The host reports OpenGL ES 2, as a phone does, so GPUImage filters can be created.
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        Shadows.shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        System.out.println("[start] application: " + ctx.getClass().getName());
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(ctx.getPackageName());
        if (!link.isEmpty()) {
            intent.setComponent(intent.resolveActivity(ctx.getPackageManager()));
            if (intent.getComponent() == null) {
                System.out.println("[start] no activity takes " + link);
                intent = null;
            }
        }
        for (int i = 0; intent != null && i < MAX_SCREENS; i++) {
            intent = show(intent);
        }
    }

    /** Starts the activity an intent names, shows it, and returns the next activity it started. */
    @SuppressWarnings("unchecked")
    private Intent show(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("[start] " + name + " is not in the build yet: see the pom's list of files left out");
            return null;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        settle();
        System.out.println("[screen] " + name);
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        if (activity instanceof FragmentActivity) {
            // Dialogs the screen shows (e.g. the hashtag templates) have windows of their own.
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                    texts.add("[dialog " + f.getClass().getSimpleName() + "]");
                    collectTexts(((DialogFragment) f).getDialog().getWindow().getDecorView(), texts);
                }
            }
        }
        for (String t : texts) {
            System.out.println("    " + t);
        }
        capture(activity, cls.getSimpleName());
        Intent next = lastStarted(activity);
        if (next == null) {
            for (String id : System.getProperty("tap", "tv_open_main").split(",")) {
                int res = activity.getResources().getIdentifier(id.trim(), "id", activity.getPackageName());
                View view = res == 0 ? null : activity.findViewById(res);
                if (view != null && view.isShown()) {
                    System.out.println("    tap " + id);
                    view.performClick();
                    settle();
                    next = lastStarted(activity);
                    break;
                }
            }
        }
        if (next != null && next.getComponent() == null) {
            next.setComponent(next.resolveActivity(activity.getPackageManager()));
        }
        return next != null && next.getComponent() != null ? next : null;
    }

    /** Lets the main looper run, with real time for the app's network and disk work, for 3 s. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The activity started last (startActivities starts the target above the others). */
    private static Intent lastStarted(Activity activity) {
        Intent last = null;
        for (Intent i = Shadows.shadowOf(activity).getNextStartedActivity(); i != null;
                i = Shadows.shadowOf(activity).getNextStartedActivity()) {
            last = i;
        }
        return last;
    }

    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    private void capture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, (++mShots) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    -> " + file);
    }
}
