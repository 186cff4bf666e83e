package com.gallavik.pin.lib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draratro.android.http.APIService;
import com.draratro.android.http.ApiManager;
import com.draratro.android.notification.view.InteractNotifyListActivity;
import com.draratro.android.notification.viewmodel.InteractNotifyListViewModel;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.module.user.userinfo.User;
import com.weltezo.android.manager.UserSession;

import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A screen on WeltezoBaseActivity (the interaction notices) gets its view model from its generic
 * type, and the view model's loading states show the loading, error, empty and content views.
 */
@RunWith(AppTestRunner.class)
public class WeltezoBaseActivityTest {

    @After
    public void tearDown() {
        UserSession.getInstance().logout();
    }

    @Test
    public void viewModelDrivesLoadingErrorEmptyAndContent() throws Exception {
        UserSession.getInstance().logout();
        APIService api = ApiManager.getInstance().getApiService();
        ActivityController<InteractNotifyListActivity> controller =
                Robolectric.buildActivity(InteractNotifyListActivity.class).create();
        InteractNotifyListActivity activity = controller.get();
        // The request is out, its answer not yet delivered: loading.
        assertShown(activity, 3);
        assertEquals(ListPageViewModel.State.STATE_INIT_REFRESHING,
                new ViewModelProvider(activity).get(InteractNotifyListViewModel.class).getLoadingState());

        // Logged out, the server refuses the list: the error view with its retry button.
        controller.start().postCreate(null).resume().visible();
        waitFor(() -> activity.getViewDelegate().getStateView(1).isShown());
        assertShown(activity, 1);

        // Logged in as a user nobody has noticed yet, retry gives the empty view.
        User quiet = api.aliPhoneLogin("13800000004").blockingFirst().data;
        UserSession.getInstance().setUser(quiet);
        activity.findViewById(R.id.btn_error).performClick();
        waitFor(() -> activity.getViewDelegate().getStateView(2).isShown());
        assertShown(activity, 2);

        // Another user follows them; the empty view's button reloads and the notice is listed.
        UserSession.getInstance().setUser(api.aliPhoneLogin("13800000003").blockingFirst().data);
        assertTrue(api.follow(4, 3, 1).blockingFirst().isOK());
        UserSession.getInstance().setUser(quiet);
        activity.findViewById(R.id.tv_empty).performClick();
        ViewGroup list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        assertShown(activity, 0);
        assertTrue(texts(list).contains("阿木"));
    }

    /** Only the view of state is shown (0 content, 1 error, 2 empty, 3 loading). */
    private static void assertShown(WeltezoBaseActivity<?> activity, int state) {
        for (int s = 0; s <= 3; s++) {
            assertEquals("state " + s, s == state,
                    activity.getViewDelegate().getStateView(s).getVisibility() == View.VISIBLE);
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i))).append('|');
            }
        }
        return sb.toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }
}
