/*
 * Drives push messages end to end: a JSON body goes to DefaultAgooService as a started service
 * command, the posted notification is read from the shadow NotificationManager, and firing its
 * content intent leads to LinkActivity. The first test checks that LinkActivity starts an activity
 * whose data is the pushed link. The second checks that a link naming the notification tab, routed
 * back to MainActivity, leads to NotificationListActivity. Each hop is followed through the queue
 * of activity starts Robolectric records.
 */
package com.weltezo.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.draratro.android.LinkActivity;
import com.draratro.android.notification.view.NotificationListActivity;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.MainActivity;
import com.gallavik.pin.Ui;
import com.weltezo.android.message.service.DefaultAgooService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A push message handed to the Agoo service as the push channel would. */
@RunWith(AppTestRunner.class)
public class PushMessageTest {

    @Test
    public void pushPostsNotificationWhoseTapOpensTheLink() throws Exception {
        Ui.host();
        Application app = RuntimeEnvironment.getApplication();
        String link = "tuding://search?keyword=poster";
        // The link sits inside "exts" next to an id and type 2, and the title is what the
        // notification's title is compared with below.
        Intent push = new Intent(app, DefaultAgooService.class).putExtra("body", "{\"title\":\"图钉\",\"text\":\"有新评论\","
                + "\"exts\":{\"id\":\"m1\",\"type\":2,\"link\":\"" + link + "\"}}");
        // create() followed by startCommand(0, 1) stands for the system delivering one start
        // request with flags 0 and start id 1.
        Robolectric.buildService(DefaultAgooService.class, push).create().startCommand(0, 1);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The test polls rather than checking at once, so posting need not happen within the start
        // command itself.
        Ui.waitFor("notification posted", () -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("图钉", shadowOf(n).getContentTitle().toString());

        // Sending the PendingIntent only records the activity start on the shadow application, so
        // it is read back next.
        n.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(LinkActivity.class.getName(), tap.getComponent().getClassName());
        LinkActivity activity = Robolectric.buildActivity(LinkActivity.class, tap).setup().get();
        boolean opened = false;
        // Every queued start from LinkActivity is drained, and the test passes if any of them
        // carries the link as its data.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            opened |= link.equals(i.getDataString());
        }
        assertTrue("link opened", opened);
    }

    @Test
    public void notificationTabLinkOpensTheNotificationCentreOverTheOpenMainScreen() throws Exception {
        Ui.host();
        Application app = RuntimeEnvironment.getApplication();
        // MainActivity is opened first so the routed intent has an existing instance to reach.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent push = new Intent(app, DefaultAgooService.class).putExtra("body", "{\"title\":\"图钉\",\"text\":\"有新通知\","
                + "\"exts\":{\"id\":\"m2\",\"type\":2,\"link\":\"tuding://main/home?target_tab=tab_notification\"}}");
        Robolectric.buildService(DefaultAgooService.class, push).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Ui.waitFor("notification posted", () -> shadowOf(nm).size() == 1);
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        LinkActivity link = Robolectric.buildActivity(LinkActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent home = shadowOf(link).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        // the host delivers it as Android does: to the open main screen unless its launch mode is standard
        if (app.getPackageManager().getActivityInfo(home.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
            // newIntent hands the intent to the running instance, the way onNewIntent would
            // receive it.
            main.newIntent(home);
        } else {
            // With standard launch mode a fresh MainActivity is built from the intent instead.
            main = Robolectric.buildActivity(MainActivity.class, home).setup();
        }
        boolean opened = false;
        // Implicit starts have no component, so they are skipped before the class name is
        // compared.
        for (Intent i = shadowOf(main.get()).getNextStartedActivity(); i != null; i = shadowOf(main.get()).getNextStartedActivity()) {
            opened |= i.getComponent() != null && NotificationListActivity.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue("notification centre opened", opened);
    }
}
