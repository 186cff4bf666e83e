/*
 * Submits feedback text and a QQ contact as form fields in a POST, through a Retrofit service that
 * ApiManager creates against its base URL. The Observable is returned without subscribing, so
 * nothing is sent until the caller subscribes.
 */
package com.weltezo.android.module.other;

import com.weltezo.android.polo.FeedbackResponse;
import com.draratro.android.http.ApiManager;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 意见反馈：把反馈内容和联系 QQ 提交到服务端
 */
public class FeedbackModel {

    /**
     * The field names content and qq are what the server receives, so renaming the method
     * parameters does not change the request.
     */
    interface FeedbackService {
        @FormUrlEncoded
        @POST("/tuding/feedback/v1/submit")
        Observable<FeedbackResponse> submit(@Field("content") String content, @Field("qq") String qq);
    }

    /**
     * The answer comes back as it is; the caller checks isSuccessful().
     */
    public Observable<FeedbackResponse> submit(String feedback, String qq) {
        // A service instance is created on every call rather than cached.
        return ApiManager.getInstance()
                .createService(FeedbackService.class, ApiManager.getInstance().getBaseUrl())
                .submit(feedback, qq);
    }
}
