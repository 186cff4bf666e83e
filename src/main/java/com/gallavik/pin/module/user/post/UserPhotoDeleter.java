package com.gallavik.pin.module.user.post;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;

public class UserPhotoDeleter {
    /**
     * Builds the delete request for one photo id; the server response comes back through the
     * returned stream.
     */
    public io.reactivex.e<Response> deletePhoto(int photoId) {
        return ApiManager.getInstance().getApiService().deletePersonalPhoto(photoId)
                .a(RxSchedulers.responseTransformer())
                .b(io.reactivex.schedulers.a.b());
    }
}
