/*
 * Sends a ban request for a user and announces it on the default EventBus. ban subscribes the
 * request on the io scheduler and delivers results on the main thread. Each response emitted after
 * responseTransformer posts a BanEvent carrying the same userId and banType. postBanEvent does not
 * look at the response contents.
 */
package com.draratro.android.ban;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

public class BanService {

    public Observable<Response> ban(long userId, int banType) {
        return ApiManager.getInstance().getApiService()
                .qxBan(userId, banType)
                .compose(RxSchedulers.responseTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(response -> postBanEvent(userId, banType, response));
    }

    private static void postBanEvent(long userId, int banType, Response response) throws Exception {
        EventBus.getDefault().post(new BanEvent(userId, banType));
    }

    public static class BanEvent {

        public long userId;
        public int banType;

        public BanEvent(long userId, int banType) {
            this.userId = userId;
            this.banType = banType;
        }
    }
}
