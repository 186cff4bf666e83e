/*
 * Builds the poster publish API call for one draft: it reads the composite image's pixel size from
 * the file bounds, serializes posterData with its own Gson, and sends these with the draft's image
 * URIs, template id, privacy flag, exif, emotion and scene ids. The request subscribes on the io
 * scheduler and delivers on the main thread.
 */
package com.gallavik.pin.module.edit.poster.publish;

import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.evroza.android.tiltshift.BitmapUtils;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.publish.task.IPublishTask;
import com.gallavik.pin.module.edit.poster.PosterDraftInfo;
import com.gallavik.pin.module.edit.poster.pojo.PosterInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PosterPublishTask implements IPublishTask {

    private PosterDraftInfo draftInfo;
    private Gson gson;

    public PosterPublishTask(PosterDraftInfo draftInfo) {
        this.draftInfo = draftInfo;

        gson = new Gson();
    }

    @Override
    public Observable<Response<PosterInfo>> execute() {
        // Width and height stay 0 and are sent as 0 when decodeBoundsFromFile returns null.
        int width  = 0, height = 0;
        BitmapFactory.Options compositeInfo = BitmapUtils.decodeBoundsFromFile(draftInfo.compositeImagePath);
        if (compositeInfo != null) {
            width = compositeInfo.outWidth;
            height = compositeInfo.outHeight;
        }

        // A draft without a template sends template id 0.
        return ApiManager.getInstance().getApiService().publishPoster(draftInfo.compositeImageUri,
                draftInfo.originalImageUri,
                gson.toJson(draftInfo.posterData),
                draftInfo.template == null ? 0L : draftInfo.template.templateId,
                draftInfo.isPrivated,
                draftInfo.exif,
                draftInfo.emotionId,
                draftInfo.sceneId,
                width,
                height)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public String getTaskId() {
        return null;
    }

    @Override
    public void cancel() {

    }
}
