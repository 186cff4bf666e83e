/*
 * Calls the test server through the app's own APIService and checks its answers: feed paging,
 * poster publishing with likes, a wrong verify code's error, and a template download. login and
 * sendCode follow the phone login flow. sendCode captures System.out while asking for a code and
 * pulls out the six-digit code the server prints there; login uses that code and stores the user
 * in UserSession. The @After hook logs out, so no test starts with an earlier test's session.
 */
package com.draratro.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.edit.poster.element.TemplateDownload;
import com.gallavik.pin.module.edit.poster.pojo.PosterInfo;
import com.gallavik.pin.module.edit.poster.pojo.RecommendFeedData;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.user.login2.UserLoginUtil;
import com.gallavik.pin.module.user.post.UserPhoto;
import com.gallavik.pin.module.user.userinfo.User;
import com.weltezo.android.manager.UserSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The replacement server's jobs, asked through the app's own ApiManager/APIService. */
@RunWith(AppTestRunner.class)
public class ApiServiceTest {
    /**
     * Taken from the ApiManager singleton for each test instance.
     */
    private final APIService mApi = ApiManager.getInstance().getApiService();

    @After
    public void logout() {
        if (UserSession.getInstance().isLoggedIn()) {
            UserSession.getInstance().logout();
        }
    }

    @Test
    public void homeFeedPageSaysWhetherMoreFollow() {
        // Page 1 with size 1 returns one template and a header carrying the total count.
        RecommendFeedData.TemplateList first = mApi.getRecTemplateList(1, 1).blockingFirst().data.columnList.get(0).templateList;
        assertEquals(1, first.list.size());
        assertTrue(first.header.total > 1 && first.header.hasMore);
        // With size 1, page number total is the last page; for total 5 the test asks for page 5,
        // which must report hasMore false.
        assertFalse(mApi.getRecTemplateList(first.header.total, 1).blockingFirst().data.columnList.get(0).templateList.header.hasMore);
    }

    @Test
    public void publishedPosterIsListedAndLikesCount() throws Exception {
        User user = login("13800000004");
        Template t = mApi.getTemplateDetail(1).blockingFirst().data;
        // Publishes as the logged-in user, built from template 1's meta and id.
        PosterInfo p = mApi.publishPoster("img/t/p.jpg", "img/t/o.jpg", t.meta, t.templateId, 0, "", 0, 0, 3, 4).blockingFirst().data;
        boolean inSquare = false;
        for (UserPhoto photo : mApi.getSquareList(1, 100).blockingFirst().data.list) {
            // Scans the first 100 square entries; |= keeps true once any photo id matches.
            inSquare |= photo.photoId == p.photoId;
        }
        assertTrue(inSquare);
        // The new poster must be first in the user's own list.
        assertEquals(p.photoId, mApi.getUserPublishPhotos(user.userId, 1, 10).blockingFirst().data.list.get(0).photoId);
        // Liking with final argument 1 raises the like count to 1, and final argument 0 brings it
        // back to 0, as the asserts check.
        mApi.like(p.photoId, 1, 1).blockingFirst();
        assertEquals(1, mApi.getPhotoDetail(p.photoId).blockingFirst().data.likeNum);
        mApi.like(p.photoId, 1, 0).blockingFirst();
        assertEquals(0, mApi.getPhotoDetail(p.photoId).blockingFirst().data.likeNum);
    }

    @Test
    public void wrongVerifyCodeGivesTheCodeTheLoginScreenShows() throws Exception {
        String code = sendCode("13911113333");
        // Picks a code certain to differ from the sent one: 111111 if the real code is 000000,
        // otherwise 000000.
        Throwable e = mApi.loginByPhone("13911113333", code.equals("000000") ? "111111" : "000000")
                .compose(RxSchedulers.checkDataResponse()).test().errors().get(0);
        assertEquals(Response.CODE_VERIFY_CODE_ERROR, HttpException.getAPIErrorCode(e));
        // The login screen's message for this error code must be the verify_code_invalid string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.verify_code_invalid),
                UserLoginUtil.getErrorMessage(HttpException.getAPIErrorCode(e)));
    }

    @Test
    public void downloadedTemplateZipMatchesItsMd5() throws Exception {
        Template t = mApi.getTemplateDetail(2).blockingFirst().data;
        Object[] result = new Object[1];
        // result receives either the template or the error, so the assertEquals below also fails
        // on a download error.
        new TemplateDownload(t).downloadAsObservable().subscribe(x -> result[0] = x, e -> result[0] = e);
        waitFor(() -> result[0] != null);
        assertEquals(t, result[0]);
        // After the download the template's resource must be reported ready.
        assertTrue(ResourceManager.isResourceReady(t));
    }

    /** Logs in as the login screen does: a code sent to the phone (the server prints it), then login. */
    private User login(String phone) throws Exception {
        User user = mApi.loginByPhone(phone, sendCode(phone)).blockingFirst().data;
        UserSession.getInstance().setUser(user);
        return user;
    }

    private String sendCode(String phone) throws Exception {
        // System.out is swapped for a capturing stream and restored in finally, even if the
        // request fails.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            mApi.getLoginVerifyCode(phone).blockingFirst();
        } finally {
            System.setOut(out);
        }
        // The phone number goes into the pattern as is, since digits carry no regex meaning; the
        // code is the six digits after "(login): ".
        Matcher m = Pattern.compile("verify code for " + phone + " \\(login\\): (\\d{6})").matcher(captured.toString("UTF-8"));
        assertTrue(m.find());
        return m.group(1);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of idling the main looper 100 ms and sleeping 100 ms, then the final
        // assert.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
