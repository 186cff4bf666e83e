/*
 * Runs the article page against the test server and plays the web template's part by calling the
 * native bridge object directly, since no JavaScript runs here. setUp logs in, opens article 1,
 * checks the loaded template and sends the bridge init and setArticle registration, so the
 * activity hands the article to the page. Each test then reports renderFinish and works the native
 * controls. The helpers find the comment dialog among the fragments, decode the last call into the
 * page, and search view trees for a text.
 */
package com.draratro.android.article.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draratro.android.comment.PublishCommentDialog;
import com.draratro.android.http.ApiManager;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/** Article page: the server's article reaches the template through the bridge; like and comment reach the server. */
@RunWith(AppTestRunner.class)
public class ArticleActivityTest {
    /**
     * Kept so a test can recreate the activity.
     */
    private ActivityController<ArticleActivity> mController;
    private ArticleActivity mActivity;
    /**
     * Shadow of the article's web view, used both to reach the bridge object and to read the
     * script the app last evaluated in the page.
     */
    private ShadowWebView mWeb;

    @Before
    public void setUp() throws Exception {
        Ui.host();
        Ui.login("13800000003");
        mController = Robolectric.buildActivity(ArticleActivity.class, new Intent()
                .putExtra(BaseArticleDetailActivity.EXTRA_ARTICLE_ID, 1L)).setup();
        mActivity = mController.get();
        mWeb = Shadows.shadowOf(mActivity.mArticleWebView);
        assertTrue(mWeb.getLastLoadedUrl(), mWeb.getLastLoadedUrl().endsWith("qx_detail_page/article.html"));
        // the template's start (no JavaScript runs here): bridge ready, setArticle handler registered
        page("_dsb.dsinit", null);
        page("onRegisterEvent", new JSONObject().put("event", "setArticle"));
        // Waits until the app has evaluated a script that mentions setArticle, the call
        // handedToPage decodes in the first test.
        Ui.waitFor("setArticle handed to the page", () -> String.valueOf(mWeb.getLastEvaluatedJavascript()).contains("setArticle"));
    }

    @Test
    public void articleRendersWithTitleAndLikeReachesServer() throws Exception {
        // The article must carry the title the server holds for id 1.
        JSONObject article = handedToPage("setArticle");
        assertEquals("一个人的晚餐", article.getString("title"));
        // renderFinish with isSuccess true for article 1 tells the activity the page is done; the
        // more button becoming visible shows that it reacted.
        page("renderFinish", new JSONObject().put("articleId", 1).put("isSuccess", true));
        CheckBox like = mActivity.findViewById(R.id.cb_like_count);
        Ui.waitFor("page shown", () -> mActivity.findViewById(R.id.iv_more).isShown());

        Ui.tap(like);
        // Polls the server's article until it is liked, then waits for the like label to show the
        // page's likeCount plus one.
        Ui.waitFor("like on the server", () -> ApiManager.getInstance().getApiService().getArticle(1).blockingFirst().data.isLiked == 1);
        Ui.waitFor("count shown", () -> like.getText().toString().equals("喜欢" + (article.optInt("likeCount") + 1)));
    }

    @Test
    public void typedCommentIsPublishedAndListed() throws Exception {
        page("renderFinish", new JSONObject().put("articleId", 1).put("isSuccess", true));
        Ui.waitFor("page shown", () -> mActivity.findViewById(R.id.iv_more).isShown());
        Ui.tap(mActivity.findViewById(R.id.tv_prepare_comment));
        Ui.waitFor("comment dialog", () -> dialog() != null);
        // nanoTime makes the text unique, so a comment left by an earlier run cannot satisfy the
        // checks.
        String text = "一起吃饭吧 " + System.nanoTime();
        ((EditText) dialog().requireView().findViewById(R.id.et_comment)).setText(text);
        Ui.tap(dialog().requireView().findViewById(R.id.btn_publish));

        // Waits for the newest entry of the server's comment list to carry the typed text, then
        // for that text to appear in the page's list.
        Ui.waitFor("comment on the server", () -> ApiManager.getInstance().getApiService().getCommentList(7, 1, 0, 1, 20)
                .blockingFirst().data.list.get(0).content.equals(text));
        Ui.waitFor("comment listed", () -> hasText(mActivity.findViewById(R.id.rv_list), text));
    }

    @Test
    public void replyDialogKeepsItsTargetWhenTheScreenTurns() throws Exception {
        ShadowChoreographer.setPaused(false); // frames drawn at once, so the rebuilt window is up when recreate() looks
        page("renderFinish", new JSONObject().put("articleId", 1).put("isSuccess", true));
        Ui.waitFor("comment listed", () -> hasText(mActivity.findViewById(R.id.rv_list), "好温暖的文字"));
        // Tapping the text of an existing comment opens the dialog as a reply to it.
        Ui.tap(withText(mActivity.findViewById(R.id.rv_list), "好温暖的文字"));
        Ui.waitFor("reply dialog", () -> dialog() != null);
        mActivity = mController.recreate().get(); // the screen turns: activity and dialog are built anew
        Ui.waitFor("reply dialog after the turn", () -> dialog() != null);
        EditText comment = dialog().requireView().findViewById(R.id.et_comment);
        // The hint names the author being replied to, which shows the rebuilt dialog kept its
        // target.
        assertEquals("回复晴天", String.valueOf(comment.getHint()));
        String text = "我也觉得 " + System.nanoTime();
        comment.setText(text);
        Ui.tap(dialog().requireView().findViewById(R.id.btn_publish));

        // Passes only once comment 3 has a reply with the typed text, that is, once the reply
        // reached the comment tapped before the turn.
        Ui.waitFor("reply on the server", () -> ApiManager.getInstance().getApiService().getCommentList(7, 1, 0, 1, 20)
                .blockingFirst().data.list.stream().anyMatch(c -> c.id == 3 && c.subCommentList != null
                        && c.subCommentList.stream().anyMatch(r -> text.equals(r.content))));
    }

    @Test
    public void emotionPanelShowsAndATappedEmojiGoesIntoTheComment() throws Exception {
        page("renderFinish", new JSONObject().put("articleId", 1).put("isSuccess", true));
        Ui.waitFor("page shown", () -> mActivity.findViewById(R.id.iv_more).isShown());
        Ui.tap(mActivity.findViewById(R.id.tv_prepare_comment));
        Ui.waitFor("comment dialog", () -> dialog() != null);
        View view = dialog().requireView();
        // The gif button opens the emotion panel; the wait needs both the panel and at least one
        // emoji row laid out.
        Ui.tap(view.findViewById(R.id.iv_gif));
        Ui.waitFor("emotion panel shown", () -> view.findViewById(R.id.view_multi_state).isShown()
                && view.findViewById(R.id.emoji_list) != null && ((RecyclerView) view.findViewById(R.id.emoji_list)).getChildCount() > 0);
        Ui.tap(((RecyclerView) view.findViewById(R.id.emoji_list)).getChildAt(0));
        EditText comment = view.findViewById(R.id.et_comment);
        // The first emoji is inserted into the field as its bracketed code.
        Ui.waitFor("emoji in the comment", () -> comment.getText().toString().equals("[白眼]"));
    }

    /**
     * Returns the first PublishCommentDialog whose view exists, or null. Fragments without a view
     * are skipped, so callers can use requireView.
     */
    private PublishCommentDialog dialog() {
        for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PublishCommentDialog && f.getView() != null) {
                return (PublishCommentDialog) f;
            }
        }
        return null;
    }

    /** The page's call of a native method through the bridge, as the template makes it. */
    private void page(String method, JSONObject data) throws Exception {
        // Looks up the object registered as _dsbridge and invokes its call(String, String) by
        // reflection, as the template's script would. The argument is JSON with the payload under
        // data, or JSON null when none is given.
        Object bridge = mWeb.getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.invoke(bridge, method, new JSONObject().put("data", data == null ? JSONObject.NULL : data).toString());
    }

    /** The first argument of the last handler call the app made into the page. */
    private JSONObject handedToPage(String handler) throws Exception {
        // Parses the text between the first '(' and the last ')' of the last evaluated script as
        // an object with method and data. data is a JSON array in string form whose first element
        // is returned, so a script f({"method":"setArticle","data":"[{...}]"}) yields the inner
        // object.
        String js = mWeb.getLastEvaluatedJavascript();
        JSONObject info = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals(handler, info.getString("method"));
        return new JSONArray(info.getString("data")).getJSONObject(0);
    }

    private static boolean hasText(View view, String text) {
        return withText(view, text) != null;
    }

    /**
     * Depth-first search in child order that checks a view before its children and returns the
     * first TextView whose text equals the given text, or null when none does.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
