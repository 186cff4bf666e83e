/*
 * Checks that the follow list started through ActivityNavigator shows a follow made moments
 * before. The test logs in by social login through the API and follows user 3 with FollowManager.
 * It then takes the intent the navigator started from the application's shadow, builds
 * UserListActivity from it and polls the window's shown text. texts gathers the visible text, and
 * waitFor idles the main looper until a condition holds or about ten seconds pass.
 */
package com.draratro.android.follow.userlist;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draratro.android.follow.FollowManager;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.AppTestRunner;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The follow list opened by the navigator shows whom the user follows, a new follow included. */
@RunWith(AppTestRunner.class)
public class UserListActivityTest {

    @Test
    public void followListShowsFollowedUsers() throws Exception {
        // Paused choreographer frames run at a 16 ms pace as the main looper is idled, which
        // waitFor does each round.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // seed user 4 (晴天) signs in with QQ and follows 小鹿; here 晴天 also follows 阿木 (user 3)
        UserSession.getInstance().setUser(ApiManager.getInstance().getApiService()
                .socialLogin(2, "qq_demo_openid_4", "token").compose(RxSchedulers.extractData()).blockingFirst());
        // A one-element array lets the subscriber lambda record the result, since the locals it
        // captures must be effectively final.
        Object[] followed = new Object[1];
        FollowManager.getInstance().follow(true, 3).subscribe(r -> followed[0] = r.data);
        waitFor(() -> followed[0] != null);

        Application app = RuntimeEnvironment.getApplication();
        ActivityNavigator.startUserFollowList(app, (int) UserSession.getInstance().getUserId());
        // Takes the intent the navigator just started, so the activity is built with the extras it
        // set.
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("我的关注") && texts(root).contains("阿木") && texts(root).contains("小鹿"));
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Only shown TextViews count, each text followed by a newline.
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 100 rounds, each idling the main looper 100 ms and sleeping 100 ms; the final
        // assert fails the test if the condition still does not hold.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
