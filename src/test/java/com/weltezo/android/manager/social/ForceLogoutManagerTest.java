/*
 * Checks that a request made with a session the server has already ended logs the user out locally
 * and leads back to the main screen. The test logs in, ends the session through the API so the
 * client still holds it, then submits a nickname edit. It waits for the session dialog, checks
 * local login state and the dialog text, and taps the positive button to see MainActivity started
 * from the edit screen.
 */
package com.weltezo.android.manager.social;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.draratro.android.http.ApiManager;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.MainActivity;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.module.other.view.UpdateUserSingleTextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class ForceLogoutManagerTest {

    @Test
    public void serverRejectingSessionForcesLogout() throws Exception {
        Ui.host();
        Ui.login("13800000003");
        // the session ends on the server's side only
        ApiManager.getInstance().getApiService().logout().blockingFirst();
        Activity edit = Robolectric.buildActivity(UpdateUserSingleTextActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.et_input)).setText("阿木木");
        Ui.tap(edit.findViewById(R.id.tv_end));

        // Requiring a positive button means the wait passes only for a dialog that carries one,
        // not for any earlier dialog without it.
        Ui.waitFor("session dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.positive) != null);
        // The local session must already be cleared by the time the dialog shows.
        assertEquals(false, UserSession.getInstance().isLoggedIn());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.session_invalid), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.positive).performClick();
        // The positive button starts MainActivity from the edit screen itself.
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }
}
