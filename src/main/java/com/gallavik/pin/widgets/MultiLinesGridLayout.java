/*
 * Builds a fixed grid of nine image views in three rows. The top row is twice as tall as the
 * others and holds one large image beside a column of two small ones; each lower row holds three
 * equal images. mImageViews keeps the views in URL order, and setImagesUrl and appendImageUrls
 * load URLs in that order. Click positions are indexes into the same list. setLineFormat can move
 * the large image to the right, reordering the list and re-registering the click listeners to
 * match.
 */
package com.gallavik.pin.widgets;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.download.glide.ImagePerfMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 布局: 3行，第一行一张大图加两张小图，后两行各三张平分
 */
public class MultiLinesGridLayout extends LinearLayout {
    /**
     * A 1dp gap: the top margin between rows, the left margin between cells, and the width of the
     * spacer after the large image.
     */
    private static final int DIVIDER_SIZE = DensityUtil.dpToPx(1.0F);

    public interface ItemClickListener {
        void onClick(View view, int pos);
    }

    public static final int LINE_0_START = 0;
    public static final int LINE_0_END = 1;

    private int mFormat = LINE_0_START;

    private LinearLayout mComplexLayout;
    private LinearLayout mSimpleLayout1;
    private LinearLayout mSimpleLayout2;

    private List<ImageView> mImageViews = new ArrayList<>();
    private ItemClickListener mItemClickListener;
    /**
     * Holds copies of the views showing URLs; setImagesUrl replaces its contents and
     * appendImageUrls adds to them.
     */
    private final List<ImageView> mVisibleImageViews = new ArrayList<>();

    public MultiLinesGridLayout(Context context) {
        this(context, null);
    }

    public MultiLinesGridLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiLinesGridLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MultiLinesGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(VERTICAL);
        // Row weights of 2, 1 and 1 make the top row half the total height and each lower row a
        // quarter.
        mComplexLayout = addHorizontalLayout(context, 2f, 0);
        mSimpleLayout1 = addHorizontalLayout(context, 1.0f, DIVIDER_SIZE);
        mSimpleLayout2 = addHorizontalLayout(context, 1.0f, DIVIDER_SIZE);

        // The order of these calls fixes the starting order of mImageViews: indexes 0 to 2 are in
        // the top row (large image, then the small column top to bottom), 3 to 5 in the second row
        // and 6 to 8 in the third.
        addImageViewsToComplexLayout(mComplexLayout);
        addImageViewsToSimpleLayout(mSimpleLayout1);
        addImageViewsToSimpleLayout(mSimpleLayout2);

        initItemClickListeners();
    }

    public List<LinearLayout> getViewGroupByLines() {
        List<LinearLayout> linearLayouts = new ArrayList<>();
        linearLayouts.add(mComplexLayout);
        linearLayouts.add(mSimpleLayout1);
        linearLayouts.add(mSimpleLayout2);
        return linearLayouts;
    }

    private LinearLayout addHorizontalLayout(Context context, float weight, int topMargin) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(HORIZONTAL);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = weight;
        layoutParams.topMargin = topMargin;
        addView(linearLayout, layoutParams);
        return linearLayout;
    }

    private void addImageViewsToSimpleLayout(LinearLayout linearLayout) {
        for (int i = 0; i < 3; ++i) {
            ImageView imageView = new ImageView(linearLayout.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1.0f;
            if (i > 0) {
                layoutParams.leftMargin = DIVIDER_SIZE;
            }
            linearLayout.addView(imageView, layoutParams);
            mImageViews.add(imageView);
        }
    }

    private void addImageViewsToComplexLayout(final LinearLayout linearLayout) {
        final ImageView imageView = new ImageView(linearLayout.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        // A weight of 2 against the column's weight of 1 gives the large image two thirds of the
        // row width, less the divider.
        layoutParams.weight = 2.0f;
        linearLayout.addView(imageView, layoutParams);
        mImageViews.add(imageView);

        View divider = new View(linearLayout.getContext());
        linearLayout.addView(divider, new LayoutParams(DIVIDER_SIZE, LayoutParams.MATCH_PARENT));

        LinearLayout rightVertical = new LinearLayout(linearLayout.getContext());
        rightVertical.setOrientation(VERTICAL);
        LayoutParams rightVerticalLayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        rightVerticalLayoutParams.weight = 1.0f;
        linearLayout.addView(rightVertical, rightVerticalLayoutParams);

        for (int i = 0; i < 2; ++i) {
            ImageView imageView1 = new ImageView(linearLayout.getContext());
            imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LayoutParams layoutParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
            layoutParams2.weight = 1.0f;
            if (i > 0) {
                layoutParams2.topMargin = DIVIDER_SIZE;
            }
            rightVertical.addView(imageView1, layoutParams2);
            mImageViews.add(imageView1);
        }
    }

    private void initItemClickListeners() {
        for (int i = 0; i < mImageViews.size(); ++i) {
            final int index = i;
            // Each view reports the index it holds in mImageViews when this runs, which is also
            // the index of the URL loaded into it.
            ViewUtils.setThrottledClickListener(mImageViews.get(i), view -> {
                if (mItemClickListener != null) {
                    mItemClickListener.onClick(view, index);
                }
            });
        }
    }

    /**
     * 传0，大图在前，传1，大图在后
     */
    public void setLineFormat(int format) {
        // Repeating the current format returns early, so the reorder below cannot run twice in the
        // same direction.
        if (format == mFormat) {
            return;
        }
        mFormat = format;
        if (mFormat == LINE_0_START) {
            // Back to the start layout: the large view moves from index 2 to 0, and LTR places it
            // on the left.
            ImageView imageView = mImageViews.remove(2);
            mImageViews.add(0, imageView);
            mComplexLayout.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        } else {
            // The large view moves to index 2, after the two small ones, and RTL lays the top row
            // out right to left so it appears on the right; the lower rows are unaffected.
            ImageView imageView = mImageViews.remove(0);
            mImageViews.add(2, imageView);
            mComplexLayout.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        }
        // Listeners are registered again with indexes from the reordered list.
        initItemClickListeners();
    }

    public int getLineFormat() {
        return mFormat;
    }

    private List<ImageView> collectImageViews(int urls) {
        // A live sublist of the first min(9, urls) views. For example, 4 URLs use the large image,
        // both small ones and the first view of row two, and views 4 to 8 are hidden.
        List<ImageView> imageViews = mImageViews.subList(0, Math.min(9, urls));
        if (imageViews.size() < mImageViews.size()) {
            for (int i = imageViews.size(); i < mImageViews.size(); ++i) {
                mImageViews.get(i).setVisibility(INVISIBLE);
            }
        }
        return imageViews;
    }

    private void loadImageForView(final ImageView imageView, String url) {
        // Starts a performance record for this URL under the tag "square" before the load begins.
        ImagePerfMonitor.getInstance().startRecord(url, "square");
        // An empty BitmapDrawable placeholder blanks the view while loading, so a previous image
        // does not stay visible.
        Glide.with(imageView).load(url).placeholder(new BitmapDrawable()).into(imageView);
    }

    public void setImagesUrl(List<String> urls) {
        // With no URLs every view is hidden and the loop does nothing; URLs past the ninth are
        // ignored.
        List<ImageView> imageViews = collectImageViews(CollectionUtil.size(urls));
        int i = 0;
        for (ImageView entry : imageViews) {
            entry.setVisibility(VISIBLE);
            loadImageForView(entry, urls.get(i));
            i++;
        }
        mVisibleImageViews.clear();
        mVisibleImageViews.addAll(imageViews);
    }

    /**
     * Returns the first INVISIBLE view in the current list order, or -1 if there is none; views
     * set to GONE are not counted.
     */
    private int findFirstInvisibleImageView() {
        for (int i = 0; i < mImageViews.size(); ++i) {
            if (mImageViews.get(i).getVisibility() == INVISIBLE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Continues filling from the first hidden view and returns the views it used. The first hidden
     * index plus the URL count must not exceed nine, or subList throws IndexOutOfBoundsException.
     * For example, with 4 views shown, 3 URLs fill views 4 to 6.
     */
    public List<ImageView> appendImageUrls(List<String> urls) {
        if (CollectionUtil.isEmpty(urls)) {
            return Collections.emptyList();
        }
        int index = findFirstInvisibleImageView();
        if (index != -1) {
            List<ImageView> imageViews = mImageViews.subList(
                    index,
                    index + Math.min(9, CollectionUtil.size(urls)));
            // This is false only when the slice covers all nine views; in that case nothing is
            // shown or loaded, but the slice is still returned.
            if (imageViews.size() < mImageViews.size()) {
                for (int i = 0; i < imageViews.size(); ++i) {
                    imageViews.get(i).setVisibility(VISIBLE);
                    loadImageForView(imageViews.get(i), urls.get(i));
                }
                mVisibleImageViews.addAll(imageViews);
            }
            // The result is a live sublist of mImageViews; once setLineFormat reorders that list,
            // using it throws ConcurrentModificationException.
            return imageViews;
        }

        return Collections.emptyList();
    }

    public List<ImageView> getVisibleImageViews() {
        return mVisibleImageViews;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }
}
