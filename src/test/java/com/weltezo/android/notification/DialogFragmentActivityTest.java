/*
 * Checks the notification permission dialog that DialogFragmentActivity shows under the tag
 * "dialog". open() turns notifications off on the shadow NotificationManager, asks
 * ActivityNavigator for the dialog with the "comment" source, builds the recorded activity and
 * waits for the fragment; both tests start from it. One test taps skip at once; the other
 * recreates the activity first and checks the fragment is restored only once and that skip still
 * finishes the activity.
 */
package com.weltezo.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;

import androidx.fragment.app.DialogFragment;

import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;
import com.weltezo.android.util.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The notification permission dialog, queued in DialogFragmentActivity. */
@RunWith(AppTestRunner.class)
public class DialogFragmentActivityTest {

    @Test
    public void permissionDialogOpensAndSkipClosesActivity() throws Exception {
        DialogFragmentActivity activity = open().get();

        // The fragment is found by the tag the activity uses, and its class confirms it is the
        // permission dialog.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(fragment instanceof NotificationAuthDialogFragment);
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        // tv_cancel is the skip button, which must dismiss the dialog and finish the hosting
        // activity.
        dialog.findViewById(R.id.tv_cancel).performClick();
        Ui.waitFor("activity finished", activity::isFinishing);
        // The dialog must be gone once the activity is finishing.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void permissionDialogStaysOneWhenTheScreenTurnsAndSkipStillClosesActivity() throws Exception {
        ActivityController<DialogFragmentActivity> controller = open();
        ShadowChoreographer.setPaused(false); // frames drawn at once (the paced one pending first),
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // so the rebuilt window is up when recreate() looks
        // recreate() rebuilds the activity as on a configuration change, and the fragment manager
        // restores the saved fragment.
        controller.recreate();
        DialogFragmentActivity turned = controller.get();
        Ui.waitFor("dialog shown again", () -> turned.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        // Exactly one dialog fragment: a second would mean a new dialog was queued on top of the
        // restored one.
        assertEquals(1, turned.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NotificationAuthDialogFragment).count());

        Dialog dialog = ((DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_cancel).performClick();
        Ui.waitFor("activity finished", turned::isFinishing);
    }

    /** Notifications are off, so a comment's publish queues the permission dialog. */
    private static ActivityController<DialogFragmentActivity> open() throws Exception {
        Ui.host();
        Application app = RuntimeEnvironment.getApplication();
        // Notifications are turned off before navigating, so they are already off when the dialog
        // is requested.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        ActivityNavigator.startNotificationAuthDialog(app, "comment");
        ActivityController<DialogFragmentActivity> controller = Robolectric.buildActivity(DialogFragmentActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // setup() alone is not relied on to have added the fragment; the wait polls until it is
        // found.
        Ui.waitFor("dialog shown", () -> controller.get().getSupportFragmentManager().findFragmentByTag("dialog") != null);
        return controller;
    }
}
