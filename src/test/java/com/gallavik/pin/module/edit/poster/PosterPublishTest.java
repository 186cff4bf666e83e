/*
 * Covers saving and publishing end to end. A logged-in user opens template 6 and taps next; the
 * test waits for the draft to receive a remote id, then compares the uploaded bytes with the local
 * files and checks the square feed and the media store. Another test forces an upload failure with
 * an empty composite file, checks the pending publish list in shared preferences, then repairs the
 * file and logs in again to resume. The last one follows the started finish screen and checks that
 * its home button closes both screens.
 */
package com.gallavik.pin.module.edit.poster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.draratro.android.http.ApiManager;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.NumericAddresses;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;
import com.gallavik.pin.module.edit.poster.manager.DraftManager;
import com.gallavik.pin.module.edit.poster.manager.PosterFileManager;
import com.gallavik.pin.module.edit.poster.publish.PosterPublishManager;
import com.gallavik.pin.module.edit.poster.publish.PublishInfo;
import com.gallavik.pin.module.edit.poster.publish.SimplePosterPublishListener;
import com.gallavik.pin.module.user.post.UserPhoto;
import com.gallavik.pin.module.user.userinfo.User;
import com.melbelio.easylib.manager.ActivityManager;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

/** Saving in the editor, publishing through the upload library and the finish screen. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = NumericAddresses.class)
public class PosterPublishTest {

    /** "next" leaves the original and the composite on the server's storage and the poster on the square. */
    @Test
    public void publishLeavesFilesOnStorageAndPosterOnSquare() throws Exception {
        // The host is set up before login, since login goes to it.
        Ui.host();
        Ui.login("13800000003");
        PosterEditActivity editor = saveInEditor();
        PosterDraftInfo draft = VmProviders.of(editor).get(PosterEditViewModel.class).getPosterDraftInfo();
        // A non-zero remoteId marks the publish as finished.
        Ui.waitFor("published", () -> draft.remoteId != 0);

        byte[] composite = Files.readAllBytes(new File(draft.compositeImagePath).toPath());
        // Downloads each stored URI and compares it byte for byte with the local file.
        assertArrayEquals(Files.readAllBytes(new File(draft.originalImagePath).toPath()), fetch(draft.originalImageUri));
        assertArrayEquals(composite, fetch(draft.compositeImageUri));
        assertTrue(onSquare(draft));
        // the composite is in the album too
        ContentResolver resolver = editor.getContentResolver();
        // Looks up the composite in the media store by its file name. If no row matches, in is
        // null and the assertion line throws, which fails the test.
        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{new File(draft.compositeImagePath).getName()}, null);
             InputStream in = c.moveToFirst() ? resolver.openInputStream(ContentUris.withAppendedId(
                     MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0))) : null) {
            assertArrayEquals(composite, in.readAllBytes());
        }
    }

    /** An upload that fails keeps the publish state; the next login resumes it. */
    @Test
    public void failedUploadKeepsStateAndResumesAfterLogin() throws Exception {
        Ui.host();
        User me = Ui.login("13800000004");
        PosterDraftInfo draft = PosterEditTest.openEditor(6).getPosterDraftInfo();
        // the export file as the app creates it, before the image is written: empty, so OSS refuses it
        File composite = PosterFileManager.getInstance().getExportedImage(draft.draftId);
        // Points the draft at the empty export file and saves it, so publish reads that file.
        draft.compositeImagePath = composite.getPath();
        DraftManager.getInstance().saveDraft(draft);
        int[] failure = {0};
        // The anonymous listener can only write to an effectively final holder, so the failure
        // code goes into an array.
        PosterPublishManager.getInstance().addListener(draft.draftId, new SimplePosterPublishListener<Object>() {
            @Override
            public void onFailure(PublishInfo info, int code, String message) {
                failure[0] = code;
            }
        });
        PosterPublishManager.getInstance().publish(draft);
        // Waits for the failure code this test expects, 4.
        Ui.waitFor("upload failed", () -> failure[0] == 4);
        // The pending list is stored per user under a key ending in the user id, and it must still
        // contain the draft id.
        assertTrue(SpUtils.getString(RuntimeEnvironment.getApplication(), "poster_publish_id_list_" + me.userId, "")
                .contains(String.valueOf(draft.draftId)));

        // Filling the composite with the original's bytes gives the retry a non-empty file to
        // upload.
        Files.copy(new File(draft.originalImagePath).toPath(), composite.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Logging out and in again is the step expected to resume the pending publish.
        UserSession.getInstance().logout();
        Ui.login("13800000004");
        Ui.waitFor("published after login", () -> draft.remoteId != 0);
        assertTrue(onSquare(draft));
    }

    /** The finish screen's home button closes the editor behind it. */
    @Test
    public void finishHomeClosesEditor() throws Exception {
        Ui.host();
        PosterEditActivity editor = saveInEditor();
        Intent[] finish = {null};
        // Scans every started activity; if the finish screen appears more than once, the last
        // match is kept.
        Ui.waitFor("finish screen opened", () -> {
            for (Intent i = shadowOf(editor).getNextStartedActivity(); i != null; i = shadowOf(editor).getNextStartedActivity()) {
                if (PosterEditFinishActivity.class.getName().equals(i.getComponent().getClassName())) {
                    finish[0] = i;
                }
            }
            return finish[0] != null;
        });
        PosterEditFinishActivity screen = Robolectric.buildActivity(PosterEditFinishActivity.class, finish[0]).setup().get();
        // The editor must still be open before home is tapped, so its closing afterwards can only
        // come from the button.
        assertFalse(editor.isFinishing());
        Ui.tap(screen.findViewById(R.id.home)); // a finger, 300 ms after the tap on next (the app takes one click per 300 ms)
        assertTrue(screen.isFinishing());
        assertTrue(editor.isFinishing());
    }

    /** Template 6 with a photo, as the picker opens it, then "next" as the user taps it. */
    private static PosterEditActivity saveInEditor() throws Exception {
        PosterEditTest.openEditor(6);
        // openEditor returns the view model, so the activity is taken from the activity stack.
        PosterEditActivity editor = (PosterEditActivity) ActivityManager.getInstance().getTopActivity();
        Ui.waitFor("next enabled", () -> editor.findViewById(R.id.next).isEnabled());
        // performClick calls the click listener directly, without touch events.
        editor.findViewById(R.id.next).performClick();
        return editor;
    }

    private static boolean onSquare(PosterDraftInfo draft) {
        // Checks only the first page of 50 square entries. A match needs both the remote id and
        // the composite URL.
        for (UserPhoto p : ApiManager.getInstance().getApiService().getSquareList(1, 50).blockingFirst().data.list) {
            if (p.photoId == draft.remoteId && draft.compositeImageUri.equals(p.photoUrl)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] fetch(String url) throws Exception {
        // Opens the URL stream and reads it to the end, closing it in every case.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
