/*
 * A poster element that shows a sticker image in an image view. After the base transform it
 * resolves the sticker's URL, preferring the resource package's URL for the sticker id and falling
 * back to the URL stored in the data, then loads it with Glide. Its view factory makes a
 * GreedySizeImageView, which measures at the image's own size where the parent only gives an upper
 * bound.
 */
package com.evroza.android.poster;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evroza.android.poster.iface.IResPackage;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.StickerData;

public class StickerElement extends PosterElement<StickerData, ImageView> {
    public StickerElement(Poster poster, StickerData data, IResPackage irp) {
        super(poster, data, irp);
    }

    /**
     * Loading happens here, after the creator has sized the view; when both URLs are empty nothing
     * is loaded.
     */
    @Override
    protected void applyTransform() {
        super.applyTransform();
        String url = getResPackage().getStickerUrl(getData().sticker.id);
        if (TextUtils.isEmpty(url)){
            url = getData().sticker.imgUrl;
        }
        if (!TextUtils.isEmpty(url)) {
            loadSticker(url);
        }
    }

    /**
     * Counts failed loads over the element's whole life and is never reset, so at most one retry
     * ever happens.
     */
    private int retryCount;

    private void loadSticker(final String url) {
        Glide.with(view)
                .load(url)
                .dontAnimate()
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException failure, Object o, Target<Drawable> target, boolean isFirstResource) {

                        // retry the load once
                        if (retryCount < 1) {
                            // The retry is posted to the view's message queue rather than started
                            // inside Glide's failure callback.
                            view.post(() -> retryLoad(url));
                        }

                        retryCount++;
                        // Returning false lets Glide go on with its target's normal failure
                        // handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    private void retryLoad(String url) {

                        // Skips the retry if the view was detached in the meantime.
                        if (view != null && view.isAttachedToWindow()) {
                            loadSticker(url);
                        }

                    }
                })
                .into(view);
    }

    /**
     * Applies the base class's size rule again: a fraction of the parent, or WRAP_CONTENT for -1.
     */
    @Override
    void onParentSizeReady(int parentWidth, int parentHeight) {
        super.onParentSizeReady(parentWidth, parentHeight);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        int widthInt = data.width() == -1 ? ViewGroup.LayoutParams.WRAP_CONTENT :
                (int) (parentWidth * data.width());
        int heightInt = data.height() == -1 ? ViewGroup.LayoutParams.WRAP_CONTENT :
                (int) (parentHeight * data.height());
        if (params == null) {
            params = new ViewGroup.LayoutParams(widthInt, heightInt);
            view.setLayoutParams(params);
        } else {
            params.width = widthInt;
            params.height = heightInt;
        }
    }

    public static class StickerFactory implements Factory {

        @Override
        public PosterElement create(Poster poster, ElementData data, IResPackage irp) {
            // The cast throws for data that is not sticker data; ElementCreator catches it and
            // skips the item.
            return createSticker(poster, (StickerData) data, irp);
        }

        public StickerElement createSticker(Poster poster, StickerData data, IResPackage irp) {
            return new StickerElement(poster, data, irp);
        }
    }

    public static class GreedySizeImageView extends AppCompatImageView {

        public GreedySizeImageView(Context context) {
            this(context, null);
        }

        public GreedySizeImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public GreedySizeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // An AT_MOST limit, which wrap_content under a sized parent gets, becomes UNSPECIFIED,
            // so the image measures at its own size instead of shrinking to fit: a 300px-wide
            // sticker in a 200px slot stays 300px. EXACTLY specs pass through unchanged.
            widthMeasureSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ?
                    MeasureSpec.makeMeasureSpec(100000, MeasureSpec.UNSPECIFIED) : widthMeasureSpec;

            heightMeasureSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ?
                    MeasureSpec.makeMeasureSpec(100000, MeasureSpec.UNSPECIFIED) : heightMeasureSpec;

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public static class StickerViewFactory implements ViewFactory {

        @Override
        public View create(Context c, ElementData data) {
            return createView(c, (StickerData) data);
        }

        public GreedySizeImageView createView(Context c, StickerData data) {
            // The data is not used here; the image is set later by loadSticker.
            return new GreedySizeImageView(c);
        }
    }
}
