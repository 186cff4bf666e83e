/*
 * Checks that a vote cast on the vote page reaches the server. It reads vote 1 from the API as a
 * baseline and opens the vote link through the package manager, so the manifest's filter is
 * exercised. It then waits for the vote widget and its total, taps the first option, and compares
 * the new on-screen total and the server's per-option counts with the baseline. Every wait polls,
 * because the page loads asynchronously.
 */
package com.draratro.android.module.vote.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draratro.android.http.ApiManager;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.slidelist.DetailListActivity;
import com.draratro.android.widget.NewVoteView;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Vote page opened by tuding://vote?id=: a tap on an option is counted by the server and shown. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class VoteDetailFragmentTest {

    @Test
    public void votingOnOptionChangesServerCounts() throws Exception {
        Ui.host();
        Ui.login("13800000003");
        // The baseline is fetched synchronously before any screen exists, and every later
        // assertion is relative to it, so the test holds for whatever counts the vote starts with.
        VoteInfo before = ApiManager.getInstance().getApiService().getVote(1).blockingFirst().data;
        Context ctx = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tuding://vote?id=1")).setPackage(ctx.getPackageName());
        // Resolving the component fixes which activity the link reaches; the next assertion fails
        // if the manifest sends it elsewhere.
        link.setComponent(link.resolveActivity(ctx.getPackageManager()));
        assertEquals(DetailListActivity.class.getName(), link.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(DetailListActivity.class, link).setup().get();
        // find returns null until the widget is in the tree and shown, so this wait also serves as
        // the load check.
        Ui.waitFor("vote shown", () -> find(activity.getWindow().getDecorView()) != null);
        NewVoteView vote = find(activity.getWindow().getDecorView());
        TextView count = vote.findViewById(R.id.vote_count);
        // The label is the total followed by a fixed suffix: a baseline of 12 must read "12 人投票"
        // before the tap and "13 人投票" after it.
        Ui.waitFor("count shown", () -> count.getText().toString().equals(before.voteCount + " 人投票"));

        // The left button is treated as option 0: the assertions below require option 0 to gain
        // exactly one vote and option 1 to stay unchanged.
        Ui.tap(vote.findViewById(R.id.left));
        Ui.waitFor("new count shown", () -> count.getText().toString().equals((before.voteCount + 1) + " 人投票"));
        VoteInfo after = ApiManager.getInstance().getApiService().getVote(1).blockingFirst().data;
        assertEquals(before.optionList.get(0).voteCount + 1, after.optionList.get(0).voteCount);
        assertEquals(before.optionList.get(1).voteCount, after.optionList.get(1).voteCount);
        // The vote's recorded choice for this user must be the first option's id.
        assertEquals(before.optionList.get(0).optionId, after.votedOptionId);
    }

    /**
     * Depth-first search that returns the first NewVoteView that is itself shown; a hidden one is
     * passed over, but its children are still searched, and null means none was found.
     */
    private static NewVoteView find(View view) {
        if (view instanceof NewVoteView && view.isShown()) {
            return (NewVoteView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            NewVoteView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
