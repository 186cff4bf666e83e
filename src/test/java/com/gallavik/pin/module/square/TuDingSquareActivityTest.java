/*
 * Exercises the photo square and its photo detail dialog against the test server, using Ui.tap so
 * that tapped views must be shown and reachable. openFirstPhoto builds the square once per test,
 * waits for the grid's first visible image, taps it and returns the dialog's first row. dialogRow
 * polls for a PhotoDetailDialogFragment row at a position, and report drives the more button, the
 * single menu row and the first reason. Tests compare the screen with server state read through
 * the same APIService: like counts, the picked template, the report line the stub server prints,
 * and the lists in TuDingSquareViewModel.
 */
package com.gallavik.pin.module.square;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;
import com.draratro.android.http.APIService;
import com.draratro.android.http.ApiManager;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;
import com.gallavik.pin.module.edit.poster.PosterEditActivity;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.user.login.LoginActivity;
import com.gallavik.pin.module.user.post.UserPhoto;
import com.gallavik.pin.widgets.MultiLinesGridLayout;
import com.zhihu.matisse.MatisseTest;
import com.zhihu.matisse.internal.ui.widget.MediaGrid;
import com.zhihu.matisse.ui.TdMatisseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The square and its photo dialog, tapped as a finger would (Ui.tap) against the server. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TuDingSquareActivityTest {
    private APIService mApi;
    /**
     * Built lazily by openFirstPhoto and then kept, so a second call in the same test reopens the
     * dialog from the same square.
     */
    private TuDingSquareActivity mActivity;

    @Before
    public void setUp() {
        Ui.host();
        mApi = ApiManager.getInstance().getApiService();
    }

    /** Opens the square (once), taps its first picture and returns the photo dialog's row for it. */
    private View openFirstPhoto() throws Exception {
        if (mActivity == null) {
            mActivity = Robolectric.buildActivity(TuDingSquareActivity.class).setup().get();
        }
        MultiLinesGridLayout[] grid = new MultiLinesGridLayout[1];
        // The grid is assigned inside the condition, so the caller taps the view from the last
        // lookup.
        Ui.waitFor("square pictures", () -> (grid[0] = mActivity.findViewById(R.id.grid_layout)) != null
                && !grid[0].getVisibleImageViews().isEmpty() && grid[0].getVisibleImageViews().get(0).isShown());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a frame lays the list out
        // three rows of square cells: the grid is higher than wide, not a sliver
        assertTrue("grid " + grid[0].getWidth() + "x" + grid[0].getHeight(), grid[0].getHeight() >= grid[0].getWidth());
        Ui.tap(grid[0].getVisibleImageViews().get(0));
        return dialogRow(0);
    }

    /** The photo dialog's row at a position of its gallery, once its buttons show. */
    private View dialogRow(int position) throws Exception {
        View[] row = new View[1];
        // The row is reassigned for each fragment in the manager, and the wait ends only when that
        // row's like button is shown, meaning the dialog has bound the position.
        Ui.waitFor("photo dialog", () -> {
            for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
                RecyclerView list = f instanceof PhotoDetailDialogFragment && f.getView() != null
                        ? f.getView().findViewById(R.id.photo_list) : null;
                RecyclerView.ViewHolder holder = list != null ? list.findViewHolderForAdapterPosition(position) : null;
                row[0] = holder != null ? holder.itemView : null;
            }
            return row[0] != null && row[0].findViewById(R.id.like).isShown();
        });
        return row[0];
    }

    /** more → 举报 → the first reason, by finger; returns that reason. */
    private static String report(View more) throws Exception {
        assertOnScreen(more);
        Ui.tap(more);
        RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // The more menu must hold exactly one row, the report entry, which is tapped next.
        Ui.waitFor("menu rows", () -> menu.getChildCount() == 1);
        Ui.tap(menu.getChildAt(0));
        Dialog reasons = ShadowDialog.getLatestDialog();
        ListView list = reasons.findViewById(R.id.lv_content);
        assertTrue(list != null && list.getChildCount() > 0);
        Ui.tap(list.getChildAt(0));
        // The first reason in the list is taken to be the first entry of report_reason, and that
        // string is returned so callers can look for it in the server output.
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.report_reason)[0];
    }

    /** The view is inside its window: a finger can reach it. */
    private static void assertOnScreen(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        View window = view.getRootView();
        // The view must be shown, start at or below the window's top, and end within the window's
        // height and width.
        assertTrue(view + " at " + xy[1] + " in " + window.getHeight(), view.isShown() && xy[1] >= 0
                && xy[1] + view.getHeight() <= window.getHeight() && xy[0] + view.getWidth() <= window.getWidth());
    }

    private static UserPhoto first(APIService api) {
        // The first poster of page 1, at 27 per page, which is the page size the duplicate test
        // relies on.
        return api.getSquareList(1, 27).blockingFirst().data.list.get(0);
    }

    @Test
    public void likeWhileLoggedInChangesCountOnServer() throws Exception {
        Ui.login("13800000002");
        UserPhoto before = first(mApi);
        View like = openFirstPhoto().findViewById(R.id.like);
        assertOnScreen(like);
        Ui.tap(like);
        // A tap toggles the like, so a liked poster loses one and any other poster gains one; for
        // likeNum 5 and isLiked 1, the expected count is 4.
        int expected = before.likeNum + (before.isLiked == 1 ? -1 : 1);
        Ui.waitFor("like count on the server", () -> mApi.getPhotoDetail(before.photoId).blockingFirst().data.likeNum == expected);
    }

    @Test
    public void likeWhileLoggedOutOpensLogin() throws Exception {
        // There is no Ui.login here, so tapping like must start LoginActivity instead of changing
        // a count.
        Ui.tap(openFirstPhoto().findViewById(R.id.like));
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** 用这个模板 opens the picker; the picture picked there opens the editor with the photo's template. */
    @Test
    public void useTemplateOpensEditorWithIt() throws Exception {
        // Storage and camera permissions are granted, and a sample picture is placed under the
        // app's external files for the picker to list.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        File picture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/IMG_0002.png");
        MatisseTest.addPhoto(picture);
        UserPhoto photo = first(mApi);
        View apply = openFirstPhoto().findViewById(R.id.apply);
        assertOnScreen(apply);
        Ui.tap(apply);
        Intent pick = Shadows.shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TdMatisseActivity.class.getName(), pick.getComponent().getClassName());
        TdMatisseActivity picker = Robolectric.buildActivity(TdMatisseActivity.class, pick).setup().get();
        MediaGrid[] cell = new MediaGrid[1];
        // The picker cell is found by the sample tag string and kept by the assignment for the
        // tap.
        Ui.waitFor("picture in the picker", () -> (cell[0] = MatisseTest.find(picker.getWindow().getDecorView(),
                picker.getString(R.string.matisse_sample_tag))) != null);
        Ui.tap(cell[0]);
        Intent editor = Shadows.shadowOf(picker).getNextStartedActivity();
        assertEquals(PosterEditActivity.class.getName(), editor.getComponent().getClassName());
        // The editor intent carries the photo's template as the parcelable arg_template.
        assertEquals(photo.templateInfo.templateId, ((Template) editor.getParcelableExtra("arg_template")).templateId);
    }

    /** more → 举报 → a reason: the report reaches the server; the first cell then opens the poster it shows. */
    @Test
    public void reportFromMoreMenuReachesServer() throws Exception {
        Ui.login("13800000003");
        UserPhoto photo = first(mApi);
        // The second poster of page 1, which must move to the front once the first poster is
        // reported.
        UserPhoto next = mApi.getSquareList(1, 27).blockingFirst().data.list.get(1);
        String reason = report(openFirstPhoto().findViewById(R.id.more));
        // The stub server prints each report it receives, and the wait matches the line up to the
        // reason, with bizType 1 and the photo's id.
        Ui.waitFor("report on the server", () -> Ui.printed().contains("[stubserver] report: {\"bizType\":1,\"bizId\":"
                + photo.photoId + ",\"reason\":\"" + reason + "\""));
        TuDingSquareViewModel vm = VmProviders.of(mActivity).get(TuDingSquareViewModel.class);
        // Once the reported poster leaves the view model's list, the former second poster is the
        // first entry.
        Ui.waitFor("poster gone from the grid", () -> ((List<UserPhoto>) vm.getBindingValue("dataList")).get(0).photoId == next.photoId);
        openFirstPhoto();
        for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PhotoDetailDialogFragment) {
                // Reopening the first cell must open the dialog at an index whose entry is that
                // new first poster.
                assertEquals(next.photoId, vm.getSquareList().get(f.getArguments().getInt("arg_index")).photoId);
            }
        }
    }

    /**
     * A poster published while the square is open shifts page 2 by one, so the last poster of page 1
     * comes twice. Reporting it takes one copy from the grid and the dialog's list alike: the last
     * cell then opens the poster it shows.
     */
    @Test
    public void reportOfPosterListedTwiceKeepsCellsOnTheirPosters() throws Exception {
        Ui.login("13800000003");
        Template t = mApi.getTemplateDetail(1).blockingFirst().data;
        String url = first(mApi).photoUrl;
        // Publishes copies of the first poster until the reported total is at least 28, so that
        // one page of 27 cannot hold them all.
        while (mApi.getSquareList(1, 27).blockingFirst().data.header.total < 28) {
            mApi.publishPoster(url, url, t.meta, t.templateId, 0, "", 0, 0, 3, 4).blockingFirst();
        }
        openFirstPhoto();
        // This poster is published after the square has loaded page 1, so the server's page 2 now
        // starts with the poster that was last on page 1. If the total was 28, it is now 29 and
        // page 2 holds two posters.
        mApi.publishPoster(url, url, t.meta, t.templateId, 0, "", 0, 0, 3, 4).blockingFirst();
        RecyclerView gallery = (RecyclerView) dialogRow(0).getParent();
        gallery.smoothScrollToPosition(26); // near the end the gallery loads page 2
        TuDingSquareViewModel vm = VmProviders.of(mActivity).get(TuDingSquareViewModel.class);
        // 27 posters from page 1 plus 2 from page 2 make 29, with positions 26 and 27 holding the
        // same poster.
        Ui.waitFor("page 2", () -> vm.getCount() == 29);
        List<UserPhoto> shown = vm.getBindingValue("dataList");
        assertEquals(shown.get(26).photoId, shown.get(27).photoId);
        // Reporting the copy at position 26 must remove only one of the two copies, which leaves
        // 28.
        report(dialogRow(26).findViewById(R.id.more));
        Ui.waitFor("one copy gone", () -> vm.getCount() == 28);
        RecyclerView rows = mActivity.findViewById(R.id.recycler_view);
        // The outer list is scrolled to its item at position 3 and given a frame, so that item's
        // grid is laid out before its first visible image is tapped.
        rows.scrollToPosition(3);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        MultiLinesGridLayout last = rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.grid_layout);
        Ui.tap(last.getVisibleImageViews().get(0));
        // The tapped cell must open the dialog at position 27.
        dialogRow(27);
        // After the report, positions 26 and 27 of the view model's square list must match the
        // binding list read earlier.
        assertEquals(shown.get(27).photoId, vm.getSquareList().get(27).photoId);
        assertEquals(shown.get(26).photoId, vm.getSquareList().get(26).photoId);
    }
}
