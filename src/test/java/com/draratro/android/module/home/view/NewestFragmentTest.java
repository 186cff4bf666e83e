/*
 * Hosts NewestFragment in a plain FragmentActivity and compares its RecyclerView with what the
 * server's newest feed returns for page 1, size 20. Tests locate an item in the feed list, then
 * wait until the card at the same adapter position shows that item's text, so the fragment is
 * expected to load the same first page. The like test logs in and checks that the server's count
 * moves by one. The colour test checks for a white body when bodyColor is empty, and the picture
 * test publishes a moment and checks its first picture slot.
 */
package com.draratro.android.module.home.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.weltezo.android.manager.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The newest feed shows the server's content, and a like tapped on a card reaches the server. */
@RunWith(AppTestRunner.class)
public class NewestFragmentTest {

    @Test
    public void showsServerContentAndLikeReachesServer() throws Exception {
        // Frames and login come first, so the fragment's requests and the like carry the session.
        pacedFramesAndLoggedIn();
        List<ContentItem> served = newest();
        int pos = 0;
        // Finds the first item with contentType 7; the code then reads it as an
        // ArticleContentItem.
        while (served.get(pos).contentType != 7) {
            pos++;
        }
        ContentItem article = served.get(pos);
        String preview = ((ArticleContentItem) article).articleInfo.previewContent;

        RecyclerView list = showNewest();
        // A copy of pos, since lambdas may capture only effectively final locals.
        int p = pos;
        waitFor(() -> list.findViewHolderForAdapterPosition(p) != null
                && texts(list.findViewHolderForAdapterPosition(p).itemView).contains(preview));

        list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.iv_like).performClick();
        // Polls the server until the item at the same position flips its liked flag.
        waitFor(() -> newest().get(p).isLiked != article.isLiked);
        ContentItem after = newest().get(pos);
        // Same post at the same position, so the counts compare one item.
        assertEquals(article.postId(), after.postId());
        // The count moves by one against the previous flag: likeCount 5 with isLiked 0 must become
        // 6, and with isLiked above 0 it must become 4.
        assertEquals(article.likeCount + (article.isLiked > 0 ? -1 : 1), after.likeCount);
    }

    /** A card whose article names no body colour has a white body. */
    @Test
    public void cardWithoutBodyColourHasWhiteBody() throws Exception {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        List<ContentItem> served = newest();
        int pos = 0;
        // Skips items that are not articles or whose bodyColor is set, picking the first article
        // with an empty or null bodyColor.
        while (!(served.get(pos) instanceof ArticleContentItem)
                || !TextUtils.isEmpty(((ArticleContentItem) served.get(pos)).articleInfo.bodyColor)) {
            pos++;
        }
        String preview = ((ArticleContentItem) served.get(pos)).articleInfo.previewContent;

        RecyclerView list = showNewest();
        int p = pos;
        waitFor(() -> list.findViewHolderForAdapterPosition(p) != null
                && texts(list.findViewHolderForAdapterPosition(p).itemView).contains(preview));
        View body = list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.layout_content);
        // Compared as hex strings, so a mismatch reads as two colour values such as ffffffff.
        assertEquals(Integer.toHexString(Color.WHITE),
                Integer.toHexString(((GradientDrawable) body.getBackground()).getColor().getDefaultColor()));
    }

    /** A moment published with one picture shows that picture in its card, in the first slot. */
    @Test
    public void momentWithOnePictureShowsItInItsCard() throws Exception {
        pacedFramesAndLoggedIn();
        String picture = null;
        for (ContentItem item : newest()) {
            // Keeps the first cover URL found in the feed and ignores later ones.
            if (picture == null && item instanceof ArticleContentItem
                    && !((ArticleContentItem) item).articleInfo.coverURLList.isEmpty()) {
                picture = ((ArticleContentItem) item).articleInfo.coverURLList.get(0);
            }
        }
        // The new moment reuses that URL as its picture, so the card's first slot has a picture to
        // load.
        ApiManager.getInstance().getApiService().publishMoment(null, "", "窗外的桂花开了", null, picture, 0, null, 0)
                .compose(RxSchedulers.extractData()).blockingFirst();

        RecyclerView list = showNewest();
        // The new moment is expected at position 0, the newest.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && texts(list.findViewHolderForAdapterPosition(0).itemView).contains("窗外的桂花开了"));
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        View slot = card.findViewById(R.id.iv_pic_container_1);
        assertEquals(View.VISIBLE, card.findViewById(R.id.picture_view).getVisibility());
        assertEquals(View.VISIBLE, slot.getVisibility());
        // A measured size above zero shows the slot was laid out, not only marked visible.
        assertTrue(slot.getMeasuredWidth() > 0 && slot.getMeasuredHeight() > 0);
        assertNotNull("the first slot shows no picture", ((ImageView) card.findViewById(R.id.iv_pic_1)).getDrawable());
    }

    /** Paced frames, as the host runs them, and a user logged in through the server. */
    private static void pacedFramesAndLoggedIn() {
        // Paused frames at 16 ms run only as the main looper is idled, which waitFor does.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        UserSession.getInstance().setUser(ApiManager.getInstance().getApiService()
                .socialLogin(1, "wx_demo_openid_2", "token").compose(RxSchedulers.extractData()).blockingFirst());
    }

    private static RecyclerView showNewest() {
        // A bare FragmentActivity hosts the fragment, so only NewestFragment's own views are under
        // test.
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        NewestFragment fragment = NewestFragment.newInstance();
        // commitNow attaches the fragment at once, so its view exists for the lookup below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    private static List<ContentItem> newest() {
        return ApiManager.getInstance().getApiService().getNewContentList(1, 20)
                .compose(RxSchedulers.extractData()).blockingFirst().list;
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Hidden TextViews count here too; visibility is not checked.
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds of idling the main looper 100 ms and sleeping 100 ms, then the final
        // assert.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
