/*
 * Hosts poster element views and draws an editing overlay on top of them for the selected element:
 * a border, a delete button at its top-left corner and a rotate/scale handle at its bottom-right,
 * plus a thirds grid and centre lines while an element is dragged. onTouch drives the gestures. On
 * ACTION_DOWN it tests the handle, then hit-tests the elements (last in list first, accounting for
 * the translation, scale and rotation of enclosing groups) and selects or deselects through the
 * Poster. On ACTION_MOVE it either rotates/scales or drags with snapping to the view centre. On
 * ACTION_UP it records the change as a Command on the Poster and may start text editing for a tap.
 * The rectangles computed while drawing the overlay are the same ones the touch code tests, so a
 * draw must have run for the current selection before its buttons can be hit.
 */
package com.evroza.android.poster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorUpdateListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.evroza.android.poster.command.Command;
import com.evroza.android.poster.model.ElementType;
import com.evroza.android.AppResources;
import com.evroza.android.utils.AnimationHelper;
import com.evroza.android.utils.ElementUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as its own OnTouchListener in init, so gesture handling lives in onTouch;
 * selection calls that arrive off the main thread are re-posted to it.
 */
public class ParentFrameLayout extends FrameLayout implements View.OnTouchListener {
    private static final String TAG = "ParentFrameLayout";

    /**
     * Distance in px within which the border's centre snaps to this view's centre. While docked,
     * moves shorter than this on the docked axis are dropped, so the finger must move this far
     * from the last applied point to break away.
     */
    private static final int MIN_DOCK_GAP_PX = 10;
    private static final int MIN_SCALE_SIZE_DP = 25;
    private static final int BORDER_COLOR = Color.parseColor("#FFEB87");
    /**
     * Static, so the 300 ms debounce in checkPrepareTextEdit spans every instance of this view in
     * the process.
     */
    private static long sLastPrepareTextTs;
    private static final int GRID_LINE_COLOR = Color.parseColor("#4cffffff");
    /**
     * Bit flags kept in mMoveDocked: HORIZONTAL means the border is centred in x (the vertical
     * centre line is highlighted), VERTICAL means it is centred in y.
     */
    private static final int MOVE_DOCK_CENTER_HORIZONTAL = 0x01;
    private static final int MOVE_DOCK_CENTER_VERTICAL = 0x02;
    /**
     * Length of the animation that replays a recorded scale/rotate or move when a Command applies
     * values while isExecuted() is false.
     */
    private static final long REDO_ANIMATION_DURATION = 300L;

    private GestureDetector mGestureListener;

    /**
     * The rotate/scale gesture ignores any event whose computed scale is not above this value,
     * leaving both scale and rotation unchanged for that event.
     */
    private float mMinScale = 0.2f;

    private Poster mPoster;

    /**
     * flag to control whether the user is allowed to interact with the elements.
     */
    private boolean mEnableTouchAction = true;
    /**
     * mPivotX/Y hold the element centre in this view's coordinates; drawBorder and
     * handleRotateScaleAction set them, and ACTION_UP resets them to 0. The mPre* fields are
     * captured when a rotate/scale gesture starts.
     */
    private float mCurrentScale;
    private float mPivotX;
    private float mPivotY;
    private float mPreScale;
    private float mPreRotation;
    private float mPreDistance;
    /**
     * Field initializers run after the FrameLayout constructor, so getContext() already works
     * inside dp2px here.
     */
    private int mBorderWidth = dp2px(1);  // default border width  单位:px

    /**
     * flag to control whether the view's border and button will be drawn
     */
    private boolean mCanDrawBorderAndBtns = true;
    /**
     * Gap in px between the scaled element bounds and the drawn border; the button positions are
     * offset by it as well.
     */
    private int mBorderPadding = dp2px(10); // 区域偏移

    private Paint mBorderPaint;
    private Paint mBmpPaint;
    private Paint mViewRectPaint;
    private Paint mDebugRectPaint;
    private Rect mCurrentElementDrawRect;

    private Matrix mMatrix;
    private float mDownX;
    private float mDownY;

    private Bitmap mDeleteBmp;
    private Bitmap mRotateScaleBmp;
    /**
     * Shared by both button hit rects and taken from whichever button bitmap was decoded last.
     */
    private int mBmpSize;

    /**
     * mBorderRect is the axis-aligned border in this view's coordinates before rotation and feeds
     * the drag bounds and docking; mBorderVertexList holds its four rotated corners, top-left then
     * clockwise. mDeleteRect and mRotateScaleRect are the bounding boxes of the rotated button
     * bitmaps and are what taps are tested against.
     */
    private RectF mBorderRect = new RectF();
    private List<PointF> mBorderVertexList = new ArrayList<>();
    private RectF mDeleteRect = new RectF();
    private RectF mRotateScaleRect = new RectF();
    /**
     * May be a child inside a group; gestures act on findActionTargetElement of it, not on the
     * element itself.
     */
    private PosterElement mSelectedElement;

    /**
     * last selected element, it is used to calculate the tap status.
     */
    private PosterElement mPrevSelectElement;

    /**
     * Unscaled size of the action target, derived in drawBorder; the mHalfDelta fields are half of
     * how much scaling grew that size.
     */
    private float mOriginalWidth = 0;
    private float mOriginalHeight = 0;

    private float mHalfDeltaWidth = 0;
    private float mHalfDeltaHeight = 0;

    /**
     * Scratch rectangles reused by the hit-test code instead of allocating on every touch.
     */
    private final Rect TEMP_DRAW_RECT = new Rect();
    private final RectF TEMP_RECT = new RectF();

    /**
     * Set on ACTION_DOWN when something is already selected (or edit preparation is forced); a tap
     * that ends within the touch slop then runs checkPrepareTextEdit.
     */
    private boolean isPrepareText = false;

    /**
     * True from an ACTION_DOWN on the rotate/scale handle until ACTION_UP or ACTION_CANCEL;
     * isMoveElement does the same for a drag that began on an element.
     */
    private boolean isClickRotateScale;
    private boolean isMoveElement; // 点击其他位置移动素材


    /**
     * indicate whether we should prepare element for further editing when
     * user click the element.
     */
    private boolean mAlwaysPrepareEdit;

    public ParentFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public ParentFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParentFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Paints, the gesture detector and the touch listener must exist before the first draw or
        // touch, so they are created here in the constructor.
        init();
    }

    // 初始化画笔与 touch 事件监听
    private void init() {
        // 允许本 view 进行绘制
        setWillNotDraw(false);

        // 边框画笔
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Border and debug paints share mBorderWidth, which is 1 dp rounded to px.
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mBorderPaint.setColor(BORDER_COLOR);//边框颜色
        mBorderPaint.setStyle(Paint.Style.STROKE);//空心画笔

        mViewRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mViewRectPaint.setStrokeWidth(mBorderWidth);
        mViewRectPaint.setColor(Color.GREEN);//边框颜色
        mViewRectPaint.setStyle(Paint.Style.STROKE);//空心画笔

        mBmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mDebugRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDebugRectPaint.setStrokeWidth(mBorderWidth);
        mDebugRectPaint.setStyle(Paint.Style.STROKE);//空心画笔
        mDebugRectPaint.setColor(Color.GREEN);//边框颜色

        mCurrentElementDrawRect = new Rect();

        // 设置 touch 事件的监听
        setOnTouchListener(this);
        mMatrix = new Matrix();

        // Fed every event at the top of onTouch; it supplies the single-tap delete and double-tap
        // selection in TouchGestureListener.
        mGestureListener = new GestureDetector(new TouchGestureListener());


        float density = getResources().getDisplayMetrics().density; // 屏幕密度，缩放比例
        // Same rounding as dp2px: at density 2.75 this gives (int)(2.75 + 0.5) = 3 px.
        int lineWidth = (int) (1 * density + 0.5f);


        mGridPaint = new Paint();
        mGridPaint.setColor(GRID_LINE_COLOR);
        mGridPaint.setStyle(Paint.Style.STROKE);
        // Dashes of 10 px drawn, 10 px skipped, starting at phase 0.
        PathEffect effects = new DashPathEffect(new float[]{10, 10}, 0);
        mGridPaint.setPathEffect(effects);
        mGridPaint.setStrokeWidth(lineWidth);

        mCenterLinePaint = new Paint();
        mCenterLinePaint.setColor(BORDER_COLOR);
        mCenterLinePaint.setStyle(Paint.Style.STROKE);
        mCenterLinePaint.setStrokeWidth(lineWidth);
    }

    public void setPoster(Poster poster) {
        // Must be set before any touch reaches this view, since onInterceptTouchEvent and onTouch
        // use mPoster without a null check.
        mPoster = poster;
    }

    public void enableTouchAction(boolean enable) {
        // When false, no border, buttons or grid are drawn and the handle and dragging are off,
        // but a tap still changes the selection.
        this.mEnableTouchAction = enable;
    }

    public void setAlwaysPrepareEdit(boolean enable) {
        // When true, every tap counts as a second tap for checkPrepareTextEdit, skipping the
        // same-location test against the previous selection.
        this.mAlwaysPrepareEdit = enable;
    }

    /**
     * Notify the view that the specified selectedElement has been selected.
     */
    public void onElementSelected(final PosterElement selectedElement) {
        // Called off the main thread, it re-posts itself, and the posted call runs only if still
        // attached. mPrevSelectElement is set too, so the next tap on this element counts as a
        // repeat tap.
        if (isMainThread()) {
            if (!isAttachedToWindow()) {
                return;
            }
            mSelectedElement = selectedElement;
            mPrevSelectElement = mSelectedElement;
            invalidate();
        } else {
            post(() -> {
                if (isAttachedToWindow()) {
                    onElementSelected(selectedElement);
                }
            });
        }
    }

    /**
     * Notify the view that the specified element has been unselected
     */
    public void onElementUnselected(PosterElement element) {
        // Clears the selection when the element is the selected one or a group whose
        // getAllElements() holds it; the hit rects are emptied either way so stale buttons cannot
        // be tapped.
        if (isMainThread()) {
            if (!isAttachedToWindow()) {
                return;
            }
            if (mSelectedElement == element || isChildElement(element, mSelectedElement)) {
                mSelectedElement = null;
                mPrevSelectElement = null;
            }
            clearRect();
            invalidate();
        } else {
            post(() -> {
                if (isAttachedToWindow()) {
                    onElementUnselected(element);
                }
            });
        }
    }

    private boolean isChildElement(PosterElement element, PosterElement selectedElement) {
        // Only a GroupElement can contain the selection; the test is by identity over the group's
        // getAllElements() list.
        if (!(element instanceof GroupElement) || selectedElement == null) {
            return false;
        }
        GroupElement group = ((GroupElement) element);
        if (group.getAllElements() == null || group.getAllElements().size() == 0) {
            return false;
        }
        for (PosterElement child : group.getAllElements()) {
            if (child == selectedElement) {
                return true;
            }
        }
        return false;
    }


    /**
     * clear all element selection
     */
    public void clearAllSelectedElement() {
        // Unlike onElementUnselected, this leaves mPrevSelectElement as is and does not notify the
        // Poster.
        if (isMainThread()) {
            if (!isAttachedToWindow()) {
                return;
            }
            mSelectedElement = null;
            clearRect();
            invalidate();
        } else {
            post(() -> {
                if (isAttachedToWindow()) {
                    clearAllSelectedElement();
                }
            });
        }
    }


    private void selectElement() {
        // Callers assign mSelectedElement first; this only reports it to the Poster and redraws.
        mPoster.selectElementImpl(mSelectedElement);
        invalidate();
    }

    private void unselectedElement() {
        // The Poster is told before the field is cleared, because it is passed mSelectedElement;
        // clearRect then stops the old buttons from catching taps before the next draw.
        mPoster.deselectElementImpl(mSelectedElement);
        mSelectedElement = null;
        clearRect();
        invalidate();
    }

    public void clearSelectedElement() {
        // The Poster is not notified and the hit rects stay until the next draw, where
        // drawElementActionView finds no selection and empties them.
        mSelectedElement = null;
        invalidate();
    }

    void setCanDrawBorderAndBtns(boolean canDraw) {
        // Invalidates only when the flag actually changes, avoiding redundant redraws.
        if (mCanDrawBorderAndBtns != canDraw) {
            mCanDrawBorderAndBtns = canDraw;
            invalidate();
        }
    }

    /**
     * Children draw first in super.dispatchDraw, so the border, buttons and grid appear on top of
     * the elements.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mEnableTouchAction) {
            if (mCanDrawBorderAndBtns) {
                drawElementActionView(canvas);
            }
            if (mDrawGrid) {
                drawGrid(canvas);
            }
        }
    }

    private void drawTextHitRect(Canvas canvas, IGroupElement groupElement) {
        for (PosterElement ele : groupElement.getAllElements()) {
            if (ele instanceof IGroupElement) {
                drawTextHitRect(canvas, (IGroupElement) ele);
            } else if (ele instanceof TextElement) {
                drawHitRect(canvas, ele);
            }
        }
    }

    private void drawHitRect(Canvas canvas, PosterElement element) {
        try {
            mMatrix.reset();
            element.view.getDrawingRect(TEMP_DRAW_RECT);
            TEMP_RECT.set(TEMP_DRAW_RECT);

            float translateX = getTranslateX(element);
            float translateY = getTranslateY(element);
            mMatrix.postTranslate(translateX, translateY);
            float scale = getScale(element);
            float pivotX = getScalePivotX(element);
            float pivotY = getScalePivotY(element);
            mMatrix.postScale(scale, scale, pivotX, pivotY);
            mMatrix.mapRect(TEMP_RECT);
            float radian = (float) Math.toRadians(element.view.getRotation());
            List<PointF> vertexList = getVertexList(TEMP_RECT, pivotX, pivotY, radian);
            vertexList = getParentRotateEffectVertexList(vertexList, element);

            canvas.save();
            Path path = new Path();
            path.moveTo(vertexList.get(0).x, vertexList.get(0).y);
            path.lineTo(vertexList.get(1).x, vertexList.get(1).y);
            path.lineTo(vertexList.get(2).x, vertexList.get(2).y);
            path.lineTo(vertexList.get(3).x, vertexList.get(3).y);
            path.close();
            canvas.drawPath(path, mDebugRectPaint);
            canvas.restore();

        } catch (Exception e) {
            Log.d(TAG, "-----------error: " + Log.getStackTraceString(e));
        }
    }

    /**
     * 获取所有通过父元素旋转缩放作用之后旋转缩放后的 坐标list
     */
    private List<PointF> getParentRotateEffectVertexList(List<PointF> vertexList, PosterElement element) {
        // Rotates the points about each enclosing group's centre by that group's rotation, walking
        // up until the parent is the Poster; top-level elements return the list unchanged. The
        // group centre is its drawing-rect centre plus its accumulated translation. This reuses
        // mMatrix, so callers must finish their own mapping first, as isPointInRect does.
        if (element == null || element.getParent() == null || element.getParent() instanceof Poster) {
            return vertexList;
        }
        PosterElement parent = (PosterElement) element.getParent();
        Rect parentRect = new Rect();
        RectF copyParentRectF = new RectF();
        mMatrix.reset();
        parent.view.getDrawingRect(parentRect);
        copyParentRectF.set(parentRect);

        float parentTranslateX = getTranslateX(parent);
        float parentTranslateY = getTranslateY(parent);

        float parentPivotX = (parentRect.left + parentRect.right) / 2f + parentTranslateX;
        float parentPivotY = (parentRect.top + parentRect.bottom) / 2f + parentTranslateY;
        mMatrix.postTranslate(getTranslateX(parent), getTranslateY(parent));
        float parentScale = getScale(parent);
        mMatrix.postScale(parentScale, parentScale, parentPivotX, parentPivotY);
        mMatrix.mapRect(copyParentRectF);

        float parentRadian = (float) Math.toRadians(parent.view.getRotation());

        List<PointF> parentRotateVertexList = getVertexList(vertexList, parentPivotX, parentPivotY, parentRadian);

        // Each level rotates about its own group's centre, so a child of a rotated group inside
        // another rotated group gets both rotations, innermost first.
        if (parent.getParent() != null && !(parent.getParent() instanceof Poster)) {
            parentRotateVertexList = getParentRotateEffectVertexList(parentRotateVertexList, parent);
        }

        return parentRotateVertexList;
    }

    /**
     * Delegates to Poster.findUnlockedAncestor; the result is the element that the border, delete,
     * rotate/scale and drag act on, or null when no Poster is set.
     */
    @Nullable
    private PosterElement findActionTargetElement(PosterElement element) {
        return mPoster != null ? mPoster.findUnlockedAncestor(element) : null;
    }


    private Paint mGridPaint;

    private Paint mCenterLinePaint;

    /**
     * True while a drag has moved an element; ACTION_UP clears it, so the grid shows only during
     * dragging.
     */
    private boolean mDrawGrid;

    /**
     * Thirds are dashed; with a height of 900 the horizontal lines sit at y = 300 and 600. The two
     * centre lines are solid and turn BORDER_COLOR when mMoveDocked has the matching flag, so the
     * shared centre-line paint's colour is reset before each line.
     */
    private void drawGrid(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();

        canvas.drawLine(0, height / 3, width, height / 3, mGridPaint);
        canvas.drawLine(0, height * 2 / 3f, width, height * 2 / 3f, mGridPaint);
        canvas.drawLine(width / 3, 0, width / 3, height, mGridPaint);
        canvas.drawLine(width * 2 / 3f, 0, width * 2 / 3f, height, mGridPaint);


        {
            int color = (mMoveDocked & MOVE_DOCK_CENTER_HORIZONTAL) != 0 ? BORDER_COLOR : GRID_LINE_COLOR;
            mCenterLinePaint.setColor(color);
            canvas.drawLine(width * 0.5f, 0, width * 0.5f, height, mCenterLinePaint);
        }

        {
            int color = (mMoveDocked & MOVE_DOCK_CENTER_VERTICAL) != 0 ? BORDER_COLOR : GRID_LINE_COLOR;
            mCenterLinePaint.setColor(color);
            canvas.drawLine(0, height * 0.5f, width, height * 0.5f, mCenterLinePaint);
        }
    }

    private void drawElementActionView(Canvas canvas) {
        // With no selection the hit rects are emptied so no invisible buttons remain tappable.
        if (mSelectedElement == null || mSelectedElement.view == null) {
            clearRect();
            return;
        }
        // The first IMAGE element never gets a border or buttons; onInterceptTouchEvent and
        // onTouch select and deselect it separately.
        if (isFirstImageElement(mSelectedElement)) {
            return;
        }

        PosterElement actionTargetElement = findActionTargetElement(mSelectedElement);
        if (actionTargetElement == null || actionTargetElement.getData().isLocked()) {
            return;
        }
        // Order matters: drawBorder sets mPivotX/Y, mOriginalWidth/Height and mHalfDelta*, which
        // both button methods read.
        drawBorder(canvas, actionTargetElement);
        drawDeleteBtn(canvas, actionTargetElement);
        drawRotateScaleBtn(canvas, actionTargetElement);
    }

    private void clearRect() {
        mBorderVertexList.clear();
        mBorderRect.setEmpty();
        mDeleteRect.setEmpty();
        mRotateScaleRect.setEmpty();
    }

    private void drawViewRect(Canvas canvas, PosterElement element) {
        canvas.save();

        Rect rect = new Rect();
        element.view.getDrawingRect(rect);
        float pivotX = rect.centerX() + element.view.getTranslationX();
        float pivotY = rect.centerY() + element.view.getTranslationY();

        float rawViewWidth = rect.right - rect.left;
        float rawViewHeight = rect.bottom - rect.top;
        float actualWidth = rawViewWidth * element.view.getScaleX();
        float actualHeight = rawViewHeight * element.view.getScaleY();
        float deltaWidth = (actualWidth - rawViewWidth) / 2;
        float deltaHeight = (actualHeight - rawViewHeight) / 2;
        RectF rectF = new RectF();
        rectF.set(0 - deltaWidth, 0 - deltaHeight, rawViewWidth + deltaWidth, rawViewHeight + deltaHeight);
        canvas.rotate(element.view.getRotation(), pivotX, pivotY);
        canvas.translate(element.view.getTranslationX(), element.view.getTranslationY());
        canvas.drawRect(rectF, mViewRectPaint);

        canvas.restore();
    }

    private void drawBorder(Canvas canvas, PosterElement element) {
        canvas.save();

        // Uses twice the pivot, which equals the size when the pivot is centred (as
        // handleRotateScaleAction sets it), and falls back to the view size when the pivot is 0.
        mOriginalWidth = element.view.getPivotX() == 0 ? element.view.getWidth() : element.view.getPivotX() * 2;
        mOriginalHeight = element.view.getPivotY() == 0 ? element.view.getHeight() : element.view.getPivotY() * 2;

        // 中心点 = 原始 width & height的一半 + translationX&Y
        mPivotX = mOriginalWidth / 2f + element.view.getTranslationX();
        mPivotY = mOriginalHeight / 2f + element.view.getTranslationY();

        // scale 之后的宽高 与 原始 宽高  差的一半
        mHalfDeltaWidth = (mOriginalWidth * element.view.getScaleX() - mOriginalWidth) / 2;
        // Example: width 200 at scale 1.5 gives a scaled width of 300 and mHalfDeltaWidth 50; with
        // a 30 px padding the rect runs from -50 to 200 + 60 + 50 = 310, a width of 360 = 300 + 2
        // * 30.
        mHalfDeltaHeight = (mOriginalHeight * element.view.getScaleY() - mOriginalHeight) / 2;

        // 边框区域，padding 的偏移由下面的 translate 处理
        mBorderRect.set(
                0 - mHalfDeltaWidth,
                0 - mHalfDeltaHeight,
                mOriginalWidth + 2 * mBorderPadding + mHalfDeltaWidth,
                mOriginalHeight + 2 * mBorderPadding + mHalfDeltaHeight
        );

        // The canvas is rotated about the element centre first, so the translated rectangle below
        // ends up turned the same way as the View, which rotates about its centred pivot.
        canvas.rotate(element.view.getRotation(), mPivotX, mPivotY);
        canvas.translate(element.view.getTranslationX() - mBorderPadding,
                element.view.getTranslationY() - mBorderPadding);

        canvas.drawRect(mBorderRect, mBorderPaint);

        // Only translation is applied to mBorderRect, so it stays axis-aligned in this view's
        // coordinates for the drag bounds and moveDock; the rotation is kept separately in
        // mBorderVertexList.
        mMatrix.reset();
        mMatrix.setTranslate(element.view.getTranslationX() - mBorderPadding,
                element.view.getTranslationY() - mBorderPadding);
        mMatrix.mapRect(mBorderRect);
        mBorderVertexList = getVertexList(mBorderRect, mPivotX, mPivotY, (float) Math.toRadians(element.view.getRotation()));

        canvas.restore();
    }

    private void drawDeleteBtn(Canvas canvas, PosterElement element) {
        canvas.save();
        // Must run before mBmpSize is read, because the bitmap and its width are loaded lazily.
        ensureCloseBmp();
        mMatrix.reset();
        mDeleteRect.set(0, 0, mBmpSize, mBmpSize);

        // Centres the bitmap on the border's top-left corner: translation minus padding minus
        // half-delta reaches the corner, and half the bitmap size centres it there. The
        // post-rotation turns it with the element.
        mMatrix.setTranslate(element.view.getTranslationX() - mBorderPadding - mBmpSize / 2f - mHalfDeltaWidth,
                element.view.getTranslationY() - mBorderPadding - mBmpSize / 2f - mHalfDeltaHeight);

        mMatrix.postRotate(element.view.getRotation(), mPivotX, mPivotY);
        // mapRect of a rotated matrix yields the axis-aligned bounds, so on a rotated element the
        // tap area is larger than the icon itself.
        mMatrix.mapRect(mDeleteRect);
        canvas.drawBitmap(mDeleteBmp, mMatrix, mBmpPaint);
        canvas.restore();
    }

    private void drawRotateScaleBtn(Canvas canvas, PosterElement element) {
        canvas.save();
        ensureRotateScaleBmp();
        mMatrix.reset();
        mRotateScaleRect.set(0, 0, mBmpSize, mBmpSize);
        // The border's right edge is translationX - padding + original + 2 * padding + halfDelta,
        // which reduces to this; the handle is centred on the bottom-right corner the same way the
        // delete button is on the top-left.
        mMatrix.setTranslate(element.view.getTranslationX() + mOriginalWidth + mBorderPadding - mBmpSize / 2f + mHalfDeltaWidth,
                element.view.getTranslationY() + mOriginalHeight + mBorderPadding - mBmpSize / 2f + mHalfDeltaHeight);

        mMatrix.postRotate(element.view.getRotation(), mPivotX, mPivotY);
        mMatrix.mapRect(mRotateScaleRect);
        canvas.drawBitmap(mRotateScaleBmp, mMatrix, mBmpPaint);
        canvas.restore();
    }

    // 初始化 关闭区删除按钮
    private void ensureCloseBmp() {
        // Decodes again after onDetachedFromWindow has recycled the bitmap, so reattaching the
        // view restores the buttons.
        if (mDeleteBmp == null || mDeleteBmp.isRecycled()) {
            mDeleteBmp = BitmapFactory.decodeResource(getResources(), AppResources.ic_poster_element_edit_drag_cancel);
            mBmpSize = mDeleteBmp.getWidth();
        }
    }

    private void ensureRotateScaleBmp() {
        if (null == mRotateScaleBmp || mRotateScaleBmp.isRecycled()) {
            mRotateScaleBmp = BitmapFactory.decodeResource(getResources(), AppResources.ic_poster_element_edit_rotate_scale);
            mBmpSize = mRotateScaleBmp.getWidth();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycled bitmaps are re-decoded by the ensure methods on the next draw; removeAllViews
        // detaches every element view from this layout.
        releaseBmp(mDeleteBmp);
        releaseBmp(mRotateScaleBmp);

        removeAllViews();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returns true for every event except a touch on the first IMAGE element away from both
        // buttons, so normally the whole gesture goes to onTouch rather than to the children. The
        // button checks use the rects from the last draw.
        PosterElement element = findElement(event.getX(), event.getY(), mPoster.getAllElements());
        // 添加对图片的处理
        if (isFirstImageElement(element)
                && !mRotateScaleRect.contains(event.getX(), event.getY())
                && !mDeleteRect.contains(event.getX(), event.getY())) {  // 点击第一个元素 图片
            // The previous selection is dropped only when it is a different element, so touching
            // an already selected image does not deselect it first.
            if (mSelectedElement != null && mSelectedElement != element) {
                unselectedElement(); // unselect前一个选中的元素
            }
            mSelectedElement = element;
            mPrevSelectElement = mSelectedElement;
            selectElement();
            return false;
        }

        return true;
    }

    private boolean isSelectedFirstImageElement() {
        // Both checks compare by identity with the Poster's first IMAGE element; a null element or
        // selection gives false.
        return mSelectedElement != null
                && mPoster.getFirstElementOfType(ElementType.IMAGE) == mSelectedElement;
    }
    private boolean isFirstImageElement(PosterElement ele) {
        return ele != null
                && mPoster.getFirstElementOfType(ElementType.IMAGE) == ele;
    }

    /*
     * mBorderRect  是包住元素的边框矩形
     * mBorderVertexList
     *     边框顶点的list， 有四个点
     *   长方形顶点坐标   1       2
     *                  4       3
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector sees every event first, so single-tap delete and double-tap selection work
        // whichever branch below runs.
        mGestureListener.onTouchEvent(event);
        // Recomputed on every event, so the target chosen by this gesture's ACTION_DOWN is what
        // later ACTION_MOVE events drag or scale.
        PosterElement element = findActionTargetElement(mSelectedElement);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                isPrepareText = mAlwaysPrepareEdit
                        || mSelectedElement != null;

                // A selected first image is dropped on every down, before any hit testing.
                if (isSelectedFirstImageElement()) {
                    unselectedElement();
                }

                // Must be set before handleRotateScaleAction, which measures the starting distance
                // from mLastTouchX/Y.
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();

                mDownX = event.getX();
                mDownY = event.getY();
                Log.d(TAG, "------action down: " + mDownX + "    , " + mDownY);

                // The handle takes precedence; when it is hit, the selection is left alone and the
                // element hit test is skipped.
                if (mEnableTouchAction && handleRotateScaleAction(element, event)) {
                    break;
                }

                // A down on the delete button does nothing here; removal happens in
                // TouchGestureListener.onSingleTapUp.
                if (mDeleteRect.contains(event.getX(), event.getY())) {
                    Log.d(TAG, "-------click on close area");
                } else {
                    Log.d(TAG, "--------click on other area");
                    // 点击其他非按钮位置的事件处理
                    // 事件 1. 移动元素， 2. 添加选中元素到 mPoster, 3. unselect 前面的元素， select 当前点击的元素
                    PosterElement clickedElement = findElement(event.getX(), event.getY(), mPoster.getAllElements());

                    if (clickedElement != null) {  // 点击到元素区域
                        // Same action target as the current one: with touch actions enabled the
                        // selection stays; with them disabled the tapped child itself becomes
                        // selected.
                        if (findActionTargetElement(clickedElement) == element) {
                            if (clickedElement != element) {
                                if (!mEnableTouchAction) {
                                    mPoster.selectElementImpl(clickedElement);
                                    mSelectedElement = clickedElement;
                                }
                            }

                        } else {
                            // A different target replaces the selection: the old one is deselected
                            // through the Poster, then the tapped element is selected.
                            if (mSelectedElement != null) {
                                Log.d(TAG, "------unselected element");
                                unselectedElement(); // unselect前一个选中的元素
                            }
                            mSelectedElement = clickedElement;
                            Log.d(TAG, "------find the click element");
                            selectElement();
                        }

                        // Dragging is armed for any tapped element except the first image, and
                        // only while touch actions are enabled.
                        if (mEnableTouchAction && !isFirstImageElement(clickedElement)) {
                            isMoveElement = true;
                        }
                    } else {
                        if (mSelectedElement != null) {
                            Log.d(TAG, "------unselected element");
                            unselectedElement();
                        } else {
                            Log.d(TAG, "------findElement return null");
                        }
                    }

                }

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Rotate/scale takes precedence over move; each end handler records a Command.
                // Ending a move also hides the grid and clears the docking flags.
                if (mEnableTouchAction) {
                    if (isClickRotateScale) {
                        Log.d(TAG, "-------onSingleFingerScaleRotateEnd");
                        processRotateScaleEnd();
                        isClickRotateScale = false;
                    } else if (isMoveElement) {
                        mDrawGrid = false;
                        mMoveDocked = 0;
                        processMoveEnd();
                        isMoveElement = false;
                        invalidate();
                    }
                }

                int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // A tap means the up point is within the touch slop of the down point on both
                // axes; the tapped element is found again at the up position.
                if (isPrepareText && Math.abs(event.getX() - mDownX) < touchSlop && Math.abs(event.getY() - mDownY) < touchSlop) {
                    PosterElement elementClicked = findElement(event.getX(), event.getY(), mPoster.getAllElements());
                    checkPrepareTextEdit(elementClicked);
                    isPrepareText = false; // force to false
                }

                // Updated only after the tap check, so checkPrepareTextEdit compares against the
                // selection as it stood before this gesture began.
                mPrevSelectElement = mSelectedElement;
                mPivotX = 0;
                mPivotY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
            {
                if (!mEnableTouchAction) {
                    break;
                }

                if (isClickRotateScale) { //（缩放）旋转事件
                    // onSingleFingerScaleRotateProcess
                    Log.d(TAG, "-----onSingleFingerScaleRotateProcess");

                    float curDistance = getDistance(mPivotX, mPivotY, event.getX(), event.getY());
                    // Scale is the starting scale times the ratio of current to starting distance
                    // from the pivot: start 1.0 at 100 px, now 150 px, gives 1.5.
                    float curScale = mPreScale * curDistance / mPreDistance;
                    if (curScale > mMinScale) {
                        mCurrentScale = curScale;

                        element.view.setScaleX(mCurrentScale); //缩放
                        element.view.setScaleY(mCurrentScale);

                        // Adds the angle swept around the pivot since the down point to the
                        // starting rotation; for example, dragging from straight below the pivot
                        // to straight left of it adds +90, which is clockwise on screen.
                        float curDegree = getDegree(mPivotX, mPivotY, mDownX, mDownY, event.getX(), event.getY());
                        float curRotate = mPreRotation + curDegree;

                        curRotate = getCanonicalRotation(curRotate);
                        element.view.setRotation(curRotate); //旋转

                        invalidate();
                    }

                } else if (isMoveElement) {
                    // onSingleFingerMoveProcess
                    float dx = event.getX() - mLastTouchX;
                    // Deltas are measured from the last applied position, not from the previous
                    // event.
                    float dy = event.getY() - mLastTouchY;

                    // mLastTouchX/Y are not advanced when a delta is dropped, so motion
                    // accumulates until it reaches MIN_DOCK_GAP_PX and breaks the snap.
                    if ((mMoveDocked & MOVE_DOCK_CENTER_HORIZONTAL) != 0 && Math.abs(dx) < MIN_DOCK_GAP_PX) {
                        dx = 0;
                    }
                    if ((mMoveDocked & MOVE_DOCK_CENTER_VERTICAL) != 0 && Math.abs(dy) < MIN_DOCK_GAP_PX) {
                        dy = 0;
                    }

                    if (dx != 0 || dy != 0) {
                        boolean xLeftDirection = event.getX() < mLastTouchX;
                        View elementView = element.getView();
                        float xTemp = elementView.getTranslationX() + dx;
                        // Keeps at least 20% of the border inside the view: with a border 300 wide
                        // moving left, right edge 70 and dx -20 gives 50 < 60, so the x move is
                        // refused. yDownDirection is true when y decreases.
                        boolean xOutsideBorder = ((xLeftDirection && mBorderRect.right + dx < mBorderRect.width() * 0.2f) ||
                                (!xLeftDirection && mBorderRect.left + dx > getWidth() - mBorderRect.width() * 0.2f));
                        boolean canMoveX = !xOutsideBorder && dx != 0;
                        boolean yDownDirection = event.getY() < mLastTouchY;
                        float yTemp = elementView.getTranslationY() + dy;
                        boolean yOutsideBorder = ((yDownDirection && mBorderRect.bottom + dy < mBorderRect.height() * 0.2f) ||
                                (!yDownDirection && mBorderRect.top + dy > getHeight() - mBorderRect.height() * 0.2f));
                        boolean canMoveY = !yOutsideBorder && dy != 0;
                        // Only axes that actually moved advance their reference point, so a
                        // blocked axis keeps accumulating the finger's motion.
                        if (canMoveX) {
                            mLastTouchX = event.getX();
                        }

                        if (canMoveY) {
                            mLastTouchY = event.getY();
                        }

                        if (canMoveX || canMoveY) {
                            // moveDock may already set the snapped translation on docked axes, so
                            // the plain assignment below is skipped for those.
                            mMoveDocked = moveDock(elementView, canMoveX ? xTemp : elementView.getTranslationX(), canMoveY ? yTemp : elementView.getTranslationY());
                            if (canMoveX && (mMoveDocked & MOVE_DOCK_CENTER_HORIZONTAL) == 0) {
                                elementView.setTranslationX(xTemp);
                            }

                            if (canMoveY && (mMoveDocked & MOVE_DOCK_CENTER_VERTICAL) == 0) {
                                elementView.setTranslationY(yTemp);
                            }
                            Log.d(TAG, "---------moveElement");

                            mDrawGrid = true;
                            invalidate();
                        }
                    }
                    // Returning here skips the reference update below, which would otherwise
                    // overwrite the accumulated positions.
                    return true;
                }
                // With no gesture active, the reference point just follows the finger.
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Flags from the latest moveDock; drawGrid reads them to colour the centre lines and
     * ACTION_MOVE reads them to hold a docked axis.
     */
    private int mMoveDocked;

    private int moveDock(View view, float x, float y) {
        // Snapping only applies when rotation is a multiple of 180, including negative values,
        // since only then do the border edges line up with the view's axes.
        float angle = view.getRotation() % 180;
        int flags = 0;
        if (angle != 0) {
            return flags;
        }


        float px = getWidth() * 0.5f;
        {
            // Example: a view width of 1080 puts px at 540; a border centre at 534 gives dx = 6 <
            // 10, so x grows by 6 and mBorderRect shifts by 6, keeping later checks consistent
            // with the snapped position.
            float dx = px - mBorderRect.centerX();

            if (Math.abs(dx) < MIN_DOCK_GAP_PX) {
                x += dx;
                mBorderRect.offset(dx, 0);
                flags |= MOVE_DOCK_CENTER_HORIZONTAL;
            }
        }

        {
            // getHeight() / 2 is integer division, so for an odd height the centre is rounded
            // down.
            float dy = getHeight() / 2 - mBorderRect.centerY();
            if (Math.abs(dy) < MIN_DOCK_GAP_PX) {
                y += dy;
                mBorderRect.offset(0, dy);
                flags |= MOVE_DOCK_CENTER_VERTICAL;
            }
        }

        if ((flags & MOVE_DOCK_CENTER_HORIZONTAL) != 0) {
            view.setTranslationX(x);
        }
        if ((flags & MOVE_DOCK_CENTER_VERTICAL) != 0) {
            view.setTranslationY(y);
        }
        if (flags != 0) {
            invalidate();
        }
        return flags;
    }

    private boolean handleRotateScaleAction(PosterElement element, MotionEvent event) {
        // Tests the handle rect from the last draw, so it depends on drawBorder having set
        // mOriginalWidth/Height for the current target. Setting the View's pivot to the centre
        // makes the View scale and rotate about the same point the gesture measures from.
        boolean isClick = mRotateScaleRect.contains(event.getX(), event.getY());
        if (isClick) {//点击在旋转区域，实现缩放和旋转功能
            // onSingleFingerScaleRotateStart

            Log.d(TAG, "-------click on rotateScale area, onSingleFingerScaleRotateStart");
            isClickRotateScale = true;
            // 操作前的 scale , rotate 及中心点
            mPreScale = element.view.getScaleX();
            mPreRotation = element.view.getRotation();
            mPivotX = mOriginalWidth / 2f + element.view.getTranslationX();
            mPivotY = mOriginalHeight / 2f + element.view.getTranslationY();

            element.view.setPivotX(mOriginalWidth / 2f);
            element.view.setPivotY(mOriginalHeight / 2f);
            Log.d(TAG, "-----------setPivotX: " + mOriginalWidth / 2f + "    " + mOriginalHeight / 2f);

            mPreDistance = getDistance(mPivotX, mPivotY, mLastTouchX, mLastTouchY);
        }
        return isClick;
    }

    /**
     * Walks the list from the end, treating later elements as on top. An unlocked group is first
     * searched for a hit child, then tested itself; a locked group's children are never searched.
     * The result is the deepest hit element, not its group.
     */
    private PosterElement findElement(float touchX, float touchY, List<PosterElement> elementList) {
        if (elementList == null || elementList.size() == 0) {
            return null;
        }
        for (int i = elementList.size() - 1; i >= 0; i--) {
            PosterElement element = elementList.get(i);
            if (element instanceof IGroupElement && !element.getData().isLocked()) {
                PosterElement findLockElement = findElement(touchX, touchY, ((IGroupElement) element).getAllElements());
                if (findLockElement != null) {
                    return findLockElement;
                }
            }
            // 1. 如果元素是加锁的，继续检查下一个元素
            if (element.getData().isLocked()) {
                continue;
            }
            // 2. 如果点击的位置没有在元素的矩形(待旋转围绕中心点旋转变化)区域，继续检查下一个元素
            if (!isPointInRect(touchX, touchY, element)) {
                continue;
            }
            Log.d(TAG, "------find Element: " + element.data.type);
            return element;
        }
        return null;
    }

    /**
     * check touch point(x, y) in element area, include the following steps:
     * 1. get the element origin rect
     * 2. get the new rect after rotate, scale and move
     * 3. get all effect vertex list by
     * 3.1 itself
     * 3.2 its parents if the element is a child
     *
     * @return true if (x, y) is contains in the element
     */
    private boolean isPointInRect(float x, float y, PosterElement element) {
        // Builds the element's drawing rect, shifts it by the accumulated translation, scales it
        // by the accumulated scale about the outermost group's centre, rotates the corners by the
        // element's own rotation about that same point, applies each group's rotation, then runs
        // the polygon test.
        mMatrix.reset();
        element.view.getDrawingRect(TEMP_DRAW_RECT);
        TEMP_RECT.set(TEMP_DRAW_RECT);


        float pivotX = getScalePivotX(element);
        float pivotY = getScalePivotY(element);
        mMatrix.postTranslate(getTranslateX(element), getTranslateY(element));
        float scale = getScale(element);
        mMatrix.postScale(scale, scale, pivotX, pivotY);
        mMatrix.mapRect(TEMP_RECT);
        float radian = (float) Math.toRadians(element.view.getRotation());
        List<PointF> vertexList = getVertexList(TEMP_RECT, pivotX, pivotY, radian);
        vertexList = getParentRotateEffectVertexList(vertexList, element);

        return isPolygonContainsPoint(vertexList, x, y);
    }

    /**
     * Corner order is top-left, top-right, bottom-right, bottom-left, which is the order the
     * polygon test walks and the index order read by the list overload below.
     */
    private List<PointF> getVertexList(RectF originRect, float pivotX, float pivotY, float radian) {
        PointF topLeftPoint = getNewPoint(originRect.left, originRect.top, pivotX, pivotY, radian);       // top left point
        PointF topRightPoint = getNewPoint(originRect.right, originRect.top, pivotX, pivotY, radian);      // top right point
        PointF bottomRightPoint = getNewPoint(originRect.right, originRect.bottom, pivotX, pivotY, radian); // bottom right point
        PointF bottomLeftPoint = getNewPoint(originRect.left, originRect.bottom, pivotX, pivotY, radian);   // bottom left point

        List<PointF> newPosition = new ArrayList<>();
        newPosition.add(topLeftPoint);
        newPosition.add(topRightPoint);
        newPosition.add(bottomRightPoint);
        newPosition.add(bottomLeftPoint);

        return newPosition;
    }

    /**
     * Expects exactly four points in the order produced by the RectF overload.
     */
    private List<PointF> getVertexList(List<PointF> originPoints, float pivotX, float pivotY, float radian) {
        PointF topLeftPoint = getNewPoint(originPoints.get(0).x, originPoints.get(0).y, pivotX, pivotY, radian);
        PointF topRightPoint = getNewPoint(originPoints.get(1).x, originPoints.get(1).y, pivotX, pivotY, radian);
        PointF bottomRightPoint = getNewPoint(originPoints.get(2).x, originPoints.get(2).y, pivotX, pivotY, radian);
        PointF bottomLeftPoint = getNewPoint(originPoints.get(3).x, originPoints.get(3).y, pivotX, pivotY, radian);

        List<PointF> newPosition = new ArrayList<>();
        newPosition.add(topLeftPoint);
        newPosition.add(topRightPoint);
        newPosition.add(bottomRightPoint);
        newPosition.add(bottomLeftPoint);

        return newPosition;
    }

    /**
     * it's a scanning line algorithm to decide whether the element contains this point:
     * 1. Get the points of intersection with the scanning line
     * 2. If the number of intersections on the right side of the point is odd,
     * then the point must be inside the polygon
     *
     * @param vertexList vertex points of rect
     * @param x          x in rect parameter coordinate
     * @param y          y in rect parameter coordinate
     * @return true if x y is in rect
     */
    private boolean isPolygonContainsPoint(List<PointF> vertexList, float x, float y) {
        // Ray casting to the right of the point. Horizontal edges are skipped, which also avoids
        // dividing by zero, and the half-open range [min y, max y) counts a vertex at the ray's
        // height only once. Square (0,0),(10,0),(10,10),(0,10) with point (5,5): only the right
        // edge crosses at x = 10 > 5, the count is 1 and the point is inside.
        int intersectNumber = 0;

        for (int i = 0; i < vertexList.size(); i++) {
            PointF p1 = vertexList.get(i);
            PointF p2 = vertexList.get((i + 1) % vertexList.size());
            if (p1.y == p2.y) continue;
            if (y < Math.min(p1.y, p2.y)) continue;
            if (y >= Math.max(p1.y, p2.y)) continue;
            double intersectX = (double) ((y - p1.y) * (p2.x - p1.x) / (p2.y - p1.y) + p1.x);
            if (intersectX > x)
                intersectNumber++;
        }
        boolean ans = (intersectNumber % 2 == 1);
        Log.d(TAG, "--------isPolygonContainsPoint: " + ans);
        return ans;
    }

    /**
     * get new point after rotating (x, y) around (centerX, centerY)
     *
     * @return new point
     */
    private PointF getNewPoint(float x, float y, float centerX, float centerY, float radian) {
        // Standard 2D rotation about the centre; with y pointing down, a positive angle turns
        // clockwise like View.setRotation. Rotating (10,0) about (0,0) by 90 degrees gives (0,10).
        PointF result = new PointF();
        result.x = (float) ((x - centerX) * Math.cos(radian) - (y - centerY) * Math.sin(radian)) + centerX;
        result.y = (float) ((x - centerX) * Math.sin(radian) + (y - centerY) * Math.cos(radian)) + centerY;
        return result;
    }

    /**
     * Sums translations up the chain of groups until the Poster; a child at 20 inside a group at
     * 100 gives 120. Every non-Poster parent is cast to PosterElement.
     */
    private float getTranslateX(PosterElement element) {
        float x = element.getView().getTranslationX();
        IGroupElement parent = element.getParent();
        if (parent != null && !(parent instanceof Poster)) {
            x += getTranslateX((PosterElement) parent);
        }
        return x;
    }

    private float getTranslateY(PosterElement element) {
        float y = element.getView().getTranslationY();
        IGroupElement parent = element.getParent();
        if (parent != null && !(parent instanceof Poster)) {
            y += getTranslateY((PosterElement) parent);
        }
        return y;
    }

    // 计算中心点
    private float getScalePivotX(PosterElement element) {
        // For a child this returns the centre of its outermost group, so everything inside a group
        // scales about the same point as the group.
        IGroupElement parent = element.getParent();
        if (parent != null && !(parent instanceof Poster)) {
            return getScalePivotX((PosterElement) parent);
        }
        return element.getWidth() / 2 + element.getView().getTranslationX();
    }
    private float getScalePivotY(PosterElement element) {
        IGroupElement parent = element.getParent();
        if (parent != null && !(parent instanceof Poster)) {
            return getScalePivotY((PosterElement) parent);
        }
        return element.getHeight() / 2 + element.getView().getTranslationY();
    }

    /**
     * Multiplies scaleX up the chain: a child at 0.5 inside a group at 2.0 is drawn at 1.0.
     */
    private float getScale(PosterElement element) {
        float scale = element.getView().getScaleX();
        IGroupElement parent = element.getParent();
        if (parent != null && !(parent instanceof Poster)) {
            scale *= getScale((PosterElement) parent);
        }
        return scale;
    }

    private float getRotate(PosterElement element) {
        float rotate = element.getView().getRotation();
        IGroupElement parent = element.getParent();
        if (parent != null && !(parent instanceof Poster)) {
            rotate += getRotate((PosterElement) parent);
        }
        return rotate;
    }

    /**
     * Records the pre-gesture values from element.data against the view's current values.
     * applyValue writes them into data and, when isExecuted() is false, animates scaleX, scaleY
     * and rotation back to them, invalidating on each frame so the overlay follows. The anonymous
     * Command keeps the element it captured here even if the selection changes later.
     */
    private void processRotateScaleEnd() {
        PosterElement element = findActionTargetElement(mSelectedElement);
        if (element == null) {
            return;
        }
        Log.d(TAG, "onSingleFingerScaleRotateEnd, old scale:" + element.data.scale + ", old rotate:" + element.data.rotate + ", new scale:" + element.view.getScaleX()
                + ", new rotate:" + element.view.getRotation());

        List<Float> oldValues = Arrays.asList(element.data.scale, element.data.rotate);
        List<Float> newValues = Arrays.asList(element.view.getScaleX(), element.view.getRotation());
        Command<List<Float>> command = new Command<List<Float>>(oldValues, newValues) {
            @Override
            protected void applyValue(List<Float> values) {
                element.data.scale = values.get(0);
                element.data.rotate = values.get(1);
                if (!isExecuted()) {
                    AnimationHelper.together(ViewCompat.animate(element.view)
                                    .scaleX(element.data.scale)
                                    .setUpdateListener(new ViewPropertyAnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(View view) {
                                            ParentFrameLayout.this.invalidate();
                                        }
                                    }),
                            ViewCompat.animate(element.view).scaleY(element.data.scale),
                            ViewCompat.animate(element.view).rotation(element.data.rotate))
                            .setDuration(REDO_ANIMATION_DURATION)
                            .setInterpolator(new FastOutSlowInInterpolator())
                            .start();
                }
            }
        };
        mPoster.executeCommand(command);
    }

    /**
     * element.data.x/y are fractions of the poster size: x = 0.25 on an 800 px wide poster is 200
     * px. When the saved and current positions truncate to the same pixels no Command is recorded.
     * Otherwise applyValue divides the pixel values back into fractions and, when isExecuted() is
     * false, animates the translation.
     */
    private void processMoveEnd() {
        Log.d(TAG, "onSingleFingerMoveEnd");
        PosterElement element = findActionTargetElement(mSelectedElement);
        if (element == null) {
            return;
        }

        float oldX = element.data.x;
        float oldY = element.data.y;
        float x = oldX * element.getPosterWidth();
        float y = oldY * element.getPosterHeight();
        View elementView = element.getView();
        float translationX = elementView.getTranslationX();
        float translationY = elementView.getTranslationY();

        if ((int) x == (int) translationX && (int) y == (int) translationY) {
            return;
        }

        List<Float> oldXY = Arrays.asList(x, y);
        List<Float> result = Arrays.asList(translationX, translationY);
        Command<List<Float>> command = new Command<List<Float>>(oldXY, result) {
            @Override
            protected void applyValue(List<Float> values) {
                element.data.x = values.get(0) / element.getPosterWidth();
                element.data.y = values.get(1) / element.getPosterHeight();
                if (!isExecuted()) {
                    AnimationHelper.together(ViewCompat.animate(elementView)
                                    .translationX(values.get(0))
                                    .setUpdateListener(new ViewPropertyAnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(View view) {
                                            ParentFrameLayout.this.invalidate();
                                        }
                                    }),
                            ViewCompat.animate(elementView)
                                    .translationY(values.get(1)))
                            .setDuration(REDO_ANIMATION_DURATION)
                            .setInterpolator(new FastOutSlowInInterpolator())
                            .start();
                }
            }
        };
        mPoster.executeCommand(command);
    }

    /**
     * Reference point for move deltas; ACTION_DOWN sets it and handleRotateScaleAction reads it
     * for the starting distance.
     */
    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * get the distance of two points
     */
    private float getDistance(float pointX1, float pointY1, float pointX2, float pointY2) {
        return (float) Math.sqrt(Math.pow(pointX1 - pointX2, 2) + Math.pow(pointY1 - pointY2, 2));
    }

    /**
     * atan2 is called with x before y, so angles are measured from the downward y axis. The result
     * is first minus second in degrees and may exceed 180 in magnitude when the sweep crosses the
     * atan2 branch cut.
     */
    private float getDegree(float pivotX, float pivotY, float firstX, float firstY, float secondX, float secondY) {
        double degree1 = Math.atan2(firstX - pivotX, firstY - pivotY);
        double degree2 = Math.atan2(secondX - pivotX, secondY - pivotY);

        return (float) Math.toDegrees(degree1 - degree2);
    }

    /**
     * Snaps to a multiple of 90 within 3 degrees of the remainder, otherwise to a multiple of 45:
     * 91 becomes 90, 47 becomes 45 and 60 stays 60. The Java remainder keeps the sign, so -91
     * becomes -90.
     */
    private float getCanonicalRotation(float rotate) {
        if (Math.abs(rotate % 90) < 3) {
            rotate = Math.round(rotate / 90) * 90;
        } else if (Math.abs(rotate % 45) < 3) {
            rotate = Math.round(rotate / 45) * 45;
        }
        return rotate;
    }

    private void releaseBmp(Bitmap bitmap) {
        // Skips null or already recycled bitmaps, so calling this twice is harmless.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private int dp2px(float dp) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Rounds to the nearest pixel: 10 dp at density 3 gives (int)(30 + 0.5) = 30.
        return (int) (dp * metrics.density + 0.5f);
    }


    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Runs on a tap. When the tap repeats the previous selection's location (or preparation is
     * forced) and the click target is editable text, it requests text editing, debounced to one
     * request per 300 ms across all instances. Inside the window it reports a plain click instead;
     * a non-text target does nothing. A tap at a different location also reports a plain click.
     */
    private void checkPrepareTextEdit(PosterElement element) {
        if (element == null) {
            return;
        }

        boolean isSameLocation = mAlwaysPrepareEdit;
        // Without a previous selection the tap never counts as the same location, so a first tap
        // only reports a click.
        if (!isSameLocation && mPrevSelectElement != null) {
            isSameLocation = ElementUtils.isSameLocation(
                    findActionTargetElement(mPrevSelectElement),
                    findActionTargetElement(element)
            );
        }

        if (isSameLocation) {
            if (element instanceof IEditableText && Poster.isDebug()) {
                Log.d(TAG, "click element text :" + ((IEditableText) element).getText());
            }

            PosterElement clickTarget = ElementUtils.findClickTarget(element);
            if (clickTarget instanceof IEditableText) {
                if (Poster.isDebug()) {
                    Log.d(TAG, "notifyPrepareTextEdit " + ((IEditableText) clickTarget).getText());
                }

                long ts = System.currentTimeMillis();
                if (Math.abs(ts - sLastPrepareTextTs) >= 300L) {
                    sLastPrepareTextTs = ts;
                    mPoster.notifyPrepareTextEdit(clickTarget, ((IEditableText) clickTarget).getText());
                } else {
                    mPoster.onElementClicked(element);
                }
            }

        } else {
            mPoster.onElementClicked(element);
        }
    }


    /**
     * Receives every touch event from onTouch, so its callbacks run alongside the main gesture
     * handling.
     */
    private final class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Deletes the current action target when the tap lands in the delete button rect from the
         * last draw; the selection field is cleared locally without calling the Poster's deselect.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mDeleteRect.contains(e.getX(), e.getY())) { // 判断单击点是否在删除区域
                if (mPoster != null) {
                    final PosterElement actionTarget = findActionTargetElement(mSelectedElement);
                    mPoster.removeElement(actionTarget);
                    mSelectedElement = null;
                    invalidate();

                }

            }


            return true;
        }


        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        /**
         * Selects the double-tapped element if it is not already selected, then calls onAttach on
         * it in either case; missing empty space does nothing.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            PosterElement elementFound = findElement(event.getX(), event.getY(), mPoster.getAllElements());
            if (elementFound != null) {
                if (elementFound != mSelectedElement) {
                    unselectedElement(); // unselect前一个选中的元素
                    mSelectedElement = elementFound;
                    selectElement();
                }
                mSelectedElement.onAttach();
            }
            return super.onDoubleTap(event);
        }
    }
}
