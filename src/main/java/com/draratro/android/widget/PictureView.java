/*
 * Shows a list of image URLs as a grid inside a RecyclerView whose layout adapts to how many URLs
 * there are. One picture fills the row, two split it, and any other count goes three per row. The
 * six-span GridLayoutManager, the right-side spacing decoration and the adapter's height
 * calculation all read the same shared mImgUrlList and the cached content width, so both must be
 * in place before the adapter binds. Touch events are handed to neither this view nor its
 * children, so the grid only displays pictures.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.weltezo.android.res.Styleable;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.ViewUtils;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;

import java.util.ArrayList;
import java.util.List;

public class PictureView extends FrameLayout {
    private RecyclerView mPictureListView;
    private MyPicAdapter mMyPicAdapter;
    /**
     * Replaced wholesale by setImgUrlList, which keeps the caller's list itself rather than a
     * copy. Span sizes, spacing and item heights are all worked out from its current size.
     */
    public List<String> mImgUrlList = new ArrayList<>();
    private int mDividerWidth = DensityUtil.dp(2);
    /**
     * Usable width of the RecyclerView, meaning its measured width minus start and end padding. It
     * stays 0 until a layout pass or the first view holder creation fills it, and while it is 0
     * every computed item height is 0.
     */
    private int mContentWidth;
    /**
     * Width divided by height for a single picture. Item height is the column width divided by
     * this ratio, so the default of 2 makes a lone picture half as tall as it is wide.
     */
    private float mOnePicWidthHeightRatio;
    private static final float DEFAULT_ONE_PIC_WIDTH_HEIGHT_RATIO = 2f;
    private float mTwoPicWidthHeightRatio;
    private static final float DEFAULT_TWO_PIC_WIDTH_HEIGHT_RATIO = 1f;
    private float mThreePicWidthHeightRatio;
    private static final float DEFAULT_THREE_PIC_WIDTH_HEIGHT_RATIO = 1f;

    public PictureView(@NonNull Context context) {
        this(context, null);
    }

    public PictureView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PictureView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, Styleable.PictureView);
        mOnePicWidthHeightRatio = typedArray.getFloat(1, DEFAULT_ONE_PIC_WIDTH_HEIGHT_RATIO);
        mTwoPicWidthHeightRatio = typedArray.getFloat(3, DEFAULT_TWO_PIC_WIDTH_HEIGHT_RATIO);
        mThreePicWidthHeightRatio = typedArray.getFloat(2, DEFAULT_THREE_PIC_WIDTH_HEIGHT_RATIO);
        typedArray.recycle();

        LayoutInflater.from(getContext()).inflate(R.layout.layout_picture_view, this, true);
        mPictureListView = findViewById(R.id.picture_list_view);
        //区分SpanSize
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 6);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // The span depends only on the total count, never on position, so every item in
                // one list gets the same width. For example, five URLs give span 2 each, filling a
                // row of three and then a row of two.
                int size = CollectionUtil.isEmpty(mImgUrlList) ? 0 : mImgUrlList.size();
                switch (size) {
                    case 0:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    {
                        return 2;
                    }
                    case 1:
                    {
                        return 6;
                    }
                    case 2:
                    {
                        return 3;
                    }
                    default:
                    {
                        return 2;
                    }
                }
            }
        });
        mPictureListView.setLayoutManager(gridLayoutManager);

        //itemDecoration加间隔
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(ContextCompat.getColor(getContext(), android.R.color.transparent),
                SpaceItemDecoration.SIDE_RIGHT,
                (side, position, index) -> {
                    // Only the very last item gets no right-hand gap; every other item is followed
                    // by mDividerWidth pixels of transparent space.
                    int size = CollectionUtil.isEmpty(mImgUrlList) ? 0 : mImgUrlList.size();
                    if (position == size - 1) {
                        return 0;
                    }
                    return mDividerWidth;
                });
        mPictureListView.addItemDecoration(itemDecoration);
        mMyPicAdapter = new MyPicAdapter();
        mPictureListView.setAdapter(mMyPicAdapter);
    }

    public void setImgUrlList(@NonNull List<String> imgUrlList) {
        mImgUrlList = imgUrlList;
        // Without a known width the item heights can't be computed. The refresh therefore waits
        // for the next global layout, reads the measured width there and only then rebinds. An
        // empty list schedules nothing.
        if (mContentWidth <= 0) {
            if (!CollectionUtil.isEmpty(imgUrlList)) {
                ViewUtils.addOneShotGlobalLayoutListener(mPictureListView, () -> {
                    mContentWidth = mPictureListView.getMeasuredWidth() - mPictureListView.getPaddingStart() - mPictureListView.getPaddingEnd();
                    mMyPicAdapter.notifyDataSetChanged();
                });
            }
        } else {
            // The width is already cached, so the adapter can rebind at once.
            mMyPicAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Returning false from dispatchTouchEvent means neither this view nor any child receives the
     * event, and it goes back to the parent; onTouchEvent likewise consumes nothing.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    public class MyPicAdapter extends RecyclerView.Adapter<MyPicAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with no parent, so the root gets no layout params from the layout XML;
            // changeSize supplies MATCH_PARENT params when the ImageView has none.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_picture_view, null);
            // This is the first chance to learn the width if setImgUrlList ran before any layout:
            // the parent RecyclerView's measured width minus its padding.
            if (mContentWidth <= 0) {
                mContentWidth = parent.getMeasuredWidth() - parent.getPaddingStart() - parent.getPaddingEnd();
            }
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // The height is set before the load is queued, so the new layout params are in place
            // when the load starts.
            changeSize(holder.ivPicture, position);
            String url = mImgUrlList.get(position);
            // Loading waits until just before the next draw, by which time the new layout params
            // have been applied; returning true lets that draw go ahead. The URL is read
            // beforehand, so the load uses the entry at this position as of bind time.
            ViewUtils.addOneShotPreDrawListener(holder.ivPicture, () -> {
                Glide.with(holder.ivPicture)
                        .load(url)
                        .placeholder(R.drawable.place_holder_cover)
                        .priority(Priority.IMMEDIATE)
                        .into(holder.ivPicture);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return mImgUrlList == null ? 0 : mImgUrlList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView ivPicture;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                ivPicture = itemView.findViewById(R.id.picture);
            }
        }

        /**
         * One URL uses the full-width one-picture height, two use the two-column height, and every
         * other count, laid out three per row, uses the three-column height. Returns whether the
         * params changed.
         */
        private boolean changeSize(ImageView imageView, int position) {
            if (CollectionUtil.isEmpty(mImgUrlList)) {
                return false;
            }
            int length = mImgUrlList.size();
            int width;
            switch (length) {
                case 1:
                    width = getOnePicHeight();
                    break;
                case 2:
                    width = getTwoPicHeight();
                    break;
                default:
                    width = getThreePicHeight();
            }
            boolean changed = false;
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            if (null == layoutParams) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                changed = true;
            }
            // A non-positive height, as when the width is not yet measured, leaves the current
            // height untouched.
            if (width > 0 && width != layoutParams.height) {
                layoutParams.height = width;
                changed = true;
            }
            imageView.setLayoutParams(layoutParams);
            // forceLayout marks the view to be measured again on the next layout pass.
            imageView.forceLayout();
            return changed;
        }

        private int getOnePicHeight() {
            // A content width of 300 with ratio 2 gives a height of 150.
            return (int) ((float)mContentWidth / mOnePicWidthHeightRatio);
        }

        private int getTwoPicHeight() {
            // Two columns share one divider. With a content width of 300 and a 4-pixel divider,
            // each column is (300 - 4) / 2 = 148, and at ratio 1 the height is 148.
            int width = (mContentWidth - mDividerWidth) / 2;
            return (int) ((float)width / mTwoPicWidthHeightRatio);
        }

        private int getThreePicHeight() {
            // Three columns share two dividers. A width of 300 with a 4-pixel divider gives (300 -
            // 8) / 3 = 97 after integer division.
            int width = (mContentWidth - mDividerWidth * 2) / 3;
            return (int) ((float)width / mThreePicWidthHeightRatio);
        }
    }
}
