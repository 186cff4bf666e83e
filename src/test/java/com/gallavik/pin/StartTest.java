/*
 * Tests the app's start: the cold-start fetches, first and later runs, notification reminder,
 * links and update check. Every test builds its activities through start, which resolves the
 * component, records the controller in mStarted and sets the activity up; closeScreens closes them
 * in reverse order after each test. host pauses the Choreographer at 16 ms frames and reports
 * OpenGL ES 2 before each test. next takes started intents from an activity's shadow queue, and
 * waitFor polls by running the looper forward and sleeping, for about 10 s at most.
 */
package com.gallavik.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.draratro.android.LinkActivity;
import com.draratro.android.update.UpdateManager;
import com.gallavik.pin.module.hashtag.HashTagTemplateListDialogFragment;
import com.gallavik.pin.module.home.TuDingHomeFragment;
import com.gallavik.pin.module.splash.WelcomeActivity;
import com.weltezo.android.notification.DialogFragmentActivity;
import com.weltezo.android.notification.NotificationAuthDialogFragment;
import com.weltezo.android.util.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The start's jobs: cold start, first and later runs, links, update check. */
@RunWith(AppTestRunner.class)
public class StartTest {
    /**
     * The application context, used for preferences, the package manager and system services
     * throughout.
     */
    private final Context mCtx = RuntimeEnvironment.getApplication();
    /**
     * Controllers in the order their activities were built, so closeScreens can close them newest
     * first.
     */
    private final List<ActivityController<? extends Activity>> mStarted = new ArrayList<>();

    @Before
    public void host() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        // A reqGlEsVersion of 0x20000 is OpenGL ES 2.0 in the device configuration the activity
        // manager reports.
        shadowOf((ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    @After
    public void closeScreens() {
        // Closing in reverse order closes each screen before the one that started it.
        for (int i = mStarted.size() - 1; i >= 0; i--) {
            mStarted.get(i).close();
        }
    }

    @Test
    public void coldStartFetchesInitConfigAndSplashAds() throws Exception {
        // Both preferences are filled by the Application's start-up requests without any activity
        // being built; the wait needs both to be non-empty.
        waitFor(() -> !TextUtils.isEmpty(SpUtils.getString(mCtx, "key_init_config_data"))
                && !TextUtils.isEmpty(SpUtils.getString(mCtx, "key_splash_ad")));
        assertTrue(SpUtils.getString(mCtx, "key_init_config_data").contains("famousSayingList"));
        assertTrue(SpUtils.getString(mCtx, "key_splash_ad").contains("\"location\":\"splash\""));
    }

    @Test
    public void firstRunShowsWelcomeThenMain() throws Exception {
        // With untouched preferences this is a first run: the splash is expected to start
        // WelcomeActivity and finish itself.
        Activity splash = start(mCtx.getPackageManager().getLaunchIntentForPackage(mCtx.getPackageName()));
        Activity welcome = start(next(splash));
        assertTrue(welcome instanceof WelcomeActivity && splash.isFinishing());
        welcome.findViewById(R.id.tv_open_main).performClick();
        // The open button must set the activation flag synchronously, before main is even built.
        assertTrue(SpUtils.getBoolean(mCtx, "key_activate", false));
        FragmentActivity main = (FragmentActivity) start(next(welcome));
        // Main is ready once its home tab fragment is attached under the home tag.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAB_HOME) instanceof TuDingHomeFragment);
    }

    @Test
    public void laterRunGoesToMainAfterOneSecond() {
        // Clearing the first-open flag makes this a later run, in which the splash skips the
        // welcome screens.
        SpUtils.putBoolean(mCtx, "key_is_first_open_app", false);
        Activity splash = start(mCtx.getPackageManager().getLaunchIntentForPackage(mCtx.getPackageName()));
        // Nothing is started at 900 ms, but main is started by 1100 ms, which places the splash
        // delay between 0.9 and 1.1 s.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchWithNotificationsOffRemindsToTurnThemOn() throws Exception {
        // Notifications are turned off before main is created, so main's check sees them off from
        // the start.
        shadowOf(mCtx.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Activity main = start(new Intent(mCtx, MainActivity.class));
        Intent started = next(main);
        // Main may start several activities; intents are consumed until the dialog host appears,
        // and started is null if the queue runs out first.
        while (started != null && (started.getComponent() == null
                || !DialogFragmentActivity.class.getName().equals(started.getComponent().getClassName()))) {
            started = next(main);
        }
        assertNotNull("dialog host started", started);
        FragmentActivity dialogs = (FragmentActivity) start(started);
        // The reminder is the fragment tagged "dialog" in the dialog host.
        waitFor(() -> dialogs.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NotificationAuthDialogFragment);
    }

    @Test
    public void linksArriveWhereTheyShould() throws Exception {
        String tag = "tuding://detail-tag?id=1&targetTemplateId=2";
        // The intent names no component, so start resolves it through the manifest, and it must
        // reach LinkActivity.
        Activity link = start(new Intent(Intent.ACTION_VIEW, Uri.parse(tag)));
        assertTrue(link instanceof LinkActivity);
        Intent proxied = next(link);
        // LinkActivity either shows the dialog itself or forwards the link to main as an extra,
        // which is built here; hashTagDialog searches every tracked activity, so both paths pass.
        if (proxied != null) {
            // no screen open yet: the main screen takes the link and shows the dialog itself
            assertEquals(tag, proxied.getStringExtra(MainActivity.EXTRA_PROXY_URI));
            start(proxied);
        }
        waitFor(() -> hashTagDialog() != null);
        // targetTemplateId=2 in the link must arrive as the dialog's arg_template_id.
        assertEquals(2, hashTagDialog().getArguments().getLong("arg_template_id"));
        // hashtag 1's templates arrive from the server and name the dialog
        waitFor(() -> ((TextView) hashTagDialog().requireView().findViewById(R.id.title)).getText().toString().contains("周末去哪儿"));

        // a main link the router doesn't know reaches no screen (it would come back to the router)
        assertNull(new Intent(Intent.ACTION_VIEW, Uri.parse("tuding://main/nowhere")).resolveActivity(mCtx.getPackageManager()));
        // The known main link reaches the router, which must start MainActivity with the query's
        // target_tab as an extra.
        Intent home = next(start(new Intent(Intent.ACTION_VIEW, Uri.parse("tuding://main/home?target_tab=tab_home"))));
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("tab_home", home.getStringExtra(MainActivity.EXTRA_TARGET_TAB));
    }

    @Test
    public void updateDialogOnlyForANewerVersion() throws Exception {
        // Resets the server to release 1, not forced, so the first check below must show no
        // dialog.
        publishRelease(1, "1.0.0", 0);
        Activity main = start(new Intent(mCtx, MainActivity.class));
        waitFor(() -> UpdateManager.getInstance().loadUpdateInfo() != null);
        assertNull(updateDialog());
        try {
            // A newer, forced release 2 is published, and postDelayedCheck with 0 delay rechecks
            // at once.
            publishRelease(2, "1.1.0", 1);
            UpdateManager.getInstance().postDelayedCheck(main, 0);
            waitFor(() -> updateDialog() != null);
            AlertDialog dialog = updateDialog();
            // The message is the release's desc: "release+1.1.0" in the form body decodes to
            // "release 1.1.0".
            assertEquals("release 1.1.0", shadowOf(dialog).getMessage().toString());
            // a forced update downloads the served package, then starts its install
            Ui.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            // The dialog's message view shows the download's state; once it reads 下载成功, the
            // application's next started intent must carry the APK MIME type.
            TextView message = dialog.findViewById(android.R.id.message);
            waitFor(() -> "下载成功".contentEquals(message.getText()));
            assertEquals("application/vnd.android.package-archive",
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getType());
        } finally {
            // Release 1 is restored even if the test fails, so later tests on the same server see
            // no newer version.
            publishRelease(1, "1.0.0", 0);
        }
    }

    /**
     * Intents without a component are resolved through the manifest first; a class that cannot be
     * loaded fails the test with an AssertionError.
     */
    private Activity start(Intent intent) {
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(mCtx.getPackageManager()));
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            // The controller is recorded before setup, so it is closed after the test even if
            // setup throws.
            mStarted.add(controller);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Consumes the intent: each call returns the next queued one, and null once the queue is
     * empty.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Fragment hashTagDialog() {
        // Searches every activity tracked by the activity manager for the hashtag dialog, tagged
        // with its simple class name, because it may be hosted by LinkActivity or by main.
        for (Activity a : com.melbelio.easylib.manager.ActivityManager.getInstance().getActivities()) {
            Fragment f = a instanceof FragmentActivity ? ((FragmentActivity) a).getSupportFragmentManager()
                    .findFragmentByTag(HashTagTemplateListDialogFragment.class.getSimpleName()) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private AlertDialog updateDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert dialog counts only while it is showing and its title equals the update
        // title string; any other dialog yields null.
        return d != null && d.isShowing() && mCtx.getString(R.string.update_new_version_title)
                .equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
    }

    /** Puts out a release on the server as the publishing side does; later update checks offer it. */
    private static void publishRelease(int version, String name, int forceUpdate) throws Exception {
        // The release is posted as a form body to the test server's publish endpoint.
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + "api/update/v1/publish").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("version=" + version + "&versionName=" + name + "&desc=release+" + name + "&forceUpdate=" + forceUpdate).getBytes(StandardCharsets.UTF_8));
        }
        // The publish succeeded only if the response body contains "code":200; anything else fails
        // the test here.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":200"));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 steps of 100 ms looper time plus 100 ms sleep; the final check decides, so the
        // test fails after about 10 s.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
