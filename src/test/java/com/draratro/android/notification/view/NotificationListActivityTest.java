/*
 * Tests the notification screens against the test server. The first test has user 3 comment on
 * article 7, then logs in as user 2 and watches the unread total from NotificationUnreadManager
 * until it is positive. It then opens the list through the app's navigator, waits for the comment
 * to appear and for the total to fall to zero. The second test opens the system notice list,
 * clicks the welcome notice's row, and drains started intents until one carries the expected link.
 */
package com.draratro.android.notification.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.draratro.android.http.ApiManager;
import com.draratro.android.notification.NotificationUnreadManager;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.Ui;
import com.weltezo.android.util.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The notification centre and the system notices against the replacement server. */
@RunWith(AppTestRunner.class)
public class NotificationListActivityTest {

    /** A comment on user 2's article shows in user 2's list, and opening the list clears the unread count. */
    @Test
    public void listShowsServerNoticesAndClearsUnread() throws Exception {
        Ui.host();
        Ui.login("13800000003");
        // The comment is posted while user 3 is logged in, so user 2, who logs in next, is the one
        // who receives the notice.
        ApiManager.getInstance().getApiService().publishComment(7, 1, "晚餐看起来真香", "", 0).blockingFirst();
        Ui.login("13800000002");
        // A one-element array lets the watcher lambda write the value; -1 means no report yet, so
        // the wait needs a real positive count.
        int[] unread = {-1};
        NotificationUnreadManager.getInstance().addTotalCountWatcher((property, value) -> unread[0] = value);
        Ui.waitFor("unread counted", () -> unread[0] > 0);

        Application app = RuntimeEnvironment.getApplication();
        ActivityNavigator.startNotificationList(app);
        // The navigator's intent is taken from the application's started queue and used to build
        // the activity, so the list opens with the same extras a real launch would carry.
        Activity activity = Robolectric.buildActivity(NotificationListActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Ui.waitFor("notice shown", () -> find(activity, "晚餐看起来真香") != null);
        // Opening the list must push the unread total to zero through the same watcher.
        Ui.waitFor("unread cleared", () -> unread[0] == 0);
    }

    /** Tapping a system notice opens its link. */
    @Test
    public void systemNoticeOpensItsLink() throws Exception {
        Ui.host();
        Activity activity = Robolectric.buildActivity(SystemNotifyListListActivity.class).setup().get();
        Ui.waitFor("notice shown", () -> find(activity, "欢迎来到图钉") != null);
        View row = find(activity, "欢迎来到图钉");
        // Climbs from the matched text view to the view that is a direct child of the
        // RecyclerView, which is the row that gets clicked.
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        boolean[] opened = {false};
        Ui.waitFor("link opened", () -> {
            // Each poll drains every queued intent and ORs in the match, so a matching intent seen
            // in an earlier poll still counts.
            for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
                opened[0] |= "tuding://edit-poster".equals(i.getDataString());
            }
            return opened[0];
        });
    }

    /**
     * Uses the framework's text search, which matches text that contains the string, ignoring
     * case, and returns the first match or null.
     */
    private static View find(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.isEmpty() ? null : views.get(0);
    }
}
