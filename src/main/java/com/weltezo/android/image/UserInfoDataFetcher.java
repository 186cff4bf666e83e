/*
 * Supplies Glide with image bytes for a UserIdImage. loadData asks the API for the user's info,
 * maps the response to a PNG stream rendered from the app's splash-logo drawable, and passes that
 * stream to Glide's callback. Any error along the chain, including a failure while rendering, goes
 * to onLoadFailed instead. Every step is logged with the user id so a single load can be followed.
 */
package com.weltezo.android.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.weltezo.android.userid.UserIdImage;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.R;
import com.gallavik.pin.module.user.userinfo.User;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint({"CheckResult"})
public class UserInfoDataFetcher implements DataFetcher<InputStream> {

    private final UserIdImage model;

    public UserInfoDataFetcher(UserIdImage model) {
        this.model = model;
    }

    private InputStream stream;

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {

        AppLogger.info("%d loadData start", model.userId);

        ApiManager.getInstance().getApiService()
                .getUserInfo(model.userId, false)
                .compose(RxSchedulers.applySchedulers())
                .map(new Function<User, InputStream>() {
                    @Override
                    public InputStream apply(User user) throws Exception {
                        AppLogger.info("%d user to InputStream", model.userId);
                        return UserInfoDataFetcher.this.userToStream(user);
                    }
                })
                .subscribe(new Consumer<InputStream>() {
                    @Override
                    public void accept(InputStream userInfoBean) throws Exception {
                        AppLogger.info("%d data ready", model.userId);
                        callback.onDataReady(userInfoBean);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                        AppLogger.error("%d data failed", model.userId);
                        AppLogger.error(Log.getStackTraceString(throwable));
                        // The wrapping Exception takes the throwable's message and its cause, not
                        // the throwable itself, so the full stack trace exists only in the log
                        // line above.
                        callback.onLoadFailed(new Exception(throwable.getMessage(), throwable.getCause()));
                    }
                });
    }

    @Override
    public void cleanup() {
        // Closes a stream if one is held and nulls it in finally, so a second cleanup call does
        // nothing even if close threw.
        if (null != stream) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignore close failure
            } finally {
                stream = null;
            }
        }
    }

    @Override
    public void cancel() {

    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // Marks the data as fetched remotely, which Glide's disk cache strategy takes into account
        // when deciding what to store.
        return DataSource.REMOTE;
    }

    private InputStream userToStream(User user) {
        return drawableToStream(ContextCompat.getDrawable(AppContext.getContext(), R.drawable.ic_splash_logo));
    }

    private InputStream drawableToStream(Drawable drawable) {
        return bitmapToStream(drawableToBitmap(drawable));
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        // The bitmap is sized from the drawable's intrinsic dimensions. A drawable with no
        // intrinsic size reports -1, which makes createBitmap throw, and that error reaches
        // onLoadFailed through the subscribe error handler.
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private InputStream bitmapToStream(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 is ignored. The whole encoded image is held
        // in memory as a byte array.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }
}
