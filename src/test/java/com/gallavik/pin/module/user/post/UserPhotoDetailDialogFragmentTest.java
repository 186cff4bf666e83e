/*
 * Reaches one's own user page from the home screen with Ui.tap and works the photo dialog there.
 * openOwnPage taps the mine entry, passes over intents without a component, and builds
 * UserActivity. find searches a fragment manager depth first through added fragments' child
 * managers. tapLike scrolls the dialog's list until a position is bound, then taps its like. One
 * test deletes the first own poster and checks the server and the grid; the other likes three
 * posters, unlikes two in the dialog, likes one back, and checks the order of the list.
 */
package com.gallavik.pin.module.user.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.http.APIService;
import com.draratro.android.http.ApiManager;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.MainActivity;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;
import com.gallavik.pin.module.user.userinfo.User;
import com.gallavik.pin.module.user.userinfo.UserActivity;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.List;

/** One's own page, reached as a finger would: home → mine entry → a poster → its dialog. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class UserPhotoDetailDialogFragmentTest {

    @Test
    public void deleteOwnPosterRemovesItFromServerAndUserPage() throws Exception {
        Ui.host();
        User me = Ui.login("13800000002");
        APIService api = ApiManager.getInstance().getApiService();
        // Page 1 of the user's posters, 20 per page, is read before the page opens so the grid
        // count can be compared with it.
        List<UserPhoto> mine = api.getUserPublishPhotos(me.userId, 1, 20).blockingFirst().data.list;

        FragmentActivity page = openOwnPage();
        UserPosterListFragment[] posters = new UserPosterListFragment[1];
        RecyclerView[] grid = new RecyclerView[1];
        Ui.waitFor("own posters", () -> (posters[0] = find(page.getSupportFragmentManager(), UserPosterListFragment.class)) != null
                && posters[0].getView() != null
                && (grid[0] = posters[0].getView().findViewById(R.id.recycler_view)).getChildCount() == mine.size());
        Ui.tap(grid[0].getChildAt(0));

        View[] delete = new View[1];
        Ui.waitFor("photo dialog with delete", () -> {
            Fragment f = find(page.getSupportFragmentManager(), UserPhotoDetailDialogFragment.class);
            RecyclerView list = f != null && f.getView() != null ? f.getView().findViewById(R.id.photo_list) : null;
            RecyclerView.ViewHolder holder = list != null ? list.findViewHolderForAdapterPosition(0) : null;
            delete[0] = holder != null ? holder.itemView.findViewById(R.id.delete) : null;
            return delete[0] != null && delete[0].isShown();
        });
        int[] xy = new int[2];
        delete[0].getLocationInWindow(xy);
        // The delete button must lie vertically inside the window for a finger to reach it.
        assertTrue("delete at " + xy[1], xy[1] >= 0 && xy[1] + delete[0].getHeight() <= delete[0].getRootView().getHeight());
        Ui.tap(delete[0]);

        int gone = mine.get(0).photoId;
        // Polls page 1 until no poster has the deleted id.
        Ui.waitFor("gone from the server", () -> api.getUserPublishPhotos(me.userId, 1, 20).blockingFirst().data.list.stream()
                .noneMatch(p -> p.photoId == gone));
        // The grid's adapter must shrink by exactly one.
        Ui.waitFor("gone from the user page", () -> grid[0].getAdapter().getItemCount() == mine.size() - 1);
    }

    /** Two liked posters unliked in the dialog, then the last one liked again: it goes back to its place. */
    @Test
    public void posterLikedAgainGoesBackToItsPlace() throws Exception {
        Ui.host();
        User me = Ui.login("13800000002");
        APIService api = ApiManager.getInstance().getApiService();
        // Likes posters 2, 3 and 5 for this user, and the liked tab is then expected to show
        // three.
        for (long photoId : new long[]{2, 3, 5}) {
            api.like(photoId, 1, 1).blockingFirst();
        }
        List<UserPhoto> liked = api.getUserLikePhotos(me.userId, 1, 20).blockingFirst().data.list;

        FragmentActivity page = openOwnPage();
        Ui.tap(page.findViewById(R.id.tab_like));
        // The view model behind the liked list; its count and dataList follow the unlikes and the
        // like back.
        UserLikeListViewModel likes = VmProviders.of(page).get(UserLikeListViewModel.class);
        RecyclerView[] grid = new RecyclerView[1];
        Ui.waitFor("liked posters", () -> {
            UserLikeListFragment f = find(page.getSupportFragmentManager(), UserLikeListFragment.class);
            grid[0] = f != null && f.getView() != null ? f.getView().findViewById(R.id.recycler_view) : null;
            return grid[0] != null && grid[0].isShown() && grid[0].getChildCount() == 3;
        });
        grid[0].getChildAt(1).performClick(); // the host draws no pager scroll, so the page has not slid under a finger
        // With liked posters A, B and C, position 1 unlikes B (count 2), position 2 unlikes C
        // (count 1), and position 2 again likes C (count 2). The dialog still reaches C at
        // position 2 after B is unliked, and the list ends as A then C.
        tapLike(page, 1);
        Ui.waitFor("second unliked", () -> likes.getCount() == 2);
        tapLike(page, 2);
        Ui.waitFor("third unliked", () -> likes.getCount() == 1);
        tapLike(page, 2);
        Ui.waitFor("third liked again", () -> likes.getCount() == 2);
        List<UserPhoto> shown = likes.getBindingValue("dataList");
        assertEquals(liked.get(0).photoId, shown.get(0).photoId);
        assertEquals(liked.get(2).photoId, shown.get(1).photoId);
    }

    /** Home → mine entry → one's own page, as a finger goes. */
    private static FragmentActivity openOwnPage() throws Exception {
        // Each call builds a new MainActivity and waits until the mine entry is shown.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor("mine entry", () -> home.findViewById(R.id.iv_mine_entry) != null && home.findViewById(R.id.iv_mine_entry).isShown());
        Ui.tap(home.findViewById(R.id.iv_mine_entry));
        Intent user = Shadows.shadowOf(home).getNextStartedActivity();
        // Started intents with no component are passed over until the user page's intent comes.
        while (user.getComponent() == null) { // the home asks for permissions first
            user = Shadows.shadowOf(home).getNextStartedActivity();
        }
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        return Robolectric.buildActivity(UserActivity.class, user).setup().get();
    }

    /** Taps the like of the dialog's poster at the position, brought into view as a swipe would. */
    private static void tapLike(FragmentActivity page, int position) throws Exception {
        View[] like = new View[1];
        Ui.waitFor("like of poster " + position, () -> {
            Fragment f = find(page.getSupportFragmentManager(), UserPhotoDetailDialogFragment.class);
            RecyclerView list = f != null && f.getView() != null ? f.getView().findViewById(R.id.photo_list) : null;
            RecyclerView.ViewHolder holder = list != null ? list.findViewHolderForAdapterPosition(position) : null;
            // If the list exists but the position is not bound, the list is scrolled to it so that
            // a later poll finds it.
            if (list != null && holder == null) {
                list.scrollToPosition(position);
            }
            like[0] = holder != null ? holder.itemView.findViewById(R.id.like) : null;
            return like[0] != null && like[0].isShown();
        });
        Ui.tap(like[0]);
    }

    /** The first fragment of the class, in the manager or in its fragments' own. */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            // Only added fragments are searched inside, and the first match in manager order is
            // returned.
            T found = cls.isInstance(f) ? cls.cast(f) : f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
