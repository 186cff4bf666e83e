/*
 * Checks how RxSchedulers.transformer unwraps the server's response envelope and how ListData
 * headers behave. The success test pages templates three at a time to the last page, then
 * round-trips a header through a Parcel inside EmotionTextListFragment's arguments. The error test
 * sends a wrong verify code and inspects the exception that surfaces. page is the single helper
 * both paging checks use.
 */
package com.draratro.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Parcel;

import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.text.EmotionTextListFragment;
import com.gallavik.pin.module.text.pojo.EmotionText;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;

/** The app's API client against the replacement server: RxSchedulers' envelope rules and the ListData header. */
@RunWith(AppTestRunner.class)
public class HttpLayerTest {
    private final APIService mApi = ApiManager.getInstance().getApiService();

    /** code 200: the page is unwrapped; its header pages to the end and survives the fragment arguments' parcel. */
    @Test
    public void unwrapsPagesAndHeaderTravelsInArguments() {
        ListData<Template> first = page(1);
        int total = first.header.total;
        // Ceiling of total / 3: total 10 gives (10 + 2) / 3 = 4 pages, the last holding 10 - 3 * 3
        // = 1 template.
        int last = (total + 2) / 3;
        assertTrue("server has more than one page of templates", total > 3 && first.header.hasMore);
        assertEquals(3, first.list.size());
        ListData<Template> end = page(last);
        assertFalse(end.header.hasMore);
        assertEquals(total - 3 * (last - 1), end.list.size());

        // The header from the template page is reused under an emotion-text list, since only the
        // header is checked after the trip.
        ListData<EmotionText> texts = new ListData<>();
        texts.list = new ArrayList<>();
        texts.header = first.header;
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(EmotionTextListFragment.newBundle(7, texts));
        // The read must start from position 0, where the bundle was written; the parcel is
        // recycled once read.
        parcel.setDataPosition(0);
        Bundle args = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        ListData.Header header = args.getParcelable(EmotionTextListFragment.EXTRA_EMOTION_TEXT_LIST_HEADER);
        assertTrue(header.hasMore);
        assertEquals(total, header.total);
    }

    /** code != 200: the stream fails with an API HttpException carrying the server's code and message. */
    @Test
    public void errorCodeBecomesHttpException() {
        try {
            mApi.loginByPhone("13812345678", "000000").compose(RxSchedulers.transformer()).blockingFirst();
            fail("a wrong verify code must fail");
        } catch (RuntimeException e) {
            // blockingFirst rethrows the failure as a RuntimeException, and the test expects the
            // HttpException as its cause.
            HttpException http = (HttpException) e.getCause();
            assertEquals(HttpException.ErrorType.API_ERROR, http.getErrorType());
            assertEquals(Response.CODE_VERIFY_CODE_ERROR, HttpException.getAPIErrorCode(http));
            assertEquals("验证码错误", HttpException.getAPIErrorMsg(http, null));
        }
    }

    private ListData<Template> page(int page) {
        // Page size 3, with 0 and an empty string as the remaining arguments; every page uses the
        // same call, so the pages compare.
        return mApi.getTemplateListByEmotion(page, 3, 0, "").compose(RxSchedulers.<ListData<Template>, Response<ListData<Template>>>transformer())
                .blockingFirst();
    }
}
