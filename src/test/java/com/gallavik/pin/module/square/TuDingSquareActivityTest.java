package com.gallavik.pin.module.square;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.http.APIService;
import com.draratro.android.http.ApiManager;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;
import com.gallavik.pin.widgets.MultiLinesGridLayout;
import com.gallavik.pin.module.user.login.LoginActivity;
import com.gallavik.pin.module.user.post.UserPhoto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class TuDingSquareActivityTest {
    private APIService mApi;

    @Before
    public void setUp() {
        Ui.host();
        mApi = ApiManager.getInstance().getApiService();
    }

    /** Opens the square, taps its first photo and, in the photo dialog, the like button. */
    private void likeFirstPhoto() throws Exception {
        TuDingSquareActivity activity = Robolectric.buildActivity(TuDingSquareActivity.class).setup().get();
        Ui.waitFor("square photos", () -> activity.findViewById(R.id.grid_layout) != null);
        ((MultiLinesGridLayout) activity.findViewById(R.id.grid_layout)).getVisibleImageViews().get(0).performClick();
        View[] like = new View[1];
        Ui.waitFor("photo dialog", () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                RecyclerView list = f instanceof PhotoDetailDialogFragment && f.getView() != null
                        ? f.getView().findViewById(R.id.photo_list) : null;
                like[0] = list != null && list.getChildCount() > 0 ? list.getChildAt(0).findViewById(R.id.like) : null;
            }
            return like[0] != null && like[0].isShown();
        });
        Thread.sleep(300); // the app takes one click per 300 ms
        like[0].performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void likeWhileLoggedInChangesCountOnServer() throws Exception {
        Ui.login("13800000002");
        UserPhoto before = mApi.getSquareList(1, 27).blockingFirst().data.list.get(0);
        likeFirstPhoto();
        int expected = before.likeNum + (before.isLiked == 1 ? -1 : 1);
        Ui.waitFor("like count on the server", () -> mApi.getPhotoDetail(before.photoId).blockingFirst().data.likeNum == expected);
    }

    @Test
    public void likeWhileLoggedOutOpensLogin() throws Exception {
        likeFirstPhoto();
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
