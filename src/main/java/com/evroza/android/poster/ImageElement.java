/*
 * Shows one poster image in a SelectableImageView, letting the user pan and pinch-zoom it and
 * apply GPU filters or mask/effect results to it. The no-argument applyTransform starts a Glide
 * load; setLoadedBitmap then stores the bitmap as originalBitmap, center-crops it with fitToView
 * into offsetX, offsetY and scale, and starts createFilterSubscription, which ends in applyFilter
 * or onFilterCleared on the main thread. offsetX, offsetY and scale are the committed transform,
 * which applyTransform turns into imageMatrix. originalBitmap, filteredBitmap, gpuImage and
 * gpuFilter are shared by the load, filter, render and recycle paths. Filter, intensity, effect
 * and gesture changes are wrapped in Command objects holding old and new values and run through
 * poster.executeCommand.
 */
package com.evroza.android.poster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.signature.EmptySignature;
import com.evroza.android.filter.IntensityFilter;
import com.weltezo.android.util.cache.DataCacheKey;
import com.evroza.android.poster.command.Command;
import com.evroza.android.poster.iface.IResPackage;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.ImageData;
import com.evroza.android.utils.ImageUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;

/**
 * 图片元素类
 */
public class ImageElement extends PosterElement<ImageData, ImageElement.SelectableImageView> {
    private static final String TAG = "ImageElement";

    /**
     * create casts the ElementData to ImageData, so passing any other ElementData subtype throws
     * ClassCastException.
     */
    public static class ImageElementFactory implements Factory {
        @Override
        public PosterElement create(final Poster poster, final ElementData elementData, final IResPackage resPackage) {
            return createElement(poster, (ImageData) elementData, resPackage);
        }

        public ImageElement createElement(final Poster poster, final ImageData elementData, final IResPackage resPackage) {
            return new ImageElement(poster, elementData, resPackage);
        }
    }

    /**
     * Builds a bare SelectableImageView; elementData is cast but not otherwise read.
     */
    public static class SelectableImageViewFactory implements ViewFactory {
        @Override
        public View create(final Context context, final ElementData elementData) {
            return createView(context, (ImageData) elementData);
        }

        public ImageView createView(final Context context, final ImageData elementData) {
            return new SelectableImageView(context);
        }
    }

    /**
     * Called by notifyLoad with originalBitmap each time resetAndFit runs with notify set, which
     * includes every freshly loaded original.
     */
    public interface ImageLoadListener {
        /**
         * 加载完成调用
         * @param bitmap 原图
         */
        void onLoad(Bitmap bitmap);
    }

    /**
     * newId is the filter id passed to applyFilter, or -1 when onFilterCleared removes the filter.
     */
    public interface ImageFilterChangedListener {
        /**
         * 图片效果变化
         */
        void onFilterChanged(ImageElement element, final long newId);
    }

    /**
     * Image view that clips its drawing to its own bounds and, while selected, draws a white
     * stroke border inside them.
     */
    public static class SelectableImageView extends AppCompatImageView {

        private int mStrokeWidth;
        private boolean mSelected;
        private Paint mPaint;

        public SelectableImageView(Context context) {
            this(context, null);
        }

        public SelectableImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public SelectableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Two density-independent pixels rounded to the nearest pixel, e.g. density 3.0 gives
            // 6.5, truncated to 6.
            mStrokeWidth = (int) (2 * metrics.density + 0.5f);

            mPaint = new Paint();
            mPaint.setStrokeWidth(mStrokeWidth);
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.STROKE);
        }

        public void setSelect(boolean selected) {
            if (mSelected != selected) {
                mSelected = selected;
                // Redraws only on an actual change of selection state.
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A MATRIX-scaled image larger than the view would otherwise draw past the view's
            // edges.
            canvas.clipRect(0, 0, getWidth(), getHeight());

            try {
                // Any Throwable from the image drawing goes to the poster's exception reporter, so
                // the selection border is still drawn.
                super.onDraw(canvas);
            } catch (Throwable e) {
              Poster.getExceptionReporter().reportNormalException(e);
            }

            if (mSelected) {
                // A stroke is centered on the rectangle edge, so insetting by half its width keeps
                // the whole stroke inside the clip, e.g. width 6 gives a rectangle from 3 to width
                // minus 3.
                float half = mStrokeWidth / 2f;
                canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mPaint);
            }
        }
    }

    /**
     * Carries the arguments of a retried loadImageUrl call; the loadTask field supplies the run
     * body that performs it.
     */
    private static class LoadTask implements Runnable {
        String url;
        boolean clearOnFail;
        boolean needsReload;

        public void setUrl(String url) {
            this.url = url;
        }

        public void setClearOnFail(boolean clearOnFail) {
            this.clearOnFail = clearOnFail;
        }

        public void setNeedsReload(boolean needsReload) {
            this.needsReload = needsReload;
        }

        @Override
        public void run() {

        }
    }

    /**
     * Copy-on-write lists let listeners be added or removed while notifyLoad or
     * notifyFilterChanged iterates.
     */
    private List<ImageFilterChangedListener> filterListeners = new CopyOnWriteArrayList<>();
    private List<ImageLoadListener> loadListeners = new CopyOnWriteArrayList<>();


    /**
     * Pixel size of originalBitmap as last measured by fitToView; the clamp and zoom math in the
     * touch listener read it.
     */
    private float imageWidth;      // 图片宽度
    private float imageHeight;     // 图片高度

    /**
     * Translation in view pixels applied after scaling; fitToView and the drag clamps keep it at
     * zero or below so the image's top-left corner never moves inside the view.
     */
    private float offsetX;      // X偏移量
    private float offsetY;      // Y偏移量

    /**
     * Committed scale; during a gesture the touch listener previews other values and only writes
     * this field on finger up.
     */
    private float scale = 1.0f; // 缩放比例，默认为1

    /**
     * True when the image's aspect ratio is wider than the view's, so the fit is by height and any
     * overflow is horizontal.
     */
    private boolean wideImage;      // 宽图标志

    /**
     * Scale that just covers the view, set by fitToView; pinch zoom never goes below it.
     */
    private float minScale = 1.0f;     // 最小的缩放值，小于这个值将不再缩小

    /**
     * Source of the original image; loadOriginalBitmap decodes it as a local file, while
     * loadImageUrl hands it to Glide.
     */
    private String imageUrl;

    /**
     * Reused for every transform so no new Matrix is allocated per touch move.
     */
    private Matrix imageMatrix = new Matrix();

    public float getScale() {
        return scale;
    }

    /**
     * Stores the transform as committed and then shows it.
     */
    public void setTransform(float scale, float offsetX, float offsetY) {
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        applyTransform(this.offsetX, this.offsetY, this.scale);
    }

    /**
     * Scale is set before translation is appended, so the translation stays in view pixels: with
     * scale 2 and translateX -50, image x maps to 2x - 50. The fields are not touched, which lets
     * gestures preview a transform; nothing happens when the view is null.
     */
    public void applyTransform(float translateX, float translateY, float scale) {
        final SelectableImageView view = getView();
        if (view != null) {
            imageMatrix.reset();
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate(translateX, translateY);
            view.setScaleType(ImageView.ScaleType.MATRIX);
            view.setImageMatrix(imageMatrix);
        }
    }

    /**
     * Switches the view to FIT_XY, stretching the bitmap to the view bounds, and zeroes the
     * committed transform; skipped entirely when the view is null.
     */
    private void resetTransform() {
        final SelectableImageView view = getView();
        if (view != null) {
            imageMatrix.reset();
            offsetX = offsetY = 0;
            scale = 1.0f;
            view.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * Compares by identity: only the current filteredBitmap is shown stretched; any other bitmap
     * gets the committed pan and zoom.
     */
    private void updateBitmapView(Bitmap bitmap) {
        if (bitmap == filteredBitmap) {
            resetTransform();
        } else {
            applyTransform(offsetX, offsetY, scale);
        }
    }

    /**
     * 获取归一化截图偏移横坐标
     */
    public float getNormalizedOffsetX() {
        // Divides by viewWidth, captured in onParentSizeReady, and snaps results within 0.002 of
        // zero to 0, e.g. -1 over 1000 gives -0.001, returned as 0. Before that capture viewWidth
        // is 0 and float division gives infinity or NaN instead of throwing.
        float v = this.offsetX / viewWidth;
        if (Math.abs(v - 0.0f) < 0.002f) {
            v = 0.0f;
        }
        return v;
    }

    /**
     * 获取归一化截图偏移纵坐标
     */
    public float getNormalizedOffsetY() {
        // Same as the X version, using viewHeight.
        float v = this.offsetY / viewHeight;
        if (Math.abs(v - 0.0f) < 0.002f) {
            v = 0.0f;
        }
        return v;
    }

    /**
     * Releases in order: the owned original, the filtered reference, the GPU image, the filter,
     * any pending Glide request and the filter subscription.
     */
    @Override
    protected void onRecycle() {
        super.onRecycle();

        // Recycles only when bitmapOwned is set, but the reference is dropped either way so later
        // reads decode the file again.
        recycleOriginalBitmap();
        originalBitmap = null;

        filteredBitmap = null;

        releaseGpuImage();
        releaseFilter();

        // 解除加载
        final ViewTarget<ImageView, Bitmap> target = loadTarget;
        // Clearing the Glide request stops its listener from calling setLoadedBitmap on this
        // recycled element.
        if (target != null) {
            try {
                Request request = target.getRequest();
                if (request != null && !request.isCleared()) {
                    request.clear();
                }
            } catch (Throwable ignored) {
            } finally {
                // The target is dropped even when clearing the request throws.
                loadTarget = null;
            }
        }

        final Disposable fd = filterDisposable;
        if (fd != null) {
            fd.dispose();
            filterDisposable = null;
        }
    }

    /**
     * Center-crop fit: the image is scaled to cover the view and centered on the overflowing axis.
     * Example: a 2000x1000 image in a 500x500 view is wide (2 > 1), so scale = 500/1000 = 0.5,
     * scaled width 1000 and offsetX = -(1000 - 500)/2 = -250. Only the overflow offset is written,
     * so callers zero both offsets first; with a zero view size or no bitmap, scale and offsets
     * are left unchanged.
     */
    private void fitToView() {
        int measuredWidth = getWidth();
        int measuredHeight = getHeight();

        // May decode the file synchronously when originalBitmap is null or recycled.
        loadOriginalBitmap();

        if (measuredWidth > 0 && measuredHeight > 0 && originalBitmap != null) {
            imageWidth = originalBitmap.getWidth();
            imageHeight = originalBitmap.getHeight();

            // 根据绘图区域宽高比，设置源图适应绘图区域时缩放的比例
            wideImage = (imageWidth / imageHeight > (float) measuredWidth / (float) measuredHeight);
            if (wideImage) {
                scale = measuredHeight / imageHeight;
                offsetX = -(imageWidth * scale - measuredWidth) / 2;
            } else {
                scale = measuredWidth / imageWidth;
                offsetY = -(imageHeight * scale - measuredHeight) / 2;
            }

            // The fit scale becomes the zoom floor.
            minScale = scale;
        }
    }

    /**
     * 添加图片加载监听
     */
    public void addLoadListener(ImageLoadListener listener) {
        // Null is ignored; adding the same listener twice makes it fire twice.
        if (listener != null) {
            loadListeners.add(listener);
        }
    }

    /**
     * 移除图片加载监听
     */
    public void removeLoadListener(ImageLoadListener listener) {
        if (listener != null) {
            // Removes one occurrence of the listener.
            loadListeners.remove(listener);
        }
    }

    /**
     * 添加滤镜变化监听
     */
    public void addFilterChangedListener(ImageFilterChangedListener listener) {
        if (listener != null) {
            filterListeners.add(listener);
        }
    }

    /**
     * 获取初始图片bitmap
     */
    public Bitmap getBitmap2() {
        // Returns the cached original or decodes it from imageUrl on the calling thread; null when
        // imageUrl is empty.
        return loadOriginalBitmap();
    }

    /**
     * 原始图片bitmap
     */
    private Bitmap originalBitmap;

    /**
     * 原始图片是否为创建，需要回收
     */
    private boolean bitmapOwned;

    /**
     * 根据url加载bitmap
     */
    private Bitmap loadOriginalBitmap() {
        // Decodes only when there is no usable bitmap, and marks the result as owned so
        // recycleOriginalBitmap may recycle it later.
        if (originalBitmap == null || originalBitmap.isRecycled()) {
            if (!TextUtils.isEmpty(imageUrl)) {
                originalBitmap = ImageUtils.decodeFile(new File(imageUrl));
                bitmapOwned = true;
                return originalBitmap;
            } else {
                return null;
            }
        }

        return originalBitmap;
    }

    /**
     * 回收由应用创建的原始图片bitmap
     */
    private void recycleOriginalBitmap() {
        // Logs ownership only in debug builds.
        if(Poster.isDebug()){
            Log.d(TAG, "------recycleOriginalBitmapIfNecessary: " + bitmapOwned);
        }
        // Bitmaps handed over by Glide or a caller through setLoadedBitmap have bitmapOwned false
        // and are left alone.
        if (!bitmapOwned) {
            return;
        }

        Bitmap bitmap = originalBitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                // The reference is cleared only when this method recycled it.
                originalBitmap = null;
            }
        }
    }

    /**
     * 刷新滤镜
     */
    public void refreshFilter(boolean reloadOriginalImage) {
        // 没有需要处理的滤镜，直接返回
        if (gpuFilter == null && filteredBitmap == null) {
            // Nothing to redo when no filter is set and no mask/effect bitmap exists.
            return;
        }

        // Reload mode removes the GPU filter and shows the plain original.
        if (reloadOriginalImage) {
            final GPUImage gi = this.gpuImage;
            if (gi != null) {
                gi.setFilter(null);
            }

            // 加载原始图片
            loadOriginalBitmap();
            if (originalBitmap != null) {
                // Posted to the view's thread, so the bitmap is shown on a later main-loop pass.
                view.post(this::showOriginalBitmap);
            }
        } else {
            // Otherwise the current display bitmap (mask result or original) is re-rendered
            // through the GPU filter when one is active.
            final Bitmap bitmap = getDisplayBitmap();
            if (bitmap != null) {
                if (gpuFilter != null) {
                    final GPUImage gi = this.gpuImage;
                    if (gi != null) {
                        gi.setFilter(gpuFilter);

                        // The image must be set before getBitmapWithFilterApplied renders it.
                        gi.setImage(bitmap);

                        // Uses the input bitmap, not the rendered one, to choose between the
                        // stretched and the transformed display.
                        updateBitmapView(bitmap);

                        view.setImageBitmap(gi.getBitmapWithFilterApplied());

                        return;
                    }
                }

                // Reached when there is no GPU filter or no GPUImage; the unfiltered display
                // bitmap is shown.
                updateBitmapView(bitmap);

                view.setImageBitmap(bitmap);
            }
        }
    }

    private void showOriginalBitmap() {
        updateBitmapView(originalBitmap);
        view.setImageBitmap(originalBitmap);
    }

    private void notifyLoad(Bitmap bitmap) {
        for (ImageLoadListener listener : loadListeners) {
            listener.onLoad(bitmap);
        }
    }

    private void notifyFilterChanged(long newId) {
        for (ImageFilterChangedListener listener : filterListeners) {
            listener.onFilterChanged(this, newId);
        }
    }

    /**
     * 应用数据
     */
    @SuppressLint("CheckResult")
    @Override
    protected void applyTransform() {
        // This no-argument override starts a Glide load of the data's image URL as an original
        // (clearOnFail false) with one retry allowed; an empty URL loads nothing.
        super.applyTransform();

        String imgUrl = data.getImgUrl();
        if(!TextUtils.isEmpty(imgUrl)) {
            loadImageUrl(imgUrl, false, true);
        }
    }

    @Override
    void onParentSizeReady(int width, int height) {
        super.onParentSizeReady(width, height);

        final SelectableImageView view = getView();
        if (view.getScaleType() != ImageView.ScaleType.MATRIX) {
            if (originalBitmap != null) {
                resetAndFit(true);
            }
        }

        this.viewWidth = getWidth();
        this.viewHeight = getHeight();
    }

    /**
     * Case-insensitive prefix test, so both http and https match; a null url throws
     * NullPointerException.
     */
    private boolean isHttpUrl(String url) {
        return url.toUpperCase().startsWith("HTTP");
    }

    /**
     * Target of the pending Glide load; nulled when the load finishes or fails, and cleared in
     * onRecycle.
     */
    private ViewTarget<ImageView, Bitmap> loadTarget;

    /**
     * clearOnFail true marks a mask/effect load (see commitState) and leaves imageUrl untouched. A
     * failed call with needsReload posts one retry with clearOnFail false and needsReload equal to
     * this call's clearOnFail, so an original load (false, true) retries once and a mask load
     * (true, true) retries as an original load with a further retry, at most two retries in all.
     */
    private void loadImageUrl(final String url, final boolean clearOnFail, final boolean needsReload) {
        if (!clearOnFail) {
            imageUrl = url;
        }

        boolean isHttpUrl = isHttpUrl(url);

        // Drops a retry still waiting to run so only the newest load proceeds.
        view.removeCallbacks(loadTask);

        // Loads at full source size with immediate priority and no animation, showing a dark
        // placeholder meanwhile.
        RequestBuilder<Bitmap> glideRequest = Glide.with(getView())
                .asBitmap()
                .dontAnimate()
                .priority(Priority.IMMEDIATE)
                .override(Target.SIZE_ORIGINAL)
                .placeholder(new ColorDrawable(Color.parseColor("#333333")))
                .listener(new RequestListener<Bitmap>() {

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        loadTarget = null;

                        if (needsReload) {
                            loadTask.setUrl(url);
                            loadTask.setClearOnFail(false);
                            loadTask.setNeedsReload(clearOnFail);
                            view.post(loadTask);
                        }
                        // Returning false lets Glide finish its normal failure handling on the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Glide calls the listener before the target, so the bitmap is stored and
                        // fitted before the ImageView receives it; false lets the target then set
                        // it.
                        setLoadedBitmap(resource, clearOnFail);
                        return false;
                    }
                })
                .load(url);

        if (isHttpUrl) {
            // HTTP loads get a signature from a DataCacheKey built on the URL with a fixed suffix;
            // Glide includes signatures in its cache key.
            glideRequest.signature(new DataCacheKey(new GlideUrl(url + "posterImg=1"), EmptySignature.obtain()));
        }

        // Kept so onRecycle can clear the request.
        loadTarget = glideRequest.into(getView());
    }

    /**
     * filteredImage false replaces and refits the original and notifies load listeners; true
     * stores a mask/effect result that is shown stretched.
     */
    private void setLoadedBitmap(Bitmap bitmap, boolean filteredImage) {
        loadTarget = null;

        if (!filteredImage) {
            // Frees the previous original only if this element decoded it.
            recycleOriginalBitmap();
            originalBitmap = bitmap;
            this.resetAndFit(true);
            // Set after resetAndFit, whose fitToView reuses the non-null bitmap without decoding,
            // so a Glide-provided bitmap is never marked owned.
            bitmapOwned = false;
        } else {
            filteredBitmap = bitmap;
            updateBitmapView(bitmap);
        }

        // Only a new original with a stored filter starts filter rendering; mask/effect results
        // are not filtered here.
        if (this.data.image != null && this.data.image.filter != null && !filteredImage) {
            ensureGpuImage(bitmap);

            gpuImage.setImage(bitmap);
            filterDisposable = createFilterSubscription(this.data.image.filter.id, this.data.image.filter.url,
                    this.data.image.filter.intensity());
        }

    }

    /**
     * Zeroes both offsets because fitToView writes only the one on the overflowing axis.
     */
    private void resetAndFit(boolean notify) {
        // 重置偏移量
        this.offsetX = this.offsetY = 0;

        // 适应控件显示
        fitToView();

        applyTransform(offsetX, offsetY, scale);

        if (notify) {
            notifyLoad(originalBitmap);
        }
    }

    @SuppressLint("CheckResult")
    private Disposable createFilterSubscription(final long id, final String url, final float intensity) {
        final Bitmap original = getDisplayBitmap();

        if (id <= 0) {
            return Observable.just(id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Long>) idVal -> {
                        onFilterCleared(original, idVal);
                    }, e -> {
                        printLoadError(e);
                    });
        }

        // The id is narrowed to int for the resource package; url may be null when only the id is
        // known.
        return getResPackage().getFilter((int) id, url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<GPUImageFilter>) filter -> {
                    applyFilter(intensity, original, id, filter);
                }, e -> {
                    printFilterError(e);
                });
    }

    /**
     * Creates the GPUImage if needed, removes and releases the filter, shows the unfiltered bitmap
     * and always reports -1.
     */
    private void onFilterCleared(Bitmap original, Long id) throws Exception {
        ensureGpuImage(null);
        gpuImage.setFilter(null);
        releaseFilter();
        if (original != null) {
            // Posted, so the bitmap is set on a later main-loop pass.
            view.post(() -> {
                showBitmap(original);
            });
        }
        notifyFilterChanged(-1);
    }

    private void showBitmap(Bitmap original) {
        updateBitmapView(original);
        view.setImageBitmap(original);
    }

    private static void printLoadError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
    }

    /**
     * A null filter does nothing and notifies nobody. Intensity is set on IntensityFilter
     * instances with any error ignored; the old filter is released before the new one is stored,
     * and the captured bitmap is rendered synchronously on the main thread.
     */
    private void applyFilter(float intensity, Bitmap original, long id, GPUImageFilter filter) throws Exception {
        if (filter != null) {
            // 修改强度
            try {
                if (filter instanceof IntensityFilter) {
                    ((IntensityFilter) filter).setIntensity(intensity);
                }
            } catch (Throwable ignored) {
            }

            ensureGpuImage(null);

            releaseFilter();
            gpuFilter = filter;

            gpuImage.setFilter(filter);

            if (original != null) {
                gpuImage.setImage(original);

                updateBitmapView(original);

                view.setImageBitmap(gpuImage.getBitmapWithFilterApplied());
            }

            notifyFilterChanged(id);
        }
    }

    private static void printFilterError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
    }

    /**
     * The mask/effect bitmap is used only while a mask path is set and the bitmap is still usable;
     * otherwise the original, possibly decoded now.
     */
    private Bitmap getDisplayBitmap() {
        // 获取已经裁剪处理过的图片bitmap
        Bitmap bitmap;
        if (!TextUtils.isEmpty(maskPath) && filteredBitmap != null && !filteredBitmap.isRecycled()) {
            bitmap = filteredBitmap;
        } else {
            loadOriginalBitmap();
            bitmap = originalBitmap;
        }
        return bitmap;
    }

    /**
     * Creates the GPUImage once; the bitmap argument is only applied at creation.
     */
    private void ensureGpuImage(Bitmap original) {
        if (gpuImage == null) {
            gpuImage = new GPUImage(view.getContext());

            if (original != null) {
                gpuImage.setImage(original);
            }
        }
    }

    /**
     * 设置滤镜
     *
     * @param id        滤镜id
     * @param name      滤镜名
     * @param url       滤镜地址
     * @param intensity 滤镜强度
     */
    @SuppressLint("CheckResult")
    public void setFilter(long id, String name, String url, float intensity) {
        // No-op without a view or when the same filter id is already set. Old and new values are
        // lists in the order id, name, url, intensity, and applyValue reads them back by position,
        // so the two must keep that order.
        if (view != null) {
            if (data.image.filter != null && data.image.filter.id == id) {
                return;
            }

            if (data.image.filter == null) {
                // First filter on this image: data for it is created and the GPU pipeline
                // prepared.
                data.image.filter = new ImageData.Filter();
                // 确保GPUImage
                ensureGpuImage(null);
            }

            List<Object> oldValue = new ArrayList<>();
            oldValue.add(data.image.filter.id);
            oldValue.add(data.image.filter.name);
            oldValue.add(data.image.filter.url);
            oldValue.add(data.image.filter.intensity());

            List<Object> newValue = new ArrayList<>();
            newValue.add(id);
            newValue.add(name);
            newValue.add(url);
            newValue.add(intensity);

            poster.executeCommand(new Command<List<Object>>(oldValue, newValue) {
                @Override
                protected void applyValue(List<Object> value) {
                    // Autoboxing stored a Long and a Float, which these casts unbox; a list
                    // holding an Integer or Double here would throw ClassCastException.
                    data.image.filter.id = (long) value.get(0);
                    data.image.filter.name = (String) value.get(1);
                    data.image.filter.url = (String) value.get(2);
                    data.image.filter.value = (float) value.get(3);

                    // Passes a null url, so the resource package resolves the filter by id alone.
                    filterDisposable = createFilterSubscription(data.image.filter.id, null, data.image.filter.intensity());
                }
            });
        }
    }

    /**
     * Disposed in onRecycle so a late filter result is not applied to a recycled element.
     */
    private Disposable filterDisposable;

    @SuppressLint("CheckResult")
    public void updateFilterIntensity(float intensity) {
        if (gpuFilter instanceof GPUImageLookupFilter) {

            if (intensityDisposable != null) {
                return;
            }

            intensityDisposable = Observable.fromCallable((Callable<Bitmap>) () -> renderFilterIntensity(intensity))
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> {
                        clearIntensitySubscription();
                    })
                    .subscribe((Consumer<Bitmap>) bitmap -> {
                        showFilteredBitmap(bitmap);
                    }, e -> {
                        // Errors are swallowed and the view keeps its last image.
                        ignoreError(e);
                    });
        }
    }

    Disposable intensityDisposable;

    private static void ignoreError(Throwable throwable) throws Exception {
    }

    /**
     * Runs on the computation scheduler and mutates the shared gpuFilter before rendering through
     * gpuImage.
     */
    private Bitmap renderFilterIntensity(float intensity) throws Exception {
        ((GPUImageLookupFilter) gpuFilter).setIntensity(intensity);
        return gpuImage.getBitmapWithFilterApplied();
    }

    private void clearIntensitySubscription() throws Exception {
        this.intensityDisposable = null;
    }

    /**
     * The parameter holds the rendered result; with a mask set it is shown stretched, otherwise
     * with the committed transform.
     */
    private void showFilteredBitmap(Bitmap original) throws Exception {
        if (!TextUtils.isEmpty(maskPath)) {
            resetTransform();
        } else {
            applyTransform(offsetX, offsetY, scale);
        }
        view.setImageBitmap(original);
    }

    /**
     * Wraps the intensity change in a command only when a lookup filter and its data exist;
     * applying stores the value and re-renders.
     */
    public void setFilterValue(final float value) {
        if (gpuFilter instanceof GPUImageLookupFilter && data.image.filter != null) {
            poster.executeCommand(new Command<Float>(data.image.filter.value, value) {
                @Override
                protected void applyValue(Float value) {
                    data.image.filter.value = value;
                    updateFilterIntensity(value);
                }
            });
        }
    }

    /**
     * Re-renders with the stored intensity, e.g. after the filter or image changes.
     */
    public void reapplyFilterValue() {
        if (data.image != null && data.image.filter != null) {
            updateFilterIntensity(data.image.filter.value);
        }
    }

    /**
     * An empty url is ignored, and any mask/effect bitmap is recycled first. Without commit only
     * the transform is refitted; fitToView measures whatever originalBitmap currently holds and
     * decodes the new url only when that is null or recycled. With commit, a usable bitmap is
     * shown at once and adopted as the original, otherwise Glide loads the url.
     */
    public void setImage(final String url, final Bitmap bitmap, final boolean needsCommit) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (filteredBitmap != null) {
            if (!filteredBitmap.isRecycled()) {
                filteredBitmap.recycle();
            }
            filteredBitmap = null;
        }

        data.image.url = url;
        this.imageUrl = url;

        if (!needsCommit) {
            this.offsetX = this.offsetY = 0;

            // 适应控件显示
            fitToView();

            applyTransform(offsetX, offsetY, scale);

        } else {
            // 更新图片
            if (bitmap != null && !bitmap.isRecycled()) {
                // setLoadedBitmap recycles any owned previous original and refits, then starts the
                // stored filter on the new bitmap.
                updateBitmapView(bitmap);
                getView().setImageBitmap(bitmap);
                setLoadedBitmap(bitmap, false);
            } else {
                loadImageUrl(url, false, true);
            }
        }
    }

    @Override
    void refreshStroke(boolean subTapped) {
        super.refreshStroke(subTapped);

        SelectableImageView view = getView();
        view.setOnTouchListener(touchListener);
        view.setSelect(subTapped);
    }

    /**
     * An IntensityFilter's bitmap goes back to Glide's bitmap pool if it came from there and is
     * recycled otherwise, before the filter is destroyed. Any Throwable is swallowed; if one is
     * thrown before the last step, gpuFilter stays set.
     */
    private void releaseFilter() {
        try {
            if (gpuFilter != null) {
                if (gpuFilter instanceof IntensityFilter) {
                    final IntensityFilter realFilter = (IntensityFilter) gpuFilter;
                    if (realFilter.isBitmapFromPool()) {
                        Glide.get(getView().getContext().getApplicationContext()).getBitmapPool().put(realFilter.getBitmap());
                    } else {
                        realFilter.recycleBitmap();
                    }
                }

                gpuFilter.destroy();

                gpuFilter = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Drops the reference even when deleteImage throws.
     */
    private void releaseGpuImage() {
        final GPUImage gpu = gpuImage;
        if (gpu != null) {
            try {
                gpu.deleteImage();
            } catch (Throwable ignored) {
            } finally {
                gpuImage = null;
            }
        }
    }

    /**
     * The new effect list is a copy with the id appended, so the old list kept in oldValue is not
     * changed. Entries are ordered mask path, effect ids, bitmap to match commitState.
     */
    public void addEffect(int effectId, String maskPath, Bitmap bitmap) {
        List<Object> oldValue = new ArrayList<>();
        oldValue.add(this.maskPath);
        oldValue.add(effectIds);
        oldValue.add(filteredBitmap);

        List<Object> newValue = new ArrayList<>();
        newValue.add(maskPath);

        List<Integer> effects = new ArrayList(effectIds);
        effects.add(effectId);
        newValue.add(effects);

        newValue.add(bitmap);

        commitState(oldValue, newValue);
    }

    /**
     * An empty or null effect list is ignored; otherwise the whole list is replaced.
     */
    public void setEffects(List<Integer> effects, String maskPath, Bitmap bitmap) {
        if (effects == null || effects.size() == 0) {
            return;
        }

        List<Object> oldValue = new ArrayList<>();
        oldValue.add(this.maskPath);
        oldValue.add(effectIds);
        oldValue.add(filteredBitmap);

        List<Object> newValue = new ArrayList<>();
        newValue.add(maskPath);
        newValue.add(effects);
        newValue.add(bitmap);

        commitState(oldValue, newValue);
    }

    /**
     * Applying shows a given bitmap as the mask/effect result; with none it reloads the mask path
     * as a mask load, or the data's image url as an original when no mask is set. Effect ids are
     * then copied into the element data, null when empty.
     */
    private void commitState(List<Object> oldValue, List<Object> newValue) {
        poster.executeCommand(new Command<List<Object>>(oldValue, newValue) {
            @Override
            protected void applyValue(List<Object> value) {
                maskPath = (String) value.get(0);
                effectIds = (List<Integer>) value.get(1);
                filteredBitmap = (Bitmap) value.get(2);

                if (filteredBitmap != null) {
                    getView().setImageBitmap(filteredBitmap);
                    updateBitmapView(filteredBitmap);
                    setLoadedBitmap(filteredBitmap, true);
                } else {
                    String url;
                    boolean clearOnFail;

                    if (TextUtils.isEmpty(maskPath)) {
                        url = data.image.url;
                        clearOnFail = false;
                    } else {
                        url = maskPath;
                        clearOnFail = true;
                    }
                    loadImageUrl(url, clearOnFail, true);
                }

                // An empty list is stored as null, not as an empty array.
                if (effectIds == null || effectIds.size() == 0) {
                    getData().effects = null;
                } else {
                    getData().effects = effectIds.toArray(new Integer[0]);
                }
            }
        });
    }

    /**
     * A mask also makes onTouch ignore gestures and displays stretch the bitmap.
     */
    public boolean hasMask() {
        return !TextUtils.isEmpty(maskPath);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Integer> getEffectIds() {
        return this.effectIds;
    }

    public String getMaskPath() {
        return this.maskPath;
    }

    /**
     * A recycled bitmap is reported as null.
     */
    public Bitmap getFilteredBitmap() {
        return (filteredBitmap != null && !filteredBitmap.isRecycled()) ? filteredBitmap : null;
    }

    /**
     * 获取原始图片Observable
     * 忽略filter,
     */
    public Observable<Bitmap> getOriginalBitmapObservable() {
        // A missing or recycled original is decoded synchronously on the calling thread; with no
        // url the observable fails at once. The result is cropped with the current transform.
        Bitmap original = originalBitmap;
        if (original == null || original.isRecycled()) {
            if (!TextUtils.isEmpty(imageUrl)) {
                Log.d(TAG, "-------original bitmap is recycled, reload");
                loadOriginalBitmap();
            } else {
                Log.e(TAG, "------original bitmap is recycled and imageUrl is empty");
                return Observable.error(new Throwable("Get original bitmap error"));
            }
        }

        return renderBitmap(originalBitmap);
    }

    /**
     * 获取已经过滤处理的Observable
     */
    public Observable<Bitmap> getDisplayBitmapObservable() {
        // With a mask, emits filteredBitmap uncropped on the IO scheduler, reading the field at
        // subscription time. Otherwise crops what the view currently shows, such as a GPU-rendered
        // bitmap, falling back to the original.
        if (!TextUtils.isEmpty(maskPath) && filteredBitmap != null && !filteredBitmap.isRecycled()) {
            return Observable.create(new ObservableOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                    emitter.onNext(filteredBitmap);
                    emitter.onComplete();
                }
            }).subscribeOn(Schedulers.io());
        } else {
            Bitmap bmp = null;
            Drawable drawable = view.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                bmp = ((BitmapDrawable) drawable).getBitmap();
            } else {
                bmp = originalBitmap;
            }
            // Offsets are negated and truncated toward zero, so offsetX -250.7 gives a crop x of
            // 250; no matrix is passed here, unlike renderBitmap.
            return ImageUtils.cropBitmapAsync(null, bmp, (int) -offsetX, (int) -offsetY,
                    view.getWidth(), view.getHeight(), scale);
        }
    }

    /**
     * 图片合并
     */
    public Observable<Bitmap> renderBitmap(Bitmap original) {
        // Crops through imageMatrix at the view's current size; fails with an error observable
        // when there is no view.
        SelectableImageView view = this.view;
        if (view != null) {
            // 裁剪
            return ImageUtils.cropBitmapAsync(imageMatrix, original, (int) -offsetX, (int) -offsetY,
                    view.getWidth(), view.getHeight(), scale);
        }

        return Observable.error(new Exception("mView is null"));
    }

    /**
     * -1 when no filter is set.
     */
    public long getFilterId() {
        return this.data.image.filter != null ? data.image.filter.id : -1;
    }

    // Members

    private List<Integer> effectIds = new ArrayList<>();

    /**
     * Non-empty while a mask/effect result is shown; it blocks touch gestures and switches
     * displays to stretched mode.
     */
    private String maskPath;

    /**
     * The mask/effect result; identity with this field decides whether updateBitmapView stretches
     * a bitmap.
     */
    private Bitmap filteredBitmap;
    /**
     * Captured in onParentSizeReady, used only by the normalized offset getters.
     */
    private int viewWidth, viewHeight;

    /**
     * Created lazily by ensureGpuImage, released in onRecycle.
     */
    private GPUImage gpuImage;

    /**
     * The active filter, released and replaced by applyFilter and read by the intensity methods.
     */
    private GPUImageFilter gpuFilter;

    // Touch

    // 触控类型
    private static final int TOUCH_MODE_NONE = 0;
    /**
     * Drag starts at the first finger down, zoom at a second finger down.
     */
    private static final int TOUCH_MODE_DRAG = 1;    // 图片拖动
    private static final int TOUCH_MODE_ZOOM = 2;    // 图片缩放

    /**
     * -1 means no gesture is in progress, and drag moves are ignored while it holds.
     */
    private float touchStartX = -1f, touchStartY = -1f;     // 触控事件开始的坐标位置

    // 捏合缩放模式下，两指定点距离
    private float touchStartDistance;
    /**
     * Midpoint of the two fingers when the pinch starts; stays fixed for the pinch.
     */
    private PointF pivot = new PointF();

    // 触控类型
    private int touchMode = TOUCH_MODE_NONE;


    /**
     * During a gesture, previews go into the exp fields through applyTransform while offsetX,
     * offsetY and scale keep their committed values; lifting a finger commits the preview as one
     * command.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        private float touchEndDistance;
        private float expScale;      // 预期的比例
        private float expTranslateX;  // 预期的X位置
        private float expTranslateY;   // 预期的Y位置
        // Last accepted zoom state, used to undo a shrink that would uncover the view.
        private float lastOffsetX;
        private float lastOffsetY;
        private float lastScale;
        private float touchStartOffsetX;
        private float touchStartOffsetY;
        private float touchStartScale;

        /**
         * 获取图片应当的偏移横坐标
         *
         * @param event event
         * @return offset x
         */
        private float clampOffsetX(MotionEvent event) {
            loadOriginalBitmap();
            if (wideImage || scale > minScale) {
                float responseX = event.getX();
                float t = offsetX + responseX - touchStartX;
                // 最大横向偏移量 = 缩放后的图像宽度 - 控件可绘制的宽度
                float clampOffsetX = imageWidth * scale - getWidth();
                if (-t > clampOffsetX) {
                    t = -clampOffsetX;
                } else if (t > 0) {
                    t = 0;
                }

                return t;
            } else {
                return 0;
            }
        }

        // Vertical pan is locked only for a wide image at the fit scale; otherwise the same clamp
        // as the X version applies along the height.
        private float clampOffsetY(MotionEvent event) {
            loadOriginalBitmap();
            if (wideImage && scale <= minScale) {
                return 0;
            } else {
                float responseY = event.getY();
                float t = offsetY + responseY - touchStartY;
                // 最大纵向偏移量
                float clampOffsetY = imageHeight * scale - getHeight();
                if (-t > clampOffsetY) {
                    t = -clampOffsetY;
                } else if (t > 0) {
                    t = 0;
                }

                return t;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 如果正在处理mask， 触摸事件不做响应处理
            if (!TextUtils.isEmpty(maskPath)) {
                return true;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Records the start point and sets the preview to the committed transform, so
                    // a tap commits unchanged values.
                    touchStartX = event.getX();
                    touchStartY = event.getY();

                    touchStartOffsetX = offsetX;
                    touchStartOffsetY = offsetY;

                    expTranslateX = offsetX;
                    expTranslateY = offsetY;
                    expScale = scale;

                    touchMode = TOUCH_MODE_DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The pinch starts from the committed offsets and scale, so any drag preview
                    // before the second finger is discarded.
                    touchStartDistance = pointerDistance(event);
                    touchStartScale = scale;

                    lastScale = scale;
                    lastOffsetX = offsetX;
                    lastOffsetY = offsetY;

                    setMidpoint(pivot, event);
                    touchMode = TOUCH_MODE_ZOOM;
                    break;

                // A second finger lifting also ends the gesture; the -1 sentinel then makes moves
                // of the remaining finger ignored until a new ACTION_DOWN.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    // Commits from the committed values to the preview, even when they are equal.
                    poster.executeCommand(new Command<List<Float>>(Arrays.asList(offsetX, offsetY, scale),
                            Arrays.asList(expTranslateX, expTranslateY, expScale)) {
                        @Override
                        protected void applyValue(List<Float> value) {
                            // Shows the transform and then stores it as committed, so undoing and
                            // redoing both go through here.
                            applyTransform(value.get(0), value.get(1), value.get(2));

                            offsetX = value.get(0);
                            offsetY = value.get(1);
                            scale = value.get(2);
                        }
                    });

                    touchMode = TOUCH_MODE_NONE;
                    touchStartX = touchStartY = -1;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // 拖动
                    if (touchMode == TOUCH_MODE_DRAG) {
                        if (touchStartX == -1 || touchStartY == -1) {
                            break;
                        }

                        // Drag keeps the committed scale; only the offsets follow the finger.
                        expTranslateX = clampOffsetX(event);
                        expTranslateY = clampOffsetY(event);

                        applyTransform(expTranslateX, expTranslateY, scale);

                        // 缩放
                    } else if (touchMode == TOUCH_MODE_ZOOM) {
                        touchEndDistance = pointerDistance(event);
                        // Pinch ratio: start distance 200 and current 300 give 1.5, so a start
                        // scale of 0.5 previews 0.75.
                        float variable = touchEndDistance / touchStartDistance;

                        // Keeps the preview scale between minScale and 4.
                        if (variable * touchStartScale > 4.0f) {    // 最大放大倍数
                            expScale = 4.0f;
                        } else if (variable * touchStartScale < minScale) {
                            expScale = minScale;
                        } else {
                            expScale = touchStartScale * variable;
                        }

                        // 横向偏移
                        expTranslateX = touchStartOffsetX - imageWidth * (expScale - touchStartScale)
                                * ((pivot.x / getWidth()));
                        // 纵向偏移
                        expTranslateY = touchStartOffsetY - imageHeight * (expScale - touchStartScale)
                                * ((pivot.y / getHeight()));

                        // 确保不出现白边
                        if (expScale < lastScale) {
                            if (expTranslateX <= 0 && expTranslateY <= 0
                                    && expTranslateX + imageWidth * expScale >= getWidth()
                                    && expTranslateY + imageHeight * expScale >= getHeight()) {
                                // do nothing
                            } else {
                                expScale = lastScale;
                                expTranslateX = lastOffsetX;
                                expTranslateY = lastOffsetY;
                            }
                        }

                        applyTransform(expTranslateX, expTranslateY, expScale);

                        // Becomes the baseline for the next shrink check.
                        lastScale = expScale;
                        lastOffsetX = expTranslateX;
                        lastOffsetY = expTranslateY;
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * 获取两手指之间的距离
     *
     * @param event event
     * @return distance
     */
    private float pointerDistance(MotionEvent event) {
        // Reads pointers 0 and 1, so it is only valid while two fingers are down, as on
        // ACTION_POINTER_DOWN and in zoom mode.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Stores the midpoint in the given point to avoid allocating.
     */
    private void setMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Retries only while the view is attached to a window; otherwise the posted retry is dropped.
     */
    private LoadTask loadTask = new LoadTask() {
        @Override
        public void run() {
            if (view != null && view.isAttachedToWindow()) {
                loadImageUrl(url, clearOnFail, needsReload);
            }
        }
    };

    public ImageElement(Poster poster, ImageData data, IResPackage resPackage) {
        super(poster, data, resPackage);
    }
}
