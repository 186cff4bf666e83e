/*
 * Glide model loader that turns a UserIdImage into an InputStream by handing each request to a new
 * UserInfoDataFetcher. The factory lets Glide's registry create the loader.
 */
package com.weltezo.android.image;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.weltezo.android.userid.UserIdImage;

import java.io.InputStream;

public class UserModelLoader implements ModelLoader<UserIdImage, InputStream> {

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull UserIdImage userIdImage, int width, int height, @NonNull Options options) {
        return buildUserLoadData(userIdImage, width, height, options);
    }

    @Override
    public boolean handles(@NonNull UserIdImage model) {
        return handlesUser(model);
    }

    @Nullable
    public LoadData<InputStream> buildUserLoadData(@NonNull UserIdImage model, int width, int height, @NonNull Options options) {
        // The cache key wraps the model itself, so UserIdImage's equals and hashCode decide cache
        // hits. Width, height and options are not part of the key.
        return new LoadData<>(new ObjectKey(model), new UserInfoDataFetcher(model));
    }

    public boolean handlesUser(@NonNull UserIdImage model) {
        // Accepts every UserIdImage, so this loader is used for all of them.
        return true;
    }

    public static class UserModelLoaderFactory implements ModelLoaderFactory<UserIdImage, InputStream> {

        @NonNull
        @Override
        public ModelLoader<UserIdImage, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new UserModelLoader();
        }

        @Override
        public void teardown() {

        }

    }
}
