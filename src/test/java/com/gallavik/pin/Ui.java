package com.gallavik.pin;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.draratro.android.http.ApiManager;
import com.gallavik.pin.module.user.userinfo.User;
import com.melbelio.easylib.manager.ActivityManager;
import com.weltezo.android.db.QrDatabase;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.ViewUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The host's part for screen tests (as in AppStart), waits, and the server's printed verify codes. */
public final class Ui {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                synchronized (OUT) {
                    OUT.write(b);
                }
            }
        }, true));
    }

    private Ui() {
    }

    /**
     * Paced frames and OpenGL ES 2, as AppStart sets them. The app starts as a fresh process would:
     * no activities of an earlier test in its ActivityManager, nobody logged in, no click just taken,
     * an empty database.
     */
    public static void host() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        Context ctx = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        ActivityManager.getInstance().finishAll();
        // The click throttle reads the host clock, which starts anew for each test.
        ViewUtils.lastClickTime = 0;
        // A fresh install's database, not the one an earlier test opened (and wrote drafts into).
        ReflectionHelpers.setStaticField(QrDatabase.class, "sInstance", null);
        if (UserSession.getInstance().isLoggedIn()) {
            UserSession.getInstance().logout();
        }
    }

    /** Runs the main looper with real time until the condition holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Taps the view as a finger would: down and up at its centre, through its window. Taps come
     * 300 ms apart (the app takes one click per 300 ms), on real time and on the host's.
     */
    public static void tap(View view) throws InterruptedException {
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS); // frames lay it out
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // a view in a scrolling container (an app bar, a list) clicks a moment after the finger lifts
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** What the app and the server printed so far (the server prints the records it keeps). */
    public static String printed() {
        synchronized (OUT) {
            return OUT.toString();
        }
    }

    /** The last code the server printed for the phone number (no SMS goes out). */
    public static String lastCode(String phone) {
        String text = printed();
        Matcher m = Pattern.compile("verify code for " + phone + " \\([a-z ]+\\): (\\d{6})").matcher(text);
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** Logs in through the login endpoints and keeps the user in UserSession, as LoginViewModel does. */
    public static User login(String phone) {
        ApiManager.getInstance().getApiService().getLoginVerifyCode(phone).blockingFirst();
        User user = ApiManager.getInstance().getApiService().loginByPhone(phone, lastCode(phone)).blockingFirst().data;
        UserSession.getInstance().setUser(user);
        return user;
    }
}
