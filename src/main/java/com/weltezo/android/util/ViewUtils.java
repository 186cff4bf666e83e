/*
 * Static helpers for views, covering size and position, padding, list spacing and scrolling, image
 * switching, clicks, one-shot tree listeners, HTML text and chat image sizing. Position queries
 * write into the shared locationBuffer array. Throttled clicks share the static lastClickTime
 * across every view that uses them. Double-click detection keeps its timing state inside each
 * installed listener. Chat image sizing uses 150 dp and 80 dp bounds converted to pixels once,
 * when the class loads.
 */
package com.weltezo.android.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.app.AppContext;
import com.melbelio.easylib.widget.SpaceItemDecoration;

/**
 * View相关的一些帮助方法
 */
public class ViewUtils {

    /**
     * Shared by getLocationInWindow and isViewInScreen. Every call overwrites it, so callers that
     * need the values kept must copy them before the next call.
     */
    public static final int[] locationBuffer = new int[2];

    /**
     * Longest side in pixels that fitImageViewSize scales to, and the threshold getResizedImageUrl
     * checks before asking for a resize.
     */
    private static final int imageMaxSize = DensityUtil.dp2px(150f);

    /**
     * Lower bound applied to each side by fitImageViewSize after scaling.
     */
    private static final int imageMinSize = DensityUtil.dp2px(80f);

    public static int[] getLocationInWindow(View v) {
        // Returns locationBuffer itself, not a copy.
        v.getLocationInWindow(locationBuffer);
        return locationBuffer;
    }

    public static void setBackgroundKeepPadding(View v, Drawable bg) {
        int pL = v.getPaddingLeft();
        int pT = v.getPaddingTop();
        int pR = v.getPaddingRight();
        int pB = v.getPaddingBottom();
        // setBackground can replace the view's padding with the drawable's own padding, so the
        // saved values are put back afterwards.
        v.setBackground(bg);
        v.setPadding(pL, pT, pR, pB);
    }

    /**
     * 获取指定View内切圆的半径
     *
     * @return 如果无法获取大小（View未初始化完成），则返回-1。
     */
    public static int getCircleRadius(View v) {
        if (v == null) {
            return -1;
        }
        int width = v.getWidth();
        int height = v.getHeight();

        // Before the first layout the size is 0, so the requested layout size is tried next.
        // MATCH_PARENT and WRAP_CONTENT are negative and fall through to measuring.
        if (width <= 0 || height <= 0) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp != null) {
                width = lp.width;
                height = lp.height;
            }
        }
        if (width <= 0 || height <= 0) {
            // Measures with unspecified specs so the view reports the size it wants. For example,
            // a 120 x 80 result gives a radius of 40.
            v.measure(0, 0);
            width = v.getMeasuredWidth();
            height = v.getMeasuredHeight();
        }

        if (width > 0 && height > 0) {
            return (Math.min(width, height)) / 2;
        }

        return -1;
    }

    public static View removeFromParent(View v) {
        if (v != null) {
            // Any parent is cast to ViewGroup; the view is returned so the call can feed straight
            // into addView.
            ViewGroup vp = (ViewGroup) v.getParent();
            if (vp != null) {
                vp.removeView(v);
            }
        }
        return v;
    }

    /**
     * 为RecyclerView添加一个分隔控制器，最后一个Item之后不留间隔
     *
     * @param recyclerView   目标RecyclerView
     * @param spaceSize      分隔大小
     * @param innerSpaceSize Item之间的间隔
     * @return 传入的RecyclerView
     */
    public static RecyclerView addSpaceDecoration(RecyclerView recyclerView, int spaceSize, int innerSpaceSize) {
        // The third argument supplies the gap per item, which spaceForPosition makes zero for the
        // last one.
        recyclerView.addItemDecoration(new SpaceItemDecoration(spaceSize
                , SpaceItemDecoration.SIDE_BOTTOM
                , (side, position, index) -> spaceForPosition(recyclerView, innerSpaceSize, side, position, index)
        ));
        return recyclerView;
    }

    private static int spaceForPosition(RecyclerView parent, int space, int side, int position, int index) {
        // Example: with 5 items, positions 0 to 3 get space and position 4 gets 0. This needs the
        // adapter to be set by the time the decoration runs.
        if (position >= parent.getAdapter().getItemCount() - 1) {
            return 0;
        }
        return space;
    }


    public static ImageSwitcher setupImageSwitcher(ImageSwitcher switcher, boolean addAnim, Integer colorFilter) {
        if (switcher == null) {
            return switcher;
        }
        // ViewSwitcher.setFactory adds two new children on every call, so the factory is set only
        // on an empty switcher; repeat calls can still add animations.
        if (switcher.getChildCount() < 1) {
            switcher.setFactory(() -> createImageView(switcher, colorFilter));
        }
        if (addAnim) {
            setSwitchAnimations(switcher);
        }
        return switcher;
    }

    private static View createImageView(ImageSwitcher switcher, Integer colorFilter) {
        ImageView iv = new ImageView(switcher.getContext());
        if (colorFilter != null) {
            iv.setColorFilter(colorFilter);
        }

        // MATCH_PARENT FrameLayout params make each of the two child images fill the switcher.
        iv.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return iv;
    }

    private static ImageSwitcher setSwitchAnimations(ImageSwitcher switcher) {
        // The first image set appears without the incoming animation.
        switcher.setAnimateFirstView(false);
        // Passing true makes the fade and scale inside the set share the set's interpolator.
        AnimationSet in = new AnimationSet(true);
        in.addAnimation(new AlphaAnimation(0, 1));
        // Grows from half size to full around the view's centre while fading in over 300 ms.
        in.addAnimation(new ScaleAnimation(0.5f, 1, 0.5f, 1
                , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        in.setDuration(300);
        in.setInterpolator(ViewUtils::interpolateIn);
        in.setFillBefore(true);
        switcher.setInAnimation(in);

        AnimationSet out = new AnimationSet(true);
        out.addAnimation(new AlphaAnimation(1, 0));
        // Mirror of the incoming set: shrinks to half size around the centre while fading out.
        out.addAnimation(new ScaleAnimation(1, 0.5f, 1, 0.5f
                , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        out.setDuration(300);
        out.setInterpolator(ViewUtils::interpolateOut);
        switcher.setOutAnimation(out);

        return switcher;
    }

    /**
     * This and interpolateOut both map progress through EaseInterpolators.DEFAULT, so in and out
     * follow the same curve.
     */
    private static float interpolateIn(float x) {
        return EaseInterpolators.DEFAULT.getInterpolation(x);
    }

    private static float interpolateOut(float x) {
        return EaseInterpolators.DEFAULT.getInterpolation(x);
    }

    /**
     * 双击事件只监听双击，忽略其它点击
     */
    public static void setDoubleClickListener(View view, View.OnClickListener l) {
        // No single-click listener is passed, so lone taps do nothing and only a second tap within
        // 300 ms reaches l.
        setClickListeners(view, null, l);
    }

    /**
     * 双击和单击的分离设置
     */
    public static void setClickListeners(View view, View.OnClickListener singleClickListener
            , View.OnClickListener doubleClickListener) {
        if (view == null || (singleClickListener == null && doubleClickListener == null)) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            // Per-view state held by this listener; 0 means no first tap is pending.
            private long lastTapTime;
            private Runnable sglTapCallback;

            @Override
            public void onClick(View v) {
                long timeStamp = SystemClock.elapsedRealtime();
                // Example: taps at 0 ms and 200 ms count as a double click, while taps at 0 ms and
                // 400 ms are two single clicks.
                if (timeStamp - lastTapTime < 300L) {
                    // Reset so that a third quick tap starts a new pair instead of firing another
                    // double click.
                    lastTapTime = 0;
                    if (sglTapCallback != null) {
                        // Cancels the delayed single click still waiting from the first tap.
                        view.getHandler().removeCallbacks(sglTapCallback);
                    }
                    doubleClickListener.onClick(view);
                } else {
                    lastTapTime = timeStamp;
                    if (singleClickListener != null) {
                        sglTapCallback = () -> performSingleClick(singleClickListener, view);
                        // Delayed just past the 300 ms window so that a second tap can still
                        // cancel it before it fires.
                        view.postDelayed(sglTapCallback, 310L);
                    }
                }
            }

            private void performSingleClick(View.OnClickListener l, View v) {
                l.onClick(v);
            }
        });
    }

    public static void bindScrollToTopOnClick(View view, RecyclerView recyclerView) {
        // Double tapping view scrolls the list to the top; single taps are ignored.
        setDoubleClickListener(view, (v) -> scrollToTop(recyclerView));
    }

    public static void scrollToTop(RecyclerView recyclerView) {
        // Any failure, such as a missing adapter or a layout manager that is not a
        // LinearLayoutManager, is swallowed and the call does nothing.
        try {
            int itemCount = recyclerView.getAdapter().getItemCount();
            if (itemCount <= 0) {
                return;
            }
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleItemPosition = llm.findFirstVisibleItemPosition();
            // From far down the list it first jumps to position 2, so the smooth scroll that
            // follows covers only two items.
            if (firstVisibleItemPosition >= 2) {
                recyclerView.scrollToPosition(2);
            }
            recyclerView.smoothScrollToPosition(0);
        } catch (Throwable t) {
        }
    }

    public interface TextViewCreateCallback {
        void onCreate(TextView tv);
    }

    /**
     * Shared by every view using setThrottledClickListener, so an accepted click on one view
     * blocks clicks on all of them for the next 300 ms.
     */
    public static long lastClickTime = 0;

    public static void setThrottledClickListener(View view, View.OnClickListener l) {
        if (l == null) {
            return;
        }
        if (view != null) {
            view.setOnClickListener((v) -> dispatchThrottledClick(l, v));
        }
    }

    private static void dispatchThrottledClick(View.OnClickListener l, View v) {
        long curTime = System.currentTimeMillis();
        // abs turns a backwards clock change into a positive gap. Example: after a click at 1,000
        // ms, a click at 1,200 ms is dropped and one at 1,300 ms is accepted.
        long diff = Math.abs(curTime - lastClickTime);
        if (diff < 300) {
            return;
        }
        lastClickTime = curTime;
        l.onClick(v);
    }


    /**
     * 判断View是否在屏幕内
     */
    public static boolean isViewInScreen(View v) {
        if (v == null) {
            return false;
        }
        v.getLocationInWindow(locationBuffer);
        // Window coordinates are compared with the screen size, so any part lying off-screen
        // returns false.
        int right = locationBuffer[0] + v.getWidth();
        int bottom = locationBuffer[1] + v.getHeight();
        return locationBuffer[0] >= 0 && locationBuffer[1] >= 0
                && right <= DensityUtil.getScreenWidth()
                && bottom <= DensityUtil.getScreenHeight();
    }

    public static void addGlobalLayoutCallback(View v, ViewTreeObserver.OnGlobalLayoutListener l) {
        // The observer holds this wrapper, not l, so removing l later does not detach it; a null l
        // is tolerated.
        v.getViewTreeObserver().addOnGlobalLayoutListener(() -> notifyGlobalLayout(l));
    }

    private static void notifyGlobalLayout(ViewTreeObserver.OnGlobalLayoutListener l) {
        if (l != null) {
            l.onGlobalLayout();
        }
    }

    public static void addOneShotGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener l) {
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed before l runs, so it fires only once even if l triggers another layout.
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (l != null) {
                    l.onGlobalLayout();
                }
            }
        });
    }

    /**
     * add on pre-draw listener which only called once.
     */
    public static void addOneShotPreDrawListener(View v, ViewTreeObserver.OnPreDrawListener l) {
        if (v == null || l == null) {
            return;
        }
        v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                v.getViewTreeObserver().removeOnPreDrawListener(this);
                // l's return value is passed through, and false cancels the current drawing pass.
                return l.onPreDraw();
            }
        });
    }

    public static void addOneShotDrawListener(View v, ViewTreeObserver.OnDrawListener l) {
        if (v == null || l == null) {
            return;
        }
        v.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                // 不能在绘制回调中直接移除，延后到主线程执行
                AppContext.post(() -> removeSelf(v));
                // l still runs on this draw; the listener is detached only when the posted removal
                // runs.
                l.onDraw();
            }

            private void removeSelf(View v) {
                v.getViewTreeObserver().removeOnDrawListener(this);
            }
        });
    }

    public static void setHtmlText(TextView tv, String htmlString) {
        if (tv != null) {
            // null text clears the view, and an empty string clears it too, because toHtmlSpanned
            // returns null for it.
            tv.setText(htmlString != null ? ViewUtils.toHtmlSpanned(htmlString) : "");
        }
    }

    @Nullable
    public static Spanned toHtmlSpanned(String html) {
        if (TextUtils.isEmpty(html)) {
            return null;
        }
        // HTML collapses raw line breaks, so "a\r\nb" becomes "a<br>b" to keep the visible break.
        html = html.replaceAll("\r", "")
                .replaceAll("\n", "<br>");
        // From API 24 the one-argument fromHtml is deprecated, and FROM_HTML_MODE_LEGACY keeps the
        // same parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * 保证图片显示的最大宽度和高度在一定范围内
     *
     * @param iv     用于显示图片的View
     * @param width  原始图片的真实宽度
     * @param height 原始图片的真实高度
     */
    public static void fitImageViewSize(ImageView iv, int width, int height) {
        // 根据原始图片大小，对宽高等比例缩放
        float newW = width;
        float newH = height;

        // The ratio sets the longer side to imageMaxSize, shrinking or enlarging the image.
        // Example with imageMaxSize 300 px and imageMinSize 160 px: 600 x 200 gives ratio 2, then
        // 300 x 100, and the height is raised to 160, which changes the aspect ratio.
        float ratio = Math.max(newW / imageMaxSize, newH / imageMaxSize);
        ViewGroup.LayoutParams ivlp = iv.getLayoutParams();
        ivlp.width = (int) (newW / ratio);
        ivlp.height = (int) (newH / ratio);
        if (ivlp.width < imageMinSize) {
            ivlp.width = imageMinSize;
        }
        if (ivlp.height < imageMinSize) {
            ivlp.height = imageMinSize;
        }
        iv.requestLayout();
    }

    public static String getResizedImageUrl(ChatMessage.ImageContent imageContent) {
        if (TextUtils.isEmpty(imageContent.url)) {
            // Without a remote URL, the local file path is used, or an empty string if there is
            // none.
            return imageContent.localFilePath != null ? imageContent.localFilePath : "";
        }
        // Using min means a resize is requested only when both sides exceed imageMaxSize; dividing
        // by it brings the shorter side down to that size.
        float scale = Math.min(imageContent.width / (float) imageMaxSize, imageContent.height / (float) imageMaxSize);
        if (scale > 1) {
            // The query is joined with '?' on a bare URL and with '&' when one already exists.
            int joiner = imageContent.url.lastIndexOf('?') == -1 ? '?' : '&';
            // Example with imageMaxSize 300 px: a 1200 x 600 image gives scale 2 and a width of
            // 600, so its height comes out at 300.
            if (imageContent.width > imageContent.height) {
                return imageContent.url + (char) joiner + "x-oss-process=image/resize,w_" + ((int) (imageContent.width / scale));
            }
            return imageContent.url + (char) joiner + "x-oss-process=image/resize,h_" + ((int) (imageContent.height / scale));
        }
        return imageContent.url;
    }

    public static void startScaleAnimation(View view, float fromX, float toX, float fromY, float toY
            , long durationMillis, int repeatCount, int repeatMode) {
        Animation anim = new ScaleAnimation(fromX, toX, fromY, toY
                , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Fill-after keeps the final scale once the animation ends.
        anim.setFillAfter(true);
        anim.setDuration(durationMillis);
        // Only positive counts are applied; 0 and negative values, Animation.INFINITE included,
        // leave the default of no repeat.
        if (repeatCount > 0) {
            anim.setRepeatCount(repeatCount);
            anim.setRepeatMode(repeatMode);
        }
        view.startAnimation(anim);
    }
}
