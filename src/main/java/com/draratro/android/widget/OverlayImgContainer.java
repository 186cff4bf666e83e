/*
 * Shows up to a set number of overlapping avatars, loading each image by URI with Glide.
 * setImageUris drops empty URIs, reuses existing children, hides surplus ones and creates the
 * missing ImageViews. Those new views are handed to an AvatarBuilder with a size and growing left
 * margins. Size, padding and the maximum count come from styled attributes at construction.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.weltezo.android.res.Styleable;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.widget.avatar.AvatarBuilder;
import com.weltezo.android.widget.avatar.AvatarBuilderFactory;
import com.gallavik.pin.R;

import java.util.ArrayList;
import java.util.List;

/** 图片重叠的头像墙 */
public class OverlayImgContainer extends FrameLayout {
  private static final int MAX_IMG_COUNT = 6;
  /**
   * Maximum number of avatars shown; it is read from attributes and defaults to 6.
   */
  private int mMaxImgCount = MAX_IMG_COUNT;
  private int mImgSize;
  private int mImgPadding;

  public OverlayImgContainer(@NonNull Context context) {
    this(context, null);
  }

  public OverlayImgContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public OverlayImgContainer(
      @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public OverlayImgContainer(
      @NonNull Context context,
      @Nullable AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

  private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
    TypedArray array = context.obtainStyledAttributes(attrs, Styleable.OverlayImgContainer);
    mMaxImgCount = array.getInt(2, MAX_IMG_COUNT);
    mImgSize =
        array.getDimensionPixelSize(
            1, DensityUtil.dp2px(36f));
    mImgPadding =
        array.getDimensionPixelSize(
            0, DensityUtil.dp2px(1f));
    array.recycle();
  }

  /**
   * Sets the given visibility on every child from startIndex onward; a negative start is treated
   * as 0.
   */
  private void makeAllChildrenVisible(int startIndex, int visibility) {
    int childCount = getChildCount();
    startIndex = Math.max(startIndex, 0);
    for (int i = startIndex; i < childCount; i++) {
      getChildAt(i).setVisibility(visibility);
    }
  }

  public void setImageUris(List<String> imgUris) {
    // An empty list returns early and leaves the current avatars as they are.
    if (CollectionUtil.isEmpty(imgUris)) {
      return;
    }
    List<String> uriList = new ArrayList<>();
    CollectionUtil.filter(uriList, imgUris, uri -> !TextUtils.isEmpty(uri));
    // With max 6, 3 children and 5 non-empty URIs, showCount is 5 and addCount is 2: all 3
    // children stay visible and 2 new views follow. With 8 URIs and 7 children, showCount is 6 and
    // the seventh child is hidden.
    int showCount = Math.min(mMaxImgCount, uriList.size());
    int childCount = getChildCount();
    int addCount = 0;
    if (childCount < showCount) {
      addCount = showCount - childCount;
    }
    // Everything is made visible first, so children hidden by an earlier, shorter list come back
    // before the surplus is hidden again.
    makeAllChildrenVisible(0, VISIBLE);
    if (childCount > showCount) {
      makeAllChildrenVisible(showCount, GONE);
    }
    List<ImageView> childViews;
    if (addCount > 0) {
      // Existing children come first, so list index i matches child order.
      childViews = collectChildViews(childCount);
      childViews.addAll(createAvatarImageViews(addCount));
    } else {
      childViews = collectChildViews(showCount);
    }
    // This list is empty when every URI was blank: showCount is then 0, so all children were
    // hidden above.
    if (CollectionUtil.isEmpty(childViews)) {
      return;
    }

    for (int i = 0; i < showCount; i++) {
      String uri = uriList.get(i);
      ImageView childView = childViews.get(i);
      // With no transition, a reused view swaps to its new image without a crossfade.
      Glide.with(childView)
          .asDrawable()
          .centerInside()
          .transition(GenericTransitionOptions.withNoTransition())
          .load(uri)
          .into(childView);
    }
  }

  /**
   * Every child is cast to ImageView, so only ImageViews may be added to this container.
   */
  private List<ImageView> collectChildViews(int maxCount) {
    List<ImageView> result = new ArrayList<>();
    int count = Math.min(maxCount, getChildCount());
    for (int i = 0; i < count; i++) {
      result.add((ImageView) getChildAt(i));
    }
    return result;
  }

  private List<ImageView> createAvatarImageViews(int createCount) {
    if (createCount <= 0) {
      return null;
    }
    // childCount is read before the loop, so the new offsets continue after the existing avatars.
    int childCount = getChildCount();
    List<ImageView> viewList = new ArrayList<>();
    AvatarBuilder builder = AvatarBuilderFactory.from(this);
    for (int i = 0; i < createCount; i++) {
      ImageView avatarView = new ImageView(getContext());
      // The white background has a corner radius of half the image size (108 px gives radius 54),
      // and the padding leaves that background visible around the image.
      avatarView.setBackground(
          DrawableUtils.createSolidDrawable(
              getResources().getColor(R.color.white), (float) (mImgSize / 2)));
      avatarView.setPadding(mImgPadding, mImgPadding, mImgPadding, mImgPadding);
      AvatarBuilder sizedBuilder = builder.add(avatarView).size(mImgSize);
      // 每个头像向右错开 0.625 个头像宽度
      int totalOffset = (int) ((mImgSize) * .625f) * (i + childCount);
      // For a 108 px image the step is (int)(108 × 0.625) = 67, so with 3 existing children the
      // new views get margins 201 and 268.
      sizedBuilder.leftMargin(totalOffset);
      viewList.add(avatarView);
    }
    // apply runs once, after every new view has been added to the builder.
    builder.apply();
    return viewList;
  }
}
