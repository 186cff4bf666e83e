/*
 * Shows up to three image URLs side by side in three image views from an inflated layout, loading
 * each with Glide as a rounded-corner bitmap over a solid placeholder color. setImageUrlList fills
 * the slots in list order and hides the unused ones. When the bitmap for slot 0 is ready, the
 * listener set through setOnFirstImageLoaded receives the first URL and that bitmap.
 */
package com.gallavik.pin.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.util.DensityUtil;
import com.draratro.android.app.AppContext;
import com.gallavik.pin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 多图横向排列
 */
public class HorizontalImageScrollView extends LinearLayout {

    private List<String> mImageUrlList;
    private List<ImageView> mImageViewList;
    private int mFirstItemSize = DensityUtil.dpToPx(140.0F);
    private int mNormalItemSize = DensityUtil.dpToPx(120.0F);
    private int mPlaceHolderColor;

    /**
     * Read when a load completes, not when it starts; while null, nobody is told.
     */
    private OnFirstImageLoaded mOnFirstImageLoaded;

    public HorizontalImageScrollView(Context context) {
        this(context, null);
    }

    public HorizontalImageScrollView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalImageScrollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Resolved once from the application context and reused as the placeholder for every load.
        mPlaceHolderColor = ContextCompat.getColor(AppContext.getContext(), R.color.default_background2);
        init();
    }

    public void setOnFirstImageLoaded(OnFirstImageLoaded onFirstImageLoaded) {
        this.mOnFirstImageLoaded = onFirstImageLoaded;
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_horizontal_image_scroll_view, this, true);

        mImageViewList = new ArrayList<>();
        for (int i = 0; i < 3; ++i) {
            // Views are looked up by resource name, so the inflated layout must define ids image_0
            // to image_2 in display order; slot j shows URL j.
            ImageView imageView = findViewById(getResources().getIdentifier("image_" + i, "id", getContext().getPackageName()));
            mImageViewList.add(imageView);
        }
    }

    public void setImageUrlList(final List<String> list) {
        mImageUrlList = list;
        int i = 0;
        if (!CollectionUtil.isEmpty(list)) {
            // Number of slots to fill: 5 URLs fill all 3 slots and the rest are ignored, while 2
            // URLs fill slots 0 and 1.
            i = Math.min(list.size(), mImageViewList.size());
            for (int j = 0; j < i; j++) {
                ImageView imageView = mImageViewList.get(j);
                imageView.setVisibility(VISIBLE);
                final int index = j;
                Glide.with(imageView)
                        .asBitmap()
                        .load(list.get(j))
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(DensityUtil.dpToPx(6.0F))))
                        .priority(Priority.IMMEDIATE)
                        .placeholder(new ColorDrawable(mPlaceHolderColor))
                        .listener(new RequestListener() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                // False leaves the failure to Glide's usual handling, and the
                                // first-image listener is not called.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                // asBitmap() makes the resource a Bitmap, so the cast holds.
                                return onFirstBitmapReady((Bitmap) resource, model, target, dataSource, isFirstResource);
                            }

                            public boolean onFirstBitmapReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // Only slot 0 reports, passing the URL that was loaded into it;
                                // returning false still lets Glide put the bitmap into the view.
                                if (index == 0 && mOnFirstImageLoaded != null) {
                                    mOnFirstImageLoaded.onLoad(list.get(0), resource);
                                }
                                return false;
                            }
                        })
                        .into(imageView);
            }
        }

        // Hides every slot past the last URL; with an empty list i stays 0, so all three are
        // hidden. INVISIBLE keeps their space in the layout.
        if (i < mImageViewList.size()) {
            int end = mImageViewList.size();
            for (int j = i; j < end; j++) {
                mImageViewList.get(j).setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Called each time a load for slot 0 completes, so it can fire again after another
     * setImageUrlList.
     */
    public interface OnFirstImageLoaded {
        void onLoad(String url, Bitmap bitmap);
    }

}
