// Stand-in for the Matisse gallery picker: the fluent set-up of one picker launch, written to
// SelectionSpec. The letter names are the shrunk names the app calls.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.listener.OnFinishHandler;
import com.zhihu.matisse.ui.TdMatisseActivity;

import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class SelectionCreator {

    private final Matisse mMatisse;
    private final SelectionSpec mSpec;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        mMatisse = matisse;
        mSpec = SelectionSpec.getCleanInstance();
        mSpec.mimeTypeSet = mimeTypes;
    }

    /** theme */
    public SelectionCreator a(int themeId) {
        mSpec.themeId = themeId;
        return this;
    }

    /** showSingleMediaType: the grid lists only pictures of the chosen types anyway. */
    public SelectionCreator a(boolean showSingleMediaType) {
        // The flag is dropped here, unlike Matisse, which stores it in the spec as
        // showSingleMediaType.
        return this;
    }

    /** countable */
    public SelectionCreator b(boolean countable) {
        mSpec.f = countable;
        return this;
    }

    /** maxSelectable */
    public SelectionCreator b(int maxSelectable) {
        if (maxSelectable < 1) {
            throw new IllegalArgumentException("maxSelectable must be greater than or equal to one");
        }
        mSpec.maxSelectable = maxSelectable;
        return this;
    }

    /** capture */
    public SelectionCreator c(boolean enable) {
        mSpec.k = enable;
        return this;
    }

    /** restrictOrientation */
    public SelectionCreator c(int orientation) {
        mSpec.orientation = orientation;
        return this;
    }

    /** spanCount */
    public SelectionCreator d(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("spanCount cannot be less than 1");
        }
        mSpec.m = spanCount;
        return this;
    }

    /** gridExpectedSize */
    public SelectionCreator e(int size) {
        mSpec.n = size;
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        if (scale <= 0f || scale > 1f) {
            throw new IllegalArgumentException("Thumbnail scale must be between (0.0, 1.0]");
        }
        mSpec.o = scale;
        return this;
    }

    /** thumbnailScale */
    public SelectionCreator a(float scale) {
        return thumbnailScale(scale);
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        mSpec.p = imageEngine;
        return this;
    }

    /** imageEngine */
    public SelectionCreator a(ImageEngine imageEngine) {
        return imageEngine(imageEngine);
    }

    public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
        mSpec.captureStrategy = captureStrategy;
        return this;
    }

    /** captureStrategy */
    public SelectionCreator a(CaptureStrategy captureStrategy) {
        return captureStrategy(captureStrategy);
    }

    /** addFilter */
    public SelectionCreator a(Filter filter) {
        if (mSpec.filters == null) {
            mSpec.filters = new ArrayList<>();
        }
        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null");
        }
        mSpec.filters.add(filter);
        return this;
    }

    /**
     * Source of the sample picture urls shown at the head of the "all" album.
     */
    public SelectionCreator a(BehaviorSubject<List<String>> sampleUrls) {
        mSpec.x = sampleUrls;
        return this;
    }

    /**
     * Takes the chosen pictures instead of the result intent.
     */
    public SelectionCreator a(OnFinishHandler onFinishHandler) {
        mSpec.onFinishHandler = onFinishHandler;
        return this;
    }

    /** forResult: opens the picker. */
    public void f(int requestCode) {
        // The picker is always started from the activity here, unlike Matisse, which calls
        // startActivityForResult on the fragment when the picker was opened from one, so the
        // result then arrives in that fragment.
        Activity activity = mMatisse.getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, TdMatisseActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
}
