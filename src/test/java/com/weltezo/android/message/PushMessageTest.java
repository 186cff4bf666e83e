package com.weltezo.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.draratro.android.LinkActivity;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.Ui;
import com.weltezo.android.message.service.DefaultAgooService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A push message handed to the Agoo service as the push channel would. */
@RunWith(AppTestRunner.class)
public class PushMessageTest {

    @Test
    public void pushPostsNotificationWhoseTapOpensTheLink() throws Exception {
        Ui.host();
        Application app = RuntimeEnvironment.getApplication();
        String link = "tuding://search?keyword=poster";
        Intent push = new Intent(app, DefaultAgooService.class).putExtra("body", "{\"title\":\"图钉\",\"text\":\"有新评论\","
                + "\"exts\":{\"id\":\"m1\",\"type\":2,\"link\":\"" + link + "\"}}");
        Robolectric.buildService(DefaultAgooService.class, push).create().startCommand(0, 1);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Ui.waitFor("notification posted", () -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("图钉", shadowOf(n).getContentTitle().toString());

        n.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(LinkActivity.class.getName(), tap.getComponent().getClassName());
        LinkActivity activity = Robolectric.buildActivity(LinkActivity.class, tap).setup().get();
        boolean opened = false;
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            opened |= link.equals(i.getDataString());
        }
        assertTrue("link opened", opened);
    }
}
