/*
 * Tests the search screen, opened both by its link and by typing. Every wait goes through the
 * private waitFor, which runs the main looper forward 100 ms and sleeps 100 ms per step so that
 * network work on other threads can finish. setUp first pauses the Choreographer so frames follow
 * that clock. The tests cover results on both result pages, a moment result opening its page and
 * driving that page's JavaScript bridge by hand, refusal of a blank query, and the history list
 * after two searches.
 */
package com.draratro.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.draratro.android.article.view.MomentActivity;
import com.draratro.android.comment.PublishCommentDialog;
import com.draratro.android.dsbridge.DWebView;
import com.draratro.android.http.ApiManager;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Search by the app's link shows matching users and content; a blank query is refused. */
@RunWith(AppTestRunner.class)
public class SearchActivityTest {

    @Before
    public void setUp() {
        // With the Choreographer paused and a 16 ms frame delay, frames come only as the looper's
        // clock advances, so animations move forward with idleMainLooper instead of running
        // without end.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @Test
    public void linkSearchShowsMatchingUsersAndContent() throws Exception {
        // The link is resolved through the manifest and carries the keyword, so the search runs on
        // creation without any typing.
        Activity activity = searchByLink("图钉");
        View root = activity.getWindow().getDecorView();
        // seed: user 图钉官方 on the "all" page; that user's article 图钉使用小技巧 on the content page
        waitFor(() -> texts(root).contains("图钉官方"));
        ((ViewPager) activity.findViewById(R.id.vp_result)).setCurrentItem(1);
        // Page 1 of the result pager must show text from the matched article once that page has
        // loaded.
        waitFor(() -> texts(root).contains("长按文字可以换字体"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so a label can wrap
    public void momentInResultsOpensItsPageWithTextAndPictures() throws Exception {
        // The comment below is published as user 3, and the moment page must later list it.
        Ui.login("13800000003");
        ApiManager.getInstance().getApiService().publishComment(7, 5, "像猫在伸懒腰", "", 0).blockingFirst();
        Activity activity = searchByLink("今天的云");
        // The result pager exists only after the search has run, so it is awaited before switching
        // to page 1.
        waitFor(() -> activity.findViewById(R.id.vp_result) != null);
        ((ViewPager) activity.findViewById(R.id.vp_result)).setCurrentItem(1);
        View root = activity.getWindow().getDecorView();
        waitFor(() -> find(root, "今天的云像一只猫。") != null);
        Ui.tap(find(root, "今天的云像一只猫。"));
        // peek leaves the intent queued, so getNextStartedActivity on the next line can still
        // consume it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Activity moment = Robolectric.buildActivity(MomentActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        // the page template's start: bridge ready, setArticle handler registered; the moment is handed to it
        waitFor(() -> find(moment.getWindow().getDecorView(), DWebView.class) != null);
        // The shadow exposes the registered JavaScript interfaces and the last evaluated script,
        // so the test can act as the page without a real renderer.
        ShadowWebView web = shadowOf(find(moment.getWindow().getDecorView(), DWebView.class));
        Object bridge = web.getJavascriptInterface("_dsbridge");
        // Reflection reaches the call(String, String) method of the object registered as
        // _dsbridge; each invoke plays one message from the page, as a method name and JSON
        // arguments.
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        // Order matters: the bridge is initialised first, then the setArticle handler is
        // registered, and only after both is the app expected to push the moment with setMoment.
        call.invoke(bridge, "_dsb.dsinit", "{\"data\":null}");
        call.invoke(bridge, "onRegisterEvent", "{\"data\":{\"event\":\"setArticle\"}}");
        waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("setMoment"));
        String js = web.getLastEvaluatedJavascript();
        // The pushed script must contain both the moment text and the 90caf9-e3f2fd string; the
        // script itself is used as the failure message.
        assertTrue(js, js.contains("今天的云像一只猫。") && js.contains("90caf9-e3f2fd"));
        // logged in, the page rendered and slid up: a finger on 说点什么… opens the comment dialog
        call.invoke(bridge, "renderFinish", "{\"data\":{\"articleId\":" + moment.getIntent().getLongExtra("extra_article_id", 0)
                + ",\"isSuccess\":true}}");
        // renderFinish reports success for the intent's article id (0 if the extra is absent); the
        // drag layout reaching translation 0 shows that the page slid up in response.
        waitFor(() -> moment.findViewById(R.id.drag_layout).getTranslationY() == 0);
        // comments listed: the notice header takes no height; the like label is one line
        waitFor(() -> find(moment.getWindow().getDecorView(), "像猫在伸懒腰") != null);
        View notice = moment.findViewById(R.id.layout_loading_or_no_comments_notice);
        // Climbs from the notice to the row view that is a direct child of the comment list, since
        // that row's height is what the list lays out.
        while (!(notice.getParent() instanceof RecyclerView)) {
            notice = (View) notice.getParent();
        }
        // Once a comment is listed, the notice row must take no height.
        assertEquals(0, notice.getHeight());
        TextView like = moment.findViewById(R.id.cb_like_count);
        // The like label must begin with 喜欢 and fit on one line; under native graphics the line
        // count reflects the measured text, so a wrap would fail here.
        assertTrue(like.getText() + " in " + like.getLineCount() + " lines",
                like.getText().toString().startsWith("喜欢") && like.getLineCount() == 1);
        Ui.tap(moment.findViewById(R.id.tv_prepare_comment));
        // The comment dialog is a fragment, so it is found through the fragment manager rather
        // than through the view tree.
        waitFor(() -> ((FragmentActivity) moment).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof PublishCommentDialog));
    }

    @Test
    public void blankQueryIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Lets creation work run for about a second before any input is given; settle's result is
        // not checked.
        settle();
        EditText input = activity.findViewById(R.id.tv_content);
        input.setText("   ");
        // onEditorAction plays the keyboard's search key on the field.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // No result pager after the settle means the whitespace-only query started no search.
        assertNull(activity.findViewById(R.id.vp_result));
        // the same action with a word does open the result page
        input.setText("晚安");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> activity.findViewById(R.id.vp_result) != null);
    }

    @Test
    public void twoSearchesShowTwoHistoryEntriesSideBySide() throws Exception {
        Activity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.tv_content);
        // Each search must open the result pager before the next word is typed, so both words go
        // through the full search path and into history.
        for (String word : new String[]{"晚安", "图钉"}) {
            input.setText(word);
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            waitFor(() -> activity.findViewById(R.id.vp_result) != null);
        }
        // the search page opened again lists both words
        RecyclerView history = Robolectric.buildActivity(SearchActivity.class).setup().get().findViewById(R.id.rv_latest_search);
        // A freshly built search page reads the stored history; exactly two entries are expected,
        // one for each word.
        waitFor(() -> history.isShown() && history.getChildCount() == 2);
        // The first entry must end at or before the second begins, and the second must end within
        // the list, so the two sit side by side in one row.
        assertTrue(history.getChildAt(0).getRight() <= history.getChildAt(1).getLeft()
                && history.getChildAt(1).getRight() <= history.getWidth());
    }

    /** The search page as the app's link tuding://search?keyword=... opens it. */
    private static Activity searchByLink(String keyword) {
        // Builds the VIEW intent for the search link, limited to this package and resolved through
        // the package manager, then builds SearchActivity with it.
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tuding://search?keyword=" + keyword))
                .setPackage(ctx.getPackageName());
        intent.setComponent(intent.resolveActivity(ctx.getPackageManager()));
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /**
     * Framework text search from the given view: the first view whose text contains the string,
     * ignoring case, or null.
     */
    private static View find(View view, String text) {
        ArrayList<View> views = new ArrayList<>();
        view.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.isEmpty() ? null : views.get(0);
    }

    /**
     * Depth-first search for the first view of the given type, including the starting view;
     * visibility is not checked.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Joins the texts of shown TextViews in depth-first order, each followed by a newline, so
     * callers can test with contains.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static void settle() throws Exception {
        // The condition never holds, so all 10 steps run, about a second of looper time and real
        // time.
        waitFor(() -> false, 10);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 100 steps give about 10 s of looper time and real time before the assertion fails.
        assertTrue(waitFor(condition, 100));
    }

    private static boolean waitFor(Callable<Boolean> condition, int steps) throws Exception {
        // The condition is checked before each step, so one that already holds costs nothing; the
        // final call decides the result, so a condition that becomes true after the last step
        // still passes.
        for (int i = 0; i < steps && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        return condition.call();
    }
}
