/*
 * Drives the vote editor end to end. It fills in a title and two options, waits for the editor to
 * add a spare option row, and publishes. It then builds the page from the intent the editor
 * started and checks that the title, an option and a zero total are shown.
 */
package com.draratro.android.module.vote.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.slidelist.DetailListActivity;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Vote editor: a vote with a title and two options is published and opens on its vote page. */
@RunWith(AppTestRunner.class)
public class VoteEditActivityTest {

    @Test
    public void publishedVoteOpensOnItsPage() throws Exception {
        Ui.host();
        Ui.login("13800000003");
        Activity editor = Robolectric.buildActivity(VoteEditActivity.class).setup().get();
        // The nanoTime remainder, 0 to 9999, makes it unlikely that a vote left by an earlier run
        // on the same server has the same title.
        String title = "猫还是狗 " + System.nanoTime() % 10000;
        ((EditText) editor.findViewById(R.id.et_vote_title)).setText(title);
        RecyclerView options = editor.findViewById(R.id.rv_vote_list);
        // The editor starts with two option rows; once both are filled, a third, empty row is
        // expected, and it is awaited before publishing.
        Ui.waitFor("two option rows", () -> options.getChildCount() == 2);
        ((EditText) options.getChildAt(0).findViewById(R.id.et_vote_option)).setText("猫");
        ((EditText) options.getChildAt(1).findViewById(R.id.et_vote_option)).setText("狗");
        Ui.waitFor("a third option row", () -> options.getChildCount() == 3);
        Ui.tap(editor.findViewById(R.id.tv_publish));

        // The started intent is read only after the editor finishes, so publishing has completed
        // by then.
        Ui.waitFor("editor closed", editor::isFinishing);
        Intent started = Shadows.shadowOf(editor).getNextStartedActivity();
        // Publishing must lead to the detail list activity, not back to the editor or elsewhere.
        assertEquals(DetailListActivity.class.getName(), started.getComponent().getClassName());
        View page = Robolectric.buildActivity(DetailListActivity.class, started).setup().get().getWindow().getDecorView();
        Ui.waitFor("vote on its page", () -> hasText(page, title) && hasText(page, "猫") && hasText(page, "0 人投票"));
    }

    /**
     * Depth-first check for a shown TextView whose whole text equals the string; a substring match
     * does not count, so "0 人投票" will not match "10 人投票".
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(String.valueOf(((TextView) view).getText()))) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
