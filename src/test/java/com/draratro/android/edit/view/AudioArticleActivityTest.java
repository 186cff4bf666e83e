/*
 * Checks that the publish sheet over the last recorded audio draft survives a recreate and stores
 * a typed title in that draft. The test writes a 4096-byte file as the recording, saves a draft
 * naming it and marks that draft last edited. It then opens AudioArticleActivity, waits for the
 * sheet, recreates the activity and types a title into the rebuilt sheet. sheet finds the
 * PublishDialogFragment that has a view.
 */
package com.draratro.android.edit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.draft.DraftManager;
import com.draratro.android.edit.pojo.AudioArticleDraftInfo;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Audio article page: the publish sheet over the last recorded draft takes its title, also after the screen turns. */
@RunWith(AppTestRunner.class)
public class AudioArticleActivityTest {

    @Test
    public void publishSheetStaysAndTakesTheTitleWhenTheScreenTurns() throws Exception {
        Ui.host();
        File audio = new File(RuntimeEnvironment.getApplication().getFilesDir(), "record.wav");
        // Writes a 4096-byte zero-filled file whose path the draft stores as audioPath.
        Files.write(audio.toPath(), new byte[4096]);
        AudioArticleDraftInfo draft = new AudioArticleDraftInfo(ArticlePublishManager.getInstance().generateId());
        draft.data = new AudioArticleDraftInfo.Data();
        draft.data.audioPath = audio.getAbsolutePath();
        DraftManager.getInstance().saveDraft(draft);
        // Marks the saved draft as last edited, the one getLastAudioArticleDraft returns below.
        DraftManager.getInstance().updateLastEdit(draft);

        ShadowChoreographer.setPaused(false); // frames drawn at once, so the rebuilt window is up when recreate() looks
        ActivityController<AudioArticleActivity> controller = Robolectric.buildActivity(AudioArticleActivity.class, new Intent()).setup();
        Ui.waitFor("publish sheet", () -> sheet(controller.get()) != null);
        // Runs main-looper tasks due within the next 100 ms, so work posted while the sheet shows
        // is done before the recreate.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AudioArticleActivity activity = controller.recreate().get(); // the screen turns: activity and sheet are built anew
        Ui.waitFor("publish sheet after the turn", () -> sheet(activity) != null);
        String title = "雨夜的录音 " + System.nanoTime();
        ((EditText) sheet(activity).requireView().findViewById(R.id.title)).setText(title);

        // The typed title must already be in the last draft with no further step, and publish must
        // be enabled.
        assertEquals(title, DraftManager.getInstance().getLastAudioArticleDraft().data.title);
        assertTrue(sheet(activity).requireView().findViewById(R.id.publish).isEnabled());
    }

    /**
     * Fragments without a view are skipped, so callers can use requireView on the result.
     */
    private static PublishDialogFragment sheet(AudioArticleActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PublishDialogFragment && f.getView() != null) {
                return (PublishDialogFragment) f;
            }
        }
        return null;
    }
}
