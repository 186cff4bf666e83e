package com.weltezo.android.notification;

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

/** The notification permission dialog, queued in DialogFragmentActivity. */
@RunWith(AppTestRunner.class)
public class DialogFragmentActivityTest {

    @Test
    public void permissionDialogOpensAndSkipClosesActivity() throws Exception {
        Ui.host();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        ActivityNavigator.startNotificationAuthDialog(app, "comment");
        DialogFragmentActivity activity = Robolectric.buildActivity(DialogFragmentActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Ui.waitFor("dialog shown", () -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);

        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(fragment instanceof NotificationAuthDialogFragment);
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_cancel).performClick();
        Ui.waitFor("activity finished", activity::isFinishing);
        assertFalse(dialog.isShowing());
    }
}
