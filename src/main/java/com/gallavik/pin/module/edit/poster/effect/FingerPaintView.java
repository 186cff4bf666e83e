/*
 * Provides an abstract Android view that shows a bitmap stretched to its own size. One finger
 * paints blurred mask strokes onto a working copy of that bitmap, and two fingers pinch-zoom and
 * drag the view. Touch points collect into a per-stroke coordinate list, and each qualifying move
 * paints only the newest segment onto mMemoryBitmap through an inverse-scaled mMemoryCanvas;
 * onDraw shows that bitmap scaled around mScaleCenterPoint. On a stroke's first move a WebP
 * snapshot of the working bitmap is written in the background, and on finger up the stroke becomes
 * a PaintCommand in a CommandList for undo and redo. Undo restores the snapshot or replays the
 * remaining strokes over the original. Subclasses supply prepareMaskPaint, which must leave a
 * shader on mMaskPaint because zoom updates and replay read and set its local matrix.
 */
package com.gallavik.pin.module.edit.poster.effect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.Nullable;

import com.au.utils.collection.CollectionUtil;
import com.evroza.android.poster.command.Command;
import com.evroza.android.poster.command.CommandList;
import com.evroza.android.poster.command.ToggleCommand;
import com.weltezo.android.util.BitmapUtils;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 适用于可对画面进行直接涂抹或者对画面进行双指放大缩小拖动等操作的场景
 */
public abstract class FingerPaintView extends View {

    /**
     * Upper bound that onScale clamps mScaleFactor to; the lower bound of 1 means no zoom.
     */
    public static final float SCALE_MAX = 4.0f;

    private static final float SCALE_MIN = 1f;

    /**
     * Values for mCurrentMode: MASK_MODE lets single-finger moves paint, while SCALE_MODE is set
     * for the length of a pinch and makes single-finger moves be ignored.
     */
    public static final int SCALE_MODE = 1;

    public static final int MASK_MODE = 0;

    /**
     * Source image, owned by this view once passed to setBitmap: it is resized to the view and
     * recycled on replacement or destroy, and replay-based undo starts again from it.
     */
    protected Bitmap mOriginalBitmap;

    /**
     * Working copy of the original at view size, painted on by mMemoryCanvas and shown by onDraw.
     */
    protected Bitmap mMemoryBitmap;

    protected Canvas mMemoryCanvas;

    /**
     * Copy of the working bitmap taken after each add or remove of a stroke; made once, then
     * overwritten in place.
     */
    protected Bitmap mLastMemoryBitmap;

    /**
     * Previous position of the first pointer, the base the touch slot is measured from.
     */
    protected float mLastTouchX0 = 0.0f;

    protected float mLastTouchY0 = 0.0f;

    /**
     * Previous position of the second pointer, used for two-finger drag deltas.
     */
    protected float mLastTouchX1 = 0.0f;

    protected float mLastTouchY1 = 0.0f;

    /**
     * A point is skipped when the move since the previous event is under 4 px on both axes; the
     * comparison is against the previous event, not the last recorded point.
     */
    protected static final float TOUCH_SLOT = 4.0f;

    /**
     * When false, multi-touch events fall through to single-finger handling, so no zoom or drag
     * happens.
     */
    private boolean mEnableScaleDrag = false;

    protected float mScaleFactor = 1.f;

    /**
     * Zoom pivot in unscaled view coordinates; onScaleBegin clamps it into the view, but
     * two-finger drags can push it outside.
     */
    protected final PointF mScaleCenterPoint = new PointF();

    protected int mCurrentMode = MASK_MODE;

    /**
     * Mode saved by onScaleBegin and put back by onScaleEnd.
     */
    protected int mPrevMode = mCurrentMode;

    /**
     * Second-pointer drag accumulated within one two-finger gesture; the drag itself is folded
     * into the pivot, and these reset to zero on pointer up or when zoom returns to the minimum.
     */
    protected float mTranslateX;

    protected float mTranslateY;

    protected Paint mMaskPaint;

    /**
     * Radius currently on mMaskPaint's blur filter, compared by MaskStroke.redraw so the filter is
     * rebuilt only when needed.
     */
    protected int mCurrentMaskBlurRadius;

    /**
     * Flat x, y list of the stroke in progress, in screen coordinates.
     */
    private List<Float> mCurrentMaskLines;

    private ScaleGestureDetector mScaleDetector;

    /**
     * Set during two-finger handling and at pinch end, so leftover single-finger moves do not
     * paint; the next ACTION_UP clears it and is consumed.
     */
    protected boolean mSkipTouchEventUntilActionUp;

    /**
     * True when the pivot or zoom has changed since the shader matrix was last set from them.
     */
    private boolean mScaleCenterPtUpdated;

    /**
     * Committed strokes in painting order; replaying them over the original rebuilds the working
     * bitmap.
     */
    protected List<PaintData> mPaintDataList = new ArrayList<>();

    private CommandList mCommandList = new CommandList();

    /**
     * Copy-on-write lets a listener add or remove listeners during notification without a
     * ConcurrentModificationException.
     */
    private List<ScaleDragListener> mScaleListeners = new CopyOnWriteArrayList<>();

    /**
     * True once any mask segment has been painted; cleared only when removing strokes empties
     * mPaintDataList.
     */
    private boolean mHasDrawMask = false;

    /**
     * Reused rectangles so drawing does not allocate on each frame.
     */
    protected final Rect mTempRect1 = new Rect();

    protected final Rect mTempRect2 = new Rect();

    /**
     * Time of the last max-zoom toast, limiting it to one per 3000 ms.
     */
    private long mLastMaxScaleToastTs;

    private OnDrawMaskListener mOnDrawMaskListener;

    /**
     * Reusable copy of the working bitmap handed to the background WebP write.
     */
    protected Bitmap mTemp;

    //保存的文件地址
    protected String mCurrentStateFile;

    public FingerPaintView(Context context) {
        this(context, null);
    }

    public FingerPaintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FingerPaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every shorter constructor chains here, so init runs exactly once per instance.
     */
    public FingerPaintView(Context context, @Nullable AttributeSet attrs,
                           int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setOnDrawMaskListener(OnDrawMaskListener onDrawMaskListener) {
        mOnDrawMaskListener = onDrawMaskListener;
    }

    protected void init() {
        mMaskPaint = new Paint();
        mMaskPaint.setAntiAlias(true);
        mMaskPaint.setDither(true);
        mMaskPaint.setStyle(Paint.Style.STROKE);
        mMaskPaint.setFilterBitmap(true);
        mMaskPaint.setStrokeJoin(Paint.Join.ROUND);
        mMaskPaint.setStrokeCap(Paint.Cap.ROUND);
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener());
    }

    /**
     * Takes over the given bitmap, recycling the previous original and working copy. Passing the
     * current bitmap again does nothing, which also keeps it from being recycled. Before layout,
     * preparation is left to onLayout, which sees mMemoryBitmap null.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == mOriginalBitmap) {
            return;
        }
        if (mMemoryBitmap != null && !mMemoryBitmap.isRecycled()) {
            mMemoryBitmap.recycle();
            mMemoryBitmap = null;
        }
        if (mOriginalBitmap != null && !mOriginalBitmap.isRecycled()) {
            mOriginalBitmap.recycle();
        }
        mOriginalBitmap = bitmap;
        // Resizing must come first because prepareMemoryBitmap copies the resized original.
        if (isLaidOut()) {
            adjustOriginalBitmap(getWidth(), getHeight());
            prepareMaskPaint();
            prepareMemoryBitmap();
            invalidate();
        }
    }

    /**
     * Builds a normal blur of this radius and stores the radius so replayed strokes can tell
     * whether to swap the filter.
     */
    public void setMaskBlurRadius(int blurRadius) {
        mCurrentMaskBlurRadius = blurRadius;
        mMaskPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        invalidate();
    }

    /**
     * Width is in screen pixels; the inverse canvas scale thins it on the bitmap, so 20 at zoom 2
     * covers 10 bitmap pixels.
     */
    public void setMaskStrokeWidth(int strokeWidth) {
        mMaskPaint.setStrokeWidth(strokeWidth);
    }

    public int getCurrentMode() {
        return mCurrentMode;
    }

    public void setCurrentMode(int currentMode) {
        mCurrentMode = currentMode;
    }

    /**
     * True if the current or last stroke list holds any point, even just the finger-down point.
     */
    public boolean hasPainted() {
        return !CollectionUtil.isEmpty(mCurrentMaskLines);
    }

    public boolean hasDrawMask() {
        return mHasDrawMask;
    }

    /**
     * Stretches the original to exactly width by height without keeping its aspect ratio, then
     * recycles the old one; a 1000×500 image in a 500×500 view has its width halved. A null
     * bitmap, a zero size or an already matching size leaves it alone.
     */
    private void adjustOriginalBitmap(int width, int height) {
        Bitmap original = mOriginalBitmap;
        if (original == null || width <= 0 || height <= 0) {
            return;
        }
        if (width != original.getWidth() || height != original.getHeight()) {
            Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas(newBmp);
            mTempRect1.set(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
            mTempRect2.set(0, 0, width, height);
            newCanvas.drawBitmap(mOriginalBitmap, mTempRect1, mTempRect2, null);
            mOriginalBitmap.recycle();
            mOriginalBitmap = newBmp;
        }
    }

    /**
     * Replaces the working copy with a fresh mutable copy of the original, discarding painted
     * strokes, and repoints mMemoryCanvas at it.
     */
    private void prepareMemoryBitmap() {
        if (mOriginalBitmap != null) {
            if (mMemoryBitmap != null && !mMemoryBitmap.isRecycled()) {
                mMemoryBitmap.recycle();
                mMemoryBitmap = null;
            }
            mMemoryBitmap = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            mMemoryCanvas = new Canvas(mMemoryBitmap);
        }
    }

    /**
     * Completes setup deferred from setBitmap; once the working copy exists, later layouts do not
     * resize it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mOriginalBitmap != null && mMemoryBitmap == null) {
            adjustOriginalBitmap(right - left, bottom - top);
            prepareMemoryBitmap();
            prepareMaskPaint();
        }
    }

    protected abstract void prepareMaskPaint();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawEffect(canvas);
    }

    /**
     * Scales around the pivot and stretches the working bitmap over the view; save and restore
     * keep the zoom from affecting anything drawn afterwards.
     */
    private void drawEffect(Canvas canvas) {
        canvas.save();
        if (mScaleFactor != 1.0f) {
            canvas.scale(mScaleFactor, mScaleFactor, mScaleCenterPoint.x, mScaleCenterPoint.y);
        }
        if (mMemoryBitmap != null && !mMemoryBitmap.isRecycled()) {
            mTempRect1.set(0, 0, mMemoryBitmap.getWidth(), mMemoryBitmap.getHeight());
            mTempRect2.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(mMemoryBitmap, mTempRect1, mTempRect2, null);
        }
        canvas.restore();
    }

    /**
     * Returns the live working bitmap itself, so later painting and undo change its pixels; null
     * before a bitmap is set or before layout.
     */
    public Bitmap getOutputBitmap() {
        return (mMemoryBitmap != null && getWidth() > 0 && getHeight() > 0) ? mMemoryBitmap : null;
    }

    public Bitmap getOriginalBitmap() {
        return mOriginalBitmap;
    }

    public void enableScaleDrag(boolean enable) {
        mEnableScaleDrag = enable;
    }

    /**
     * Sets the shader's local matrix to scale by the zoom around the pivot; drawMaskOnMemoryBitmap
     * scales the canvas by the inverse around the same point, so the two cancel and shader content
     * stays aligned with bitmap pixels.
     */
    protected void onScaleCenterPtUpdated() {
        if (mMaskPaint != null) {
            Matrix matrix = new Matrix();
            matrix.postScale(mScaleFactor, mScaleFactor, mScaleCenterPoint.x, mScaleCenterPoint.y);
            mMaskPaint.getShader().setLocalMatrix(matrix);
        }
        mScaleCenterPtUpdated = false;
    }

    /**
     * With scale-drag enabled and two or more pointers, events go to the zoom and drag branch;
     * otherwise single-finger events build and paint the mask stroke. Nothing is handled without
     * an original bitmap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOriginalBitmap == null) {
            return false;
        }

        final float x = event.getX();
        final float y = event.getY();

        if (mEnableScaleDrag && null != mScaleDetector && event.getPointerCount() > 1) {
            mSkipTouchEventUntilActionUp = true;
            final float x1 = event.getX(1);
            final float y1 = event.getY(1);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    notifyActionPointerDown();
                    break;
                }
                // The drag is already in the pivot, so translation restarts at zero for the next
                // gesture; the shader matrix catches up only here or at pinch end.
                case MotionEvent.ACTION_POINTER_UP: {
                    if (mScaleCenterPtUpdated) {
                        onScaleCenterPtUpdated();
                    }
                    mTranslateY = mTranslateX = 0;
                    notifyActionPointerUp();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Drag applies only while zoomed and outside a pinch. Example at zoom 2: a 10
                    // px rightward move of the second finger gives tx 10 and shifts pivot x by (0
                    // - 10) / 2 = -5.
                    if (mCurrentMode != SCALE_MODE && mScaleFactor != 1.0f) {
                        float tx = mTranslateX + x1 - mLastTouchX1;
                        float ty = mTranslateY + y1 - mLastTouchY1;
                        // A pivot already left of the view blocks further rightward drags, and one
                        // right of it blocks leftward ones; the vertical check below works the
                        // same way.
                        if (x1 > mLastTouchX1 && mScaleCenterPoint.x < 0.0f ||
                            x1 < mLastTouchX1 && getWidth() < mScaleCenterPoint.x) {
                            // Actually we don't perform horizontal drag on left or right edge.
                            tx = mTranslateX;
                        }
                        if (y1 > mLastTouchY1 && mScaleCenterPoint.y < 0.0f ||
                            y1 < mLastTouchY1 && getHeight() < mScaleCenterPoint.y) {
                            // Actually we don't perform vertical drag on top or bottom edge.
                            ty = mTranslateY;
                        }
                        // Only a real change moves the pivot, redraws and notifies listeners.
                        if (mTranslateX != tx || mTranslateY != ty) {
                            mScaleCenterPoint.x += (mTranslateX - tx) / mScaleFactor;
                            mScaleCenterPoint.y += (mTranslateY - ty) / mScaleFactor;
                            mTranslateY = ty;
                            mTranslateX = tx;
                            mScaleCenterPtUpdated = true;
                            // needs redraw
                            invalidate();
                            notifyDrag();
                        }
                    }
                }
                default:
                    // empty body
            }
            // The detector sees every multi-touch event, including those handled above, so it can
            // begin, track and end pinches.
            mScaleDetector.onTouchEvent(event);
            mLastTouchX0 = x;
            mLastTouchY0 = y;
            mLastTouchX1 = x1;
            mLastTouchY1 = y1;
            return true;
        }

        boolean needUpdateView = false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Finger down only records the start point; nothing is painted until a move passes
                // the slot or the finger lifts.
                if (mCurrentMode == MASK_MODE) {
                    onMaskBeginTouch(x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves during a pinch or while the post-gesture skip is active are consumed
                // without painting.
                if (mSkipTouchEventUntilActionUp || mCurrentMode == SCALE_MODE) {
                    return true;
                }
                final float dx = Math.abs(x - mLastTouchX0);
                final float dy = Math.abs(y - mLastTouchY0);
                //存储一步操作，保存当前已绘制状态
                if (TextUtils.isEmpty(mCurrentStateFile)) {
                    // The snapshot is taken once per stroke, on its first move and before that
                    // move is painted, so the file holds the bitmap as it was before this stroke;
                    // ACTION_UP clears the path after committing.
                    File undoDir = new File(EffectCacheDir.getImageDir(), "foggy");
                    FileUtils.ensureDir(undoDir);
                    File file = new File(undoDir,  String.format("undo_%d.webp", System.currentTimeMillis()));
                    saveCurrentState(file);
                }
                // Example: from (100, 100) to (102, 105) gives dy 5, so the point is recorded; to
                // (102, 103) it is skipped.
                if (dx >= TOUCH_SLOT || dy >= TOUCH_SLOT) {
                    if (mCurrentMode == MASK_MODE) {
                        onMaskTouchMove(x, y);
                        needUpdateView = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // The ACTION_UP ending a skipped gesture only clears the flag: no end point, no
                // command.
                if (mSkipTouchEventUntilActionUp) {
                    mSkipTouchEventUntilActionUp = false;
                    return true;
                }
                // The end point is always appended, so a tap with no qualifying move still gives a
                // segment from the down point to the up point.
                if (mCurrentMode == MASK_MODE) {
                    onMaskEndTouch(x, y);
                    needUpdateView = true;
                }
                break;
        }
        if (needUpdateView) {
            // Only the newest segment is painted at the current zoom, so the stroke builds up on
            // the working bitmap one segment at a time.
            if (mCurrentMode == MASK_MODE) {
                if (mOnDrawMaskListener != null) {
                    mOnDrawMaskListener.onDrawMask();
                }
                Painter painter = createCurrentMaskPainter();
                if (painter != null) {
                    drawMaskOnMemoryBitmap(painter, mScaleFactor, mScaleCenterPoint.x, mScaleCenterPoint.y, mMaskPaint.getStrokeWidth());
                }
                // Only the lift commits the stroke as an undoable command, capturing the list and
                // snapshot path before the path is cleared; a tap with no move commits a null
                // path, so its undo replays instead.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    PaintCommand command = new PaintCommand(createCurrentMaskPaintingData());
                    exec(command);
                    //绘制成功，清空
                    mCurrentStateFile = null;
                }
            }
            invalidate();
        }
        mLastTouchX0 = x;
        mLastTouchY0 = y;
        return false;
    }

    /**
     * A new list is made rather than clearing the old one, because the committed LineStroke still
     * references it.
     */
    protected void onMaskBeginTouch(float currentX, float currentY) {
        mCurrentMaskLines = new ArrayList<>();
        mCurrentMaskLines.add(currentX);
        mCurrentMaskLines.add(currentY);
    }

    /**
     * Move and end append only while a stroke list exists.
     */
    protected void onMaskTouchMove(float currentX, float currentY) {
        if (mCurrentMaskLines != null) {
            mCurrentMaskLines.add(currentX);
            mCurrentMaskLines.add(currentY);
        }
    }

    protected void onMaskEndTouch(float currentX, float currentY) {
        if (mCurrentMaskLines != null) {
            mCurrentMaskLines.add(currentX);
            mCurrentMaskLines.add(currentY);
        }
    }

    /**
     * Builds a painter for only the last segment. Example: six floats give last 5, so indices 2 to
     * 5 are the second and third points. Fewer than two points give null.
     */
    protected Painter createCurrentMaskPainter() {
        if (mCurrentMaskLines != null && mCurrentMaskLines.size() >= 4) {
            int last = mCurrentMaskLines.size() - 1;
            float[] lineCoords =  {
                    mCurrentMaskLines.get(last - 3), mCurrentMaskLines.get(last - 2),
                    mCurrentMaskLines.get(last - 1), mCurrentMaskLines.get(last)
            };
            return new LinePainter(lineCoords);
        }
        return null;
    }

    /**
     * Copies the working bitmap into mTemp on the calling thread, then writes mTemp as WebP on an
     * io thread, ignoring the result and any error. The path is recorded first, so the stroke
     * refers to it whether or not the write succeeds; undo falls back to replay when it cannot be
     * decoded.
     */
    @SuppressLint("CheckResult")
    private void saveCurrentState(File file) {
        try {
            mCurrentStateFile = file.getAbsolutePath();
            if (mTemp == null) {
                mTemp = mMemoryBitmap.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                Canvas canvas1 = new Canvas(mTemp);
                canvas1.drawBitmap(mMemoryBitmap, 0, 0, null);
            }
            Observable.fromCallable((Callable<String>) () -> {
                final long ts = System.currentTimeMillis();
                BitmapUtils.saveBitmap(mTemp, Bitmap.CompressFormat.WEBP, file);
                Log.d("Foggy", "cost ts" + (System.currentTimeMillis() - ts));
                return file.getAbsolutePath();
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<String>) s -> {}, e -> {});
        } catch (Throwable e) {
        }
    }

    /**
     * Deletes the whole snapshot directory, ignoring failures.
     */
    private void clearUndoTempFiles() {
        try {
            File undoDir = new File(EffectCacheDir.getImageDir(), "foggy");
            FileUtils.delete(undoDir);
        } catch (Throwable e) {
        }
    }

    /**
     * Maps screen-space points onto the bitmap by scaling the canvas by 1/scale around the pivot.
     * Example: zoom 2, pivot (100, 100), touch (300, 300) lands at 100 + (300 - 100) / 2 = 200.
     * The given stroke width is set on the paint and left there.
     */
    private void drawMaskOnMemoryBitmap(FingerPaintView.Painter painter, float scale, float scaleCenterX, float scaleCenterY, float strokeWidth) {
        if (null == mMemoryCanvas) {
            return;
        }
        mMemoryCanvas.save();
        if (scale != 1.0f) {
            mMemoryCanvas.scale(1 / scale, 1 / scale, scaleCenterX, scaleCenterY);
        }
        mHasDrawMask = true;
        if (mMaskPaint.getStrokeWidth() != strokeWidth) {
            mMaskPaint.setStrokeWidth(strokeWidth);
        }
        painter.draw(mMemoryCanvas);
        mMemoryCanvas.restore();
    }

    /**
     * The PaintData and MaskStroke field initializers capture mode, zoom, pivot, blur radius and
     * width at this moment.
     */
    protected MaskStroke createCurrentMaskPaintingData() {
        return new LineStroke(mCurrentMaskLines, mCurrentStateFile);
    }

    /**
     * Routes through the CommandList so the command joins the undo history.
     */
    protected void exec(Command command) {
        mCommandList.execute(command);
    }

    public void undo() {
        mCommandList.undo();
    }

    public void redo() {
        mCommandList.redo();
    }

    public void addCommandListUpdateListener(CommandList.Listener listener) {
        mCommandList.addListener(listener);
    }

    public void removeCommandListUpdateListener(CommandList.Listener listener) {
        mCommandList.removeListener(listener);
    }

    /**
     * 注册放大拖动操作的监听器
     */
    public void addScaleDragListener(ScaleDragListener listener) {
        if (null != listener) {
            mScaleListeners.add(listener);
        }
    }

    /**
     * 移除放大拖动操作监听器
     */
    public void removeScaleDragListener(ScaleDragListener listener) {
        mScaleListeners.remove(listener);
    }

    /**
     * Each notifier passes the current zoom and pivot to every listener in registration order.
     */
    private void notifyActionPointerDown() {
        for (ScaleDragListener listener : mScaleListeners) {
            listener.onActionPointerDown(mScaleFactor, mScaleCenterPoint.x, mScaleCenterPoint.y);
        }
    }

    private void notifyActionPointerUp() {
        for (ScaleDragListener listener : mScaleListeners) {
            listener.onActionPointerUp(mScaleFactor, mScaleCenterPoint.x, mScaleCenterPoint.y);
        }
    }

    private void notifyDrag() {
        for (ScaleDragListener listener : mScaleListeners) {
            listener.onDrag(mScaleFactor, mScaleCenterPoint.x, mScaleCenterPoint.y);
        }
    }

    private void notifyScaleBegin() {
        for (ScaleDragListener listener : mScaleListeners) {
            listener.onScaleBegin(mScaleFactor, mScaleCenterPoint.x, mScaleCenterPoint.y);
        }
    }

    private void notifyOnScale() {
        for (ScaleDragListener listener : mScaleListeners) {
            listener.onScale(mScaleFactor, mScaleCenterPoint.x, mScaleCenterPoint.y);
        }
    }

    private void notifyOnScaleEnd() {
        for (ScaleDragListener listener : mScaleListeners) {
            listener.onScaleEnd(mScaleFactor, mScaleCenterPoint.x, mScaleCenterPoint.y);
        }
    }

    /**
     * Recycles the bitmaps, detaches all listeners and deletes snapshot files; drawEffect checks
     * isRecycled, so a later draw skips the working bitmap.
     */
    public void destroy() {
        if (mOriginalBitmap != null && !mOriginalBitmap.isRecycled()) {
            mOriginalBitmap.recycle();
        }
        if (mMemoryBitmap != null && !mMemoryBitmap.isRecycled()) {
            mMemoryBitmap.recycle();
        }
        if (mLastMemoryBitmap != null && !mLastMemoryBitmap.isRecycled()) {
            mLastMemoryBitmap.recycle();
        }
        mCommandList.clearListeners();
        mScaleListeners.clear();
        clearUndoTempFiles();
    }

    private float[] toFloatArray(List<Float> list) {
        final float[] ret = new float[list.size()];
        int i = 0;
        for (float f : list) {
            ret[i++] = f;
        }
        return ret;
    }

    /**
     * Converts points into the segment form Canvas.drawLines expects, four floats per line,
     * repeating interior points so segments join. Example: points A, B, C give A B B C. With fewer
     * than two points the flat array is returned unchanged.
     */
    private float[] toSegmentArray(List<Float> list) {
        final float[] points = toFloatArray(list);
        final int count = points.length / 2;
        if (count < 2) {
            return points;
        }
        final float[] ret = new float[(count - 1) * 4];
        for (int i = 0; i < count - 1; i++) {
            System.arraycopy(points, i * 2, ret, i * 4, 4);
        }
        return ret;
    }

    /**
     * Stretches the original over the whole working bitmap, erasing every painted stroke.
     */
    protected void restoreMemoryBitmapToOriginal() {
        mTempRect1.set(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
        mTempRect2.set(0, 0, mMemoryBitmap.getWidth(), mMemoryBitmap.getHeight());
        mMemoryCanvas.drawBitmap(mOriginalBitmap, mTempRect1, mTempRect2, null);
    }

    /**
     * Puts back the copy saved after the last stroke add or remove; does nothing before one
     * exists.
     */
    protected void restoreMemoryBitmapToPrev() {
        if (mLastMemoryBitmap != null) {
            mTempRect1.set(0, 0, mLastMemoryBitmap.getWidth(), mLastMemoryBitmap.getHeight());
            mTempRect2.set(0, 0, mMemoryBitmap.getWidth(), mMemoryBitmap.getHeight());
            mMemoryCanvas.drawBitmap(mLastMemoryBitmap, mTempRect1, mTempRect2, null);
        }
    }

    /**
     * Rebuilds the working bitmap from the original by replaying every committed stroke in order.
     */
    private void redrawAllOnMemoryBitmap() {
        restoreMemoryBitmapToOriginal();
        for (PaintData paintData : mPaintDataList) {
            paintData.redraw();
        }
        invalidate();
    }

    /**
     * Turns pinch gestures into zoom changes and a new pivot, switching to SCALE_MODE for the
     * pinch's length.
     */
    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private float lastScale;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Applies this step's ratio and clamps; example: 3.5 × 1.2 = 4.2 is held at 4.0, which
            // also triggers the rate-limited toast.
            float f = mScaleFactor * detector.getScaleFactor();
            f = Math.max(SCALE_MIN, Math.min(f, SCALE_MAX));

            if (f == SCALE_MAX) {
                long cur = System.currentTimeMillis();
                if (cur - mLastMaxScaleToastTs > 3000) {
                    ToastUtils.showShort("已放大到极限啦");
                    mLastMaxScaleToastTs = cur;
                }
            } else if (f == SCALE_MIN) {
                mTranslateY = mTranslateX = 0;
            }
            // Redraws and listeners fire only on an actual change, so pinching further at a limit
            // is silent.
            if (mScaleFactor != f) {
                mScaleFactor = f;
                invalidate();
                notifyOnScale();
            }
            return true;
        }

        /**
         * Saves zoom and mode, then converts the focus point to unscaled coordinates by undoing
         * the current scale about the old pivot, clamped into the view. Example: zoom 2, pivot
         * (100, 100), focus (300, 300): 300 - (1 - 2) × 100 = 400, / 2 = 200, so the pivot becomes
         * (200, 200).
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastScale = mScaleFactor;
            mPrevMode = mCurrentMode;
            setCurrentMode(SCALE_MODE);
            float currentScaleCenterX = (1 - mScaleFactor) * mScaleCenterPoint.x;
            float currentScaleCenterY = (1 - mScaleFactor) * mScaleCenterPoint.y;
            float scaleCenterX = detector.getFocusX();
            float scaleCenterY = detector.getFocusY();
            scaleCenterX -= currentScaleCenterX;
            scaleCenterY -= currentScaleCenterY;
            scaleCenterX -= mTranslateX;
            scaleCenterY -= mTranslateY;
            scaleCenterX /= mScaleFactor;
            scaleCenterY /= mScaleFactor;
            scaleCenterX = Math.min(Math.max(0.0f, scaleCenterX), getWidth());
            scaleCenterY = Math.min(Math.max(0.0f, scaleCenterY), getHeight());
            mScaleCenterPoint.set(scaleCenterX, scaleCenterY);
            mScaleCenterPtUpdated = true;
            notifyScaleBegin();
            return super.onScaleBegin(detector);
        }

        /**
         * Restores the saved mode and arms the skip flag so the remaining finger does not paint;
         * the shader matrix is refreshed when pivot or zoom changed.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            mSkipTouchEventUntilActionUp = true;
            setCurrentMode(mPrevMode);
            if (mScaleCenterPtUpdated || lastScale != mScaleFactor) {
                onScaleCenterPtUpdated();
            }
            notifyOnScaleEnd();
        }
    }

    /**
     * Drawable unit used both for live segments and for replaying whole strokes.
     */
    protected abstract class Painter {

        protected abstract void draw(Canvas canvas);
    }

    /**
     * Draws its coordinates as separate segments, four floats per line, with the shared mask
     * paint.
     */
    private class LinePainter extends Painter {

        private float[] lineCoords;

        public LinePainter(float[] lineCoords) {
            this.lineCoords = lineCoords;
        }

        @Override
        protected void draw(Canvas canvas) {
            canvas.drawLines(lineCoords, mMaskPaint);
        }
    }

    /**
     * One committed edit: the snapshot path taken before it plus the mode, zoom and pivot current
     * when it was built; redraw paints it again onto the working bitmap.
     */
    public abstract class PaintData {

        protected String filePath;
        protected int mode = FingerPaintView.this.mCurrentMode;
        protected float scale = FingerPaintView.this.mScaleFactor;
        protected float scaleCenterX = FingerPaintView.this.mScaleCenterPoint.x;
        protected float scaleCenterY = FingerPaintView.this.mScaleCenterPoint.y;

        public PaintData(String path) {
            filePath = path;
        }

        protected abstract void redraw();
    }

    protected abstract class MaskStroke extends PaintData {

        int blurRadius = mCurrentMaskBlurRadius;
        float strokeWidth = mMaskPaint.getStrokeWidth();

        public MaskStroke(String path) {
            super(path);
        }

        /**
         * Replays with the stroke's own settings: swaps in its blur if different, sets the shader
         * matrix to its zoom and pivot, draws at its width, then restores the previous shader
         * matrix. The blur and width are left as the stroke's, and mCurrentMaskBlurRadius is
         * updated to match.
         */
        @Override
        protected void redraw() {
            if (mCurrentMaskBlurRadius != blurRadius) {
                mMaskPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
            }
            Matrix previousMatrix = new Matrix();
            mMaskPaint.getShader().getLocalMatrix(previousMatrix);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale, scaleCenterX, scaleCenterY);
            mMaskPaint.getShader().setLocalMatrix(matrix);
            drawMaskOnMemoryBitmap(createPainter(), scale, scaleCenterX, scaleCenterY, strokeWidth);
            mMaskPaint.getShader().setLocalMatrix(previousMatrix);
            mCurrentMaskBlurRadius = blurRadius;
        }

        protected abstract Painter createPainter();
    }


    /**
     * Replay draws the whole polyline from the flat list captured at finger up.
     */
    private class LineStroke extends MaskStroke {

        List<Float> lines;

        public LineStroke(List<Float> strokes, String path) {
            super(path);
            lines = strokes;
        }

        @Override
        protected Painter createPainter() {
            return new LinePainter(toSegmentArray(lines));
        }
    }

    /**
     * Holds one PaintData; applyReversed puts it on the bitmap and applyNormal takes it off.
     */
    public class PaintCommand extends ToggleCommand<PaintData> {

        public PaintCommand(PaintData data) {
            super(true, data);
        }


        /**
         * Decodes the snapshot into the working bitmap's memory via inBitmap. Returns false when
         * there is no usable working bitmap or the file cannot be decoded, including a null path.
         */
        private boolean restoreFromFile(String file) {
            boolean loadFromFile = false;
            try {
                if (mMemoryBitmap != null && !mMemoryBitmap.isRecycled()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inBitmap = mMemoryBitmap;
                    Bitmap bitmap = BitmapFactory.decodeFile(file, options);
                    if (bitmap != null) {
                        mMemoryBitmap = bitmap;
                        FingerPaintView.this.invalidate();
                        loadFromFile = true;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return loadFromFile;
        }

        @Override
        public void applyReversed(PaintData data) {
            applyPaintData(data);
        }

        @Override
        public void applyNormal(PaintData data) {
            removePaintData(data);
        }

        /**
         * Adds the stroke only once. When the command is not marked executed, the bitmap is reset
         * to the pre-stroke snapshot and the stroke replayed on it; the saved copy is refreshed
         * either way.
         */
        public void applyPaintData(PaintData data) {
            if (!mPaintDataList.contains(data)) {
                mPaintDataList.add(data);
                if (!isExecuted()) {
                    restoreFromFile(data.filePath);
                    data.redraw();
                }
                updateLastMemoryBitmap();
            }
        }

        /**
         * Returns the bitmap to its state before this stroke: from its snapshot when that decodes,
         * otherwise by replaying the remaining strokes over the original.
         */
        public void removePaintData(PaintData data) {
            if (mPaintDataList.contains(data)) {
                mPaintDataList.remove(data);
                if (!restoreFromFile(data.filePath)) {
                    redrawAllOnMemoryBitmap();
                }
                updateLastMemoryBitmap();
                if (mPaintDataList.isEmpty()) {
                    mHasDrawMask = false;
                }
            }
        }

        /**
         * The first call makes a mutable copy; later calls draw the working bitmap over the
         * existing copy without allocating.
         */
        private void updateLastMemoryBitmap() {
            if (mLastMemoryBitmap == null) {
                if (mMemoryBitmap != null) {
                    mLastMemoryBitmap = mMemoryBitmap.copy(mMemoryBitmap.getConfig(), true);
                }
            } else {
                Canvas canvas = new Canvas(mLastMemoryBitmap);
                canvas.drawBitmap(mMemoryBitmap, 0, 0, null);
            }
        }
    }

    /**
     * Receives zoom and drag changes, each with the zoom factor and the pivot in unscaled view
     * coordinates.
     */
    public interface ScaleDragListener {

        void onActionPointerDown(float scaleFactor, float scalePx, float scalePy);

        void onActionPointerUp(float scaleFactor, float scalePx, float scalePy);

        void onDrag(float scaleFactor, float scalePx, float scalePy);

        void onScaleBegin(float scaleFactor, float scalePx, float scalePy);

        void onScale(float scaleFactor, float scalePx, float scalePy);

        void onScaleEnd(float scaleFactor, float scalePx, float scalePy);
    }

    /**
     * Called before each mask segment is painted, on qualifying moves and on finger up.
     */
    public interface OnDrawMaskListener {

        void onDrawMask();
    }
}
