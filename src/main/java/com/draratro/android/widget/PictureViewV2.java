/*
 * Lays out up to nine image URLs in a fixed three-by-three set of card slots. Unneeded rows are
 * hidden, and slots past the last URL or beyond the per-row count are left blank. setImgUrlList
 * walks the slots in order, pulling the next URL for each slot it shows, sizing that slot from an
 * optional IPicStyle and loading it with Glide: top crop for long pictures, center crop otherwise.
 * Afterwards it shows or hides the row guide views and maps each slot's click back to a URL index.
 * The style and business type are read during that call, so they must be set first.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.au.utils.check.Preconditions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.evroza.android.tiltshift.BitmapUtils;
import com.weltezo.android.manager.oss.OssImageUrl;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.PictureProcessor;
import com.weltezo.android.util.StringUtils;
import com.weltezo.android.widget.QxImageView;
import com.draratro.android.download.glide.ImagePerfMonitor;
import com.draratro.android.download.glide.TopCropTransformation;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.R;

import java.io.Closeable;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PictureViewV2 extends ConstraintLayout {
    private static final int MAX_PIC_COUNT = 9;
    private static final int ROW_COUNT = 3;

    public List<String> mImgUrlList = new ArrayList<>();

    /**
     * Slot i of both arrays holds the views whose ids end in i + 1. Indexes 0 to 8 run row by row,
     * three slots per row.
     */
    QxImageView[] mIvPicArray = new QxImageView[MAX_PIC_COUNT];
    CardView[] mCardViewArray = new CardView[MAX_PIC_COUNT];
    ConstraintLayout mLayout;
    private View mSpace1;
    private View mSpace2;
    private IPicStyle mIPicStyle;

    private OnItemClickListener mOnItemClickListener;

    private int cornerRadius = DensityUtil.dp(6);

    public PictureViewV2(@NonNull Context context) {
        this(context, null);
    }

    public PictureViewV2(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PictureViewV2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_picture_view_v2, this, true);
        for (int i = 0; i < MAX_PIC_COUNT; i++) {
            // Ids are looked up by name, so the layout must define iv_pic_1 to iv_pic_9 and
            // iv_pic_container_1 to iv_pic_container_9. Otherwise findViewById returns null and
            // setRadius throws.
            int resId = getResources().getIdentifier("iv_pic_" + (i + 1), "id", getContext().getPackageName());
            mIvPicArray[i] = findViewById(resId);
            int containerResId = getResources().getIdentifier("iv_pic_container_" + (i + 1), "id", getContext().getPackageName());
            mCardViewArray[i] = findViewById(containerResId);
            mCardViewArray[i].setRadius(cornerRadius);
        }
        // These two views are shown or hidden after each list to match how many rows are kept.
        mSpace1 = findViewById(R.id.guide_line_1);
        mSpace2 = findViewById(R.id.guide_line_2);
    }

    /**
     * For URLs accepted by StringUtils.isHttpUrl the size comes from OssImageUrl; only absolute
     * local paths are decoded, and only for their bounds.
     */
    private boolean isLongPic(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (StringUtils.isHttpUrl(url)) {
            OssImageUrl ossImageUrl = new OssImageUrl(url);
            return ossImageUrl.hasValidSize()
                    && PictureProcessor.isLongPicture(ossImageUrl.getWidth(), ossImageUrl.getHeight());
        }
        if (url.startsWith("/")) {
            FileInputStream fs = null;
            try {
                fs = new FileInputStream(url);
                BitmapFactory.Options options = BitmapUtils.decodeBounds(fs);
                return PictureProcessor.isLongPicture(options.outWidth, options.outHeight);
            } catch (Throwable e) {
                // unreadable local file: treat as a normal picture
            } finally {
                FileUtils.closeQuietly((Closeable) fs);
            }
        }
        return false;
    }

    public void setImgUrlList(@NonNull List<String> imgUrlList) {
        // An empty list only hides this view. A non-empty list never sets it back to VISIBLE;
        // PicListBinding does that before calling.
        if (imgUrlList == null || imgUrlList.isEmpty()) {
            this.setVisibility(GONE);
            return;
        }
        for (int i = 0; i < MAX_PIC_COUNT; i++) {
            // Every card goes back to a square with width 0, so it is sized by its constraints and
            // a style's sizes from an earlier list don't carry over.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mCardViewArray[i].getLayoutParams();
            lp.dimensionRatio = "1:1";
            lp.width = 0;
            mCardViewArray[i].setLayoutParams(lp);
        }

        this.mImgUrlList = imgUrlList;
        Iterator<String> iterator = imgUrlList.iterator();
        int imageSize = imgUrlList.size();
        int rowCount;
        // rowCount is the number of pictures placed in each row of three slots.
        if (mIPicStyle == null) {
            rowCount = ROW_COUNT;
        } else {
            rowCount = mIPicStyle.rowCount(imageSize);
        }
        // For example, 4 URLs with rowCount 2 give 4 % 2 == 0, so 4 / 2 * 3 = 6 slots are kept:
        // rows one and two stay, and slots 6 to 8 become GONE.
        int cannotGoneSize = getCannotGoneSize(imageSize, rowCount);
        AppLogger.info("imageSize = %d,cannotGoneSize = %d", imageSize, cannotGoneSize);
        for (int i = 0; i < MAX_PIC_COUNT; i++) {
            if (i >= cannotGoneSize) {
                mCardViewArray[i].setVisibility(GONE);
                continue;
            }

            // Slots past rowCount in a row, or after the URLs run out, become INVISIBLE so they
            // still hold their place in the grid. With 4 URLs and rowCount 2, slots 0, 1, 3 and 4
            // get URLs and slots 2 and 5 are blank. With the default of 3, slots 0 to 3 get URLs
            // and slots 4 and 5 are blank.
            if (i % ROW_COUNT >= rowCount || !iterator.hasNext()) {
                mCardViewArray[i].setVisibility(INVISIBLE);
                continue;
            }

            String url = iterator.next();
            mCardViewArray[i].setVisibility(VISIBLE);

            // The style can override the ratio and width for each slot. An empty ratio, or a width
            // equal to IPicStyle.defaultWidth, keeps the square set above.
            if (mIPicStyle != null) {
                String dimensionRatio = mIPicStyle.dimensionRatio(imageSize, i);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mCardViewArray[i].getLayoutParams();
                if (!TextUtils.isEmpty(dimensionRatio)) {
                    lp.dimensionRatio = dimensionRatio;
                }
                int width = mIPicStyle.width(imageSize, i);
                if (IPicStyle.defaultWidth != width) {
                    lp.width = width;
                }
            }

            // Long pictures are cropped from the top so their beginning shows, and others from the
            // center. Both kinds of load are first recorded under mBizType.
            boolean isLongPic = isLongPic(url);
            if (!isLongPic) {
                ImagePerfMonitor.getInstance()
                        .startRecord(url, mBizType);
                Glide.with(mIvPicArray[i])
                        .load(url)
                        .priority(Priority.IMMEDIATE)
                        .apply(new RequestOptions().transform(new CenterCrop()))
                        .placeholder(R.drawable.place_holder_cover)
                        .into(mIvPicArray[i]);
            } else {
                ImagePerfMonitor.getInstance()
                        .startRecord(url, mBizType);
                Glide.with(mIvPicArray[i])
                        .load(url)
                        .priority(Priority.IMMEDIATE)
                        .apply(new RequestOptions().transform(new TopCropTransformation()))
                        .placeholder(R.drawable.place_holder_cover)
                        .into(mIvPicArray[i]);
            }
        }

        // Rows follow the slots kept above for this rowCount: 3 slots give one row, 6 give two,
        // 9 give three.
        if (cannotGoneSize <= 3) {
            mSpace1.setVisibility(GONE);
            mSpace2.setVisibility(GONE);
        } else if (cannotGoneSize <= 6) {
            mSpace1.setVisibility(VISIBLE);
            mSpace2.setVisibility(GONE);
        } else {
            mSpace1.setVisibility(VISIBLE);
            mSpace2.setVisibility(VISIBLE);
        }

        // The test reads each ImageView's own visibility, not the visibility of its card.
        for (int i = 0; i < MAX_PIC_COUNT; i++) {
            if (mIvPicArray[i].getVisibility() == VISIBLE) {
                final int index = i;
                final int finalRowCount = rowCount;
                mIvPicArray[i].setOnClickListener(view -> {
                    if (mOnItemClickListener != null) {
                        // Maps a slot back to its URL index by skipping the blank slots of earlier
                        // rows. With rowCount 2, slot 4 is row 1, column 1, so 1 * 2 + 1 = 3,
                        // which is the fourth URL.
                        int clickItem = index / ROW_COUNT * finalRowCount + index % ROW_COUNT;
                        mOnItemClickListener.onItemClick(this, mIvPicArray[index], clickItem);
                    }
                });
            } else {
                mIvPicArray[i].setOnClickListener(null);
            }
        }
    }

    /**
     * Tag passed to ImagePerfMonitor with each load; setBizType refuses a blank value.
     */
    private String mBizType = "grid_cover";
    public void setBizType(String bizType) {
        if (!TextUtils.isEmpty(bizType)) {
            this.mBizType = bizType;
        } else {
            // A null or empty type is reported through Preconditions.checkArgument, and mBizType
            // stays as it was.
            Preconditions.checkArgument(false, "Invalid bizType");
        }
    }

    private int getCannotGoneSize(int imageSize, int rowCount) {
        // Rounds the URL count up to whole rows of rowCount pictures and returns three slots per
        // row, so rowCount must be positive. For example, 7 URLs at rowCount 3 give (2 + 1) * 3 =
        // 9.
        if (imageSize % rowCount == 0) {
            return imageSize / rowCount * ROW_COUNT;
        } else {
            return (imageSize / rowCount + 1) * ROW_COUNT;
        }
    }

    private int getCannotGoneSize(int imageSize) {
        if (imageSize % ROW_COUNT == 0) {
            return imageSize;
        } else {
            return (imageSize / ROW_COUNT + 1) * ROW_COUNT;
        }
    }


    public void setIPicStyle(IPicStyle style) {
        this.mIPicStyle = style;
    }

    public interface IPicStyle {
        /**
         * Interface fields are implicitly static and final. Returning this value from width leaves
         * the card at width 0, its constrained size.
         */
        int defaultWidth = Integer.MAX_VALUE;

        String dimensionRatio(int imageSize, int position);

        /**
         * For values above ROW_COUNT, each row still gets only three slots, so the URLs that don't
         * fit are not shown.
         */
        default int rowCount(int imageSize) {
            return ROW_COUNT;
        }

        default int width(int imageSize, int position) {
            return defaultWidth;
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(PictureViewV2 pictureView, ImageView ivPic, int position);
    }


    public static class PicListBinding extends ValueBinding<PictureViewV2, List<String>> {
        public PicListBinding(PictureViewV2 view, IPicStyle style) {
            // ValueBinding hands over an untyped target and source; the consumer casts them to
            // this view and a list of URL strings.
            super(view, new ValueBinding.ValueConsumer() {
                @Override
                public void consume(Object target, Object source) {
                    applyImageList((PictureViewV2) target, (List) source);
                }

                public void applyImageList(PictureViewV2 view, List<String> source) {
                    if (source == null || source.isEmpty()) {
                        view.setVisibility(GONE);
                        return;
                    }

                    // The view is shown first because setImgUrlList only ever hides it.
                    view.setVisibility(VISIBLE);
                    view.setImgUrlList(source);
                }
            });
            // The style is attached once, when the binding is built, and is then used for every
            // list the binding applies.
            view.setIPicStyle(style);
        }
    }

    public static class DefaultPicStyle implements IPicStyle {
        @Override
        public String dimensionRatio(int imageSize, int position) {
            // Gives every slot the same square ratio while keeping the default three per row and
            // the default widths.
            return "1:1";
        }
    }
}
