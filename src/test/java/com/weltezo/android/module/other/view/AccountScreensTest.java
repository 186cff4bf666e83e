/*
 * Checks the settings, nickname, description and feedback screens, with Ui.host run before each
 * test. Each test logs in with its own phone number where a session is needed, drives the screen
 * through taps, and then confirms the outcome on the server, through ApiManager or a raw HTTP
 * request, or through what the screen shows.
 */
package com.weltezo.android.module.other.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.draratro.android.http.ApiManager;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.MainActivity;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;
import com.gallavik.pin.module.user.userinfo.User;
import com.weltezo.android.manager.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;

/** Settings (logout), nickname and description edit and feedback screens against the replacement server. */
@RunWith(AppTestRunner.class)
public class AccountScreensTest {

    @Before
    public void setUp() {
        Ui.host();
    }

    @Test
    public void logoutEndsSession() throws Exception {
        // The session string is kept so the server can be asked about it after logout.
        String session = Ui.login("13800000001").session;
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tv_login_out).performClick();
        // The logout tap shows a confirmation dialog, and its positive button carries out the
        // logout.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positive).performClick();
        Ui.waitFor("logged out", () -> !UserSession.getInstance().isLoggedIn());
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // the server no longer knows the session
        String base = ApiManager.getInstance().getBaseUrl();
        // A plain HTTP request avoids the client's own session handling; a code of 404 in the JSON
        // body is what marks the session as unknown.
        try (InputStreamReader in = new InputStreamReader(new URL(base + "tuding/user/v1/getBaseInfo?sessionID=" + session).openStream())) {
            assertEquals(404, com.google.gson.JsonParser.parseReader(in).getAsJsonObject().get("code").getAsInt());
        }
    }

    @Test
    public void nicknameEditChangesItOnServer() throws Exception {
        User me = Ui.login("13800000002");
        Activity edit = Robolectric.buildActivity(UpdateUserSingleTextActivity.class).setup().get();
        // The clock's milliseconds give a suffix from 0 to 999, so the name likely differs from an
        // earlier run, for example 小鹿417.
        String name = "小鹿" + System.currentTimeMillis() % 1000;
        ((EditText) edit.findViewById(R.id.et_input)).setText(name);
        Ui.tap(edit.findViewById(R.id.tv_end));
        // The screen finishes once saving is done, so isFinishing marks a completed save.
        Ui.waitFor("saved", edit::isFinishing);
        // Read back from the server rather than from local state.
        assertEquals(name, ApiManager.getInstance().getApiService().getUserInfo(me.userId, true).blockingFirst().data.nickName);
    }

    /** A description the server refuses (its session has ended) shows the failure toast, not the success one. */
    @Test
    public void refusedDescriptionShowsFailureToast() throws Exception {
        Ui.login("13800000004");
        ApiManager.getInstance().getApiService().logout().blockingFirst();
        Activity edit = Robolectric.buildActivity(UpdateUserMultiTextActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.et_input)).setText("喜欢拍晚霞");
        Ui.tap(edit.findViewById(R.id.tv_end));
        Ui.waitFor("failure toast", () -> ShadowToast.showedToast(edit.getString(R.string.update_desc_failure)));
        // ShadowToast remembers every toast shown, so a success toast shown before the failure one
        // would still be caught here.
        assertFalse(ShadowToast.showedToast(edit.getString(R.string.update_desc_success)));
    }

    @Test
    public void feedbackReachesServer() throws Exception {
        // No login happens in this test before feedback is sent.
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Submitting with empty text must show the not-null error instead of sending.
        Ui.tap(feedback.findViewById(R.id.tv_end));
        TextView error = feedback.findViewById(R.id.tv_error_msg);
        Ui.waitFor("empty feedback refused", () -> error.isShown()
                && error.getText().toString().equals(feedback.getString(R.string.error_msg_not_null)));
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("模板再多一些");
        Ui.tap(feedback.findViewById(R.id.tv_end));
        // the screen closes only on the server's success answer
        Ui.waitFor("submitted", feedback::isFinishing);
    }
}
