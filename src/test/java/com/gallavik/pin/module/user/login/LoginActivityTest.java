/*
 * Drives the login screen against the server with a phone number and a code. setUp builds
 * LoginActivity and waits for its form. typeCode fills in the phone, taps send, waits until
 * Ui.lastCode reports a code for that number, and types either that code or a given one. The tests
 * check the session after login, registration of an unused number, local refusal of a short
 * number, the social-login fragment count after the screen is rebuilt, and the error shown for a
 * wrong code.
 */
package com.gallavik.pin.module.user.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;
import com.gallavik.pin.module.user.userinfo.UserActivity;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.ActivityNavigator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {
    /**
     * The controller is kept so a test can recreate the activity, while mActivity stays the
     * instance from the first build.
     */
    private ActivityController<LoginActivity> mController;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        Ui.host();
        mController = Robolectric.buildActivity(LoginActivity.class).setup();
        mActivity = mController.get();
        Ui.waitFor("login form", () -> mActivity.findViewById(R.id.et_phone) != null);
    }

    /** Types the phone number, asks for a code, and types the given code (or the one the server issued). */
    private void typeCode(String phone, String code) throws Exception {
        ((EditText) mActivity.findViewById(R.id.et_phone)).setText(phone);
        mActivity.findViewById(R.id.tv_send_code).performClick();
        // The code is typed only after the server has issued one for this number.
        Ui.waitFor("code sent", () -> Ui.lastCode(phone) != null);
        ((EditText) mActivity.findViewById(R.id.et_code)).setText(code != null ? code : Ui.lastCode(phone));
    }

    @Test
    public void loginWithIssuedCodeShowsUserPage() throws Exception {
        typeCode("13800000003", null);
        // Success means a session exists and the login screen has begun finishing.
        Ui.waitFor("logged in and closed", () -> UserSession.getInstance().isLoggedIn() && mActivity.isFinishing());
        assertEquals(3, UserSession.getInstance().getUserId());

        // The user page is opened from the session's user and then checked for the description and
        // the text of the post-count tab.
        ActivityNavigator.startUserActivity(RuntimeEnvironment.getApplication(), UserSession.getInstance().getUser());
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(UserActivity.class, started).setup().get();
        // the user's description, and the count of their posts on the server
        Ui.waitFor("user page", () -> ((TextView) page.findViewById(R.id.tv_desc)).getText().toString().equals("爱旅行的摄影师")
                && ((TextView) page.findViewById(R.id.tab_emotion)).getText().toString().equals("作品2"));
    }

    @Test
    public void newNumberRegisters() throws Exception {
        // The milliseconds modulo 89999999, plus 10000000, always give eight digits, from 10000000
        // to 99999998, so the number has eleven digits; for example, 139 followed by 12345678.
        typeCode("139" + (10000000 + System.currentTimeMillis() % 89999999), null);
        Ui.waitFor("registered and closed", () -> UserSession.getInstance().isLoggedIn() && mActivity.isFinishing());
        assertTrue(UserSession.getInstance().getUserId() > 4);
    }

    @Test
    public void shortPhoneIsRefused() throws Exception {
        EditText phone = mActivity.findViewById(R.id.et_phone);
        phone.setText("1380000");
        // Seven digits keep the send button disabled, and pressing done still runs the check and
        // shows phone_invalid.
        assertTrue(!mActivity.findViewById(R.id.tv_send_code).isEnabled());
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TextView error = mActivity.findViewById(R.id.tv_error_msg);
        Ui.waitFor("phone refused", () -> error.isShown() && error.getText().toString().equals(mActivity.getString(R.string.phone_invalid)));
    }

    @Test
    public void turnedScreenKeepsOneRowOfSocialLogins() throws Exception {
        ShadowChoreographer.setPaused(false); // frames drawn at once (the paced one pending first),
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // so the rebuilt window is up when recreate() looks
        mController.recreate();
        List<Fragment> forms = mController.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LoginFragment).collect(Collectors.toList());
        // Waits until every LoginFragment has attached its social fragment under that tag;
        // allMatch is true for an empty list, so the next line asserts that the list is not empty.
        Ui.waitFor("social logins shown", () -> forms.stream().allMatch(f -> f.getChildFragmentManager().findFragmentByTag("SocialLoginFragment") != null));
        assertTrue(!forms.isEmpty());
        for (Fragment form : forms) {
            // Each form must hold exactly one social fragment after recreation.
            assertEquals(1, form.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof SocialLoginFragment).count());
        }
    }

    @Test
    public void wrongCodeShowsMessage() throws Exception {
        // A fixed code is typed instead of the issued one, so an error containing 验证码 must show
        // and the session must stay logged out.
        typeCode("13800000004", "000000");
        TextView error = mActivity.findViewById(R.id.tv_error_msg);
        Ui.waitFor("error shown", () -> error.isShown() && error.getText().toString().contains("验证码"));
        assertTrue(!UserSession.getInstance().isLoggedIn());
    }
}
