/*
 * Base for one poster item: it binds a data model whose position, size and padding are fractions
 * of the parent to a view placed in pixels. The creator calls setView, which lets subclasses style
 * the view, then onParentSizeReady, which turns fractions into translation, layout params and
 * padding, then applyTransform for rotation, scale and opacity. normalizeToParent runs the other
 * way, writing the view's current pixels back into the data as fractions. Resource lookups fall
 * back from the element to its parent group and then to the poster, and the stroke methods act
 * only on views that implement IEditStroke.
 */
package com.evroza.android.poster;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.evroza.android.poster.util.ElementUtil;
import com.evroza.android.poster.iface.IResPackage;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.utils.ElementUtils;
import com.evroza.android.utils.ViewSizes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PosterElement<T extends ElementData, V extends View> {

    protected Poster poster;
    protected V view;
    protected T data;
    protected IResPackage resPackage;
    protected IGroupElement parent;
    /**
     * Adds 0.5 before the int cast to round positive values to the nearest pixel: 10dp at density
     * 2.75 is 27.5, giving 28.
     */
    public static int dpToPx(Context c, float dp) {
        final float scale = c.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public PosterElement(Poster poster, T data, IResPackage resPackage) {
        this.poster = poster;
        this.data = data;
        // Formats the data as soon as the element owns it, so data must not be null.
        this.data.format();
        this.resPackage = resPackage;
    }

    /**
     * Own package first, then the parent's, then the poster's; when neither of the first two gives
     * one, poster must be set.
     */
    public IResPackage getResPackage() {
        if (resPackage != null) {
            return resPackage;
        } else if (parent != null) {
            IResPackage pkg = parent.getResPackage();
            if (pkg != null) {
                return pkg;
            }
        }
        return poster.getResPackage();
    }

    /**
     * Package-private; ElementCreator calls it before any sizing.
     */
    void setView(V view) {
        this.view = view;
        applyViewStyle(view);
    }

    /**
     * Called once the element's view is set, before sizing; subclasses set up their view here.
     */
    void applyViewStyle(V view) {
    }

    void onParentSizeReady(int parentWidth, int parentHeight) {
        if (view == null)
            return;

        // A parent that has not been measured leaves the view untouched.
        if (parentWidth <= 0 || parentHeight <= 0)
            return;

        // Position comes from translation, not layout margins: x 0.25 in a 1080px parent gives
        // 270px.
        view.setTranslationX(data.x * parentWidth);
        view.setTranslationY(data.y * parentHeight);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // -1 means wrap content; any other value is a fraction, so width 0.5 in a 1080px parent
        // gives 540px.
        int widthInt = data.width() == -1 ? ViewGroup.LayoutParams.WRAP_CONTENT :
                (int) (data.width() * parentWidth);
        int heightInt = data.height() == -1 ? ViewGroup.LayoutParams.WRAP_CONTENT :
                (int) (data.height() * parentHeight);
        if (params == null) {
            params = new ViewGroup.LayoutParams(widthInt, heightInt);
            view.setLayoutParams(params);
        } else {
            params.width = widthInt;
            params.height = heightInt;
        }
        Log.d("PosterElement", "onParentSizeReady " + ElementUtil.describe(this, parentWidth, parentHeight));

        // All four paddings scale by the parent width, top and bottom included, which
        // normalizeToParent mirrors; zero or negative fractions give no padding.
        int mPaddingStart = data.paddingStart > 0 ? (int) (data.paddingStart * parentWidth) : 0;
        int mPaddingEnd = data.paddingEnd > 0 ? (int) (data.paddingEnd * parentWidth) : 0;
        int mPaddingTop = data.paddingTop > 0 ? (int) (data.paddingTop * parentWidth) : 0;
        int mPaddingBottom = data.paddingBottom > 0 ? (int) (data.paddingBottom * parentWidth) : 0;
        view.setPadding(mPaddingStart, mPaddingTop, mPaddingEnd, mPaddingBottom);
    }

    protected void applyTransform() {

        if (view == null)
            return;

        view.setRotation(data.rotate);
        // A scale of zero or less leaves the view's current scale as it is; rotation and opacity
        // are always set.
        if (data.scale > 0) {
            view.setScaleX(data.scale);
            view.setScaleY(data.scale);
        }
        view.setAlpha(data.getOpacity());
    }


    public interface ViewFactory<T extends ElementData, V extends View> {
        V create(Context c, T data);
    }

    public interface Factory<T extends ElementData> {
        <R extends PosterElement> R create(Poster poster, T data, IResPackage resPackage);
    }

    public int getWidth() {
        return ViewSizes.getViewWidth(getView());
    }

    public int getHeight() {
        return ViewSizes.getViewHeight(getView());
    }

    public int getPosterWidth() {
        return poster == null || poster.getView() == null ? 0 : poster.getWidth();
    }

    public int getPosterHeight() {
        return poster == null || poster.getView() == null ? 0 : poster.getHeight();
    }

    /**
     * 返回元素的外矩形
     */
    public void fillBounds(Rect outRect) {
        // Adding 0.5 rounds the translation; width and height come from the measured size, so the
        // view must have been measured to give a non-empty rect.
        outRect.left = (int) (getView().getTranslationX() + 0.5f);
        outRect.top = (int) (getView().getTranslationY() + 0.5f);
        outRect.right = outRect.left + getView().getMeasuredWidth();
        outRect.bottom = outRect.top + getView().getMeasuredHeight();

        // A rotated view gets the axis-aligned box of its rectangle turned about the center: 100
        // by 50 at 90 degrees becomes 50 by 100 around the same center. The int casts truncate the
        // mapped edges.
        if (getView().getRotation() % 360 != 0) {
            Matrix matrix = new Matrix();
            float rotation = getView().getRotation();
            matrix.setRotate(rotation, outRect.centerX(), outRect.centerY());
            RectF rectF = new RectF(outRect);
            matrix.mapRect(rectF);
            outRect.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        }
    }

    public T getData() {
        return data;
    }

    public long getId() {
        return data.id;
    }

    public int getType() {
        return getData().type;
    }


    public V getView() {
        return view;
    }

    public void setParent(IGroupElement parent) {
        this.parent = parent;
    }

    public IGroupElement getParent() {
        return parent;
    }

    void refreshStroke(boolean selected) {
        setStrokeEnabled(selected);
    }

    void setStrokeWidth(int color) {
        if (view instanceof EditElementStroke.IEditStroke && ElementUtils.isEditable2(this)){
            EditElementStroke.IEditStroke editStroke = (EditElementStroke.IEditStroke) this.view;
            editStroke.getEditElementStroke().setStrokeColor(color);
        }
    }
    /**
     * Selection state changes only when isEditable2 holds for this element and its view implements
     * IEditStroke.
     */
    void setStrokeEnabled(boolean enabledStroke) {
        if (view instanceof EditElementStroke.IEditStroke) {
            EditElementStroke.IEditStroke editStroke = (EditElementStroke.IEditStroke) this.view;
            if (this instanceof IEditableText && Poster.isDebug()){
                Log.d("PosterElement", ((IEditableText) this).getText() + "," + ElementUtils.isEditable2(this));
            }
            if (ElementUtils.isEditable2(this)){
                editStroke.getEditElementStroke().setSelected(enabledStroke);
            }
        }
    }

    /**
     * Starts the stroke shine, under the same IEditStroke and isEditable2 checks as
     * setStrokeEnabled.
     */
    public void clearStroke() {
        if (view instanceof EditElementStroke.IEditStroke) {
            EditElementStroke.IEditStroke editStroke = (EditElementStroke.IEditStroke) this.view;
            if (this instanceof IEditableText && Poster.isDebug()){
                Log.d("PosterElement", ((IEditableText) this).getText() + "," + ElementUtils.isEditable2(this));
            }
            if (ElementUtils.isEditable2(this)){
                editStroke.getEditElementStroke().startShine();
            }
        }
    }

    /**
     * Stops the shine that clearStroke starts, under the same checks.
     */
    public void invalidateStroke() {
        if (view instanceof EditElementStroke.IEditStroke) {
            EditElementStroke.IEditStroke editStroke = (EditElementStroke.IEditStroke) this.view;
            if (ElementUtils.isEditable2(this)){
                editStroke.getEditElementStroke().cancelShine();
            }
        }
    }

    public void onAttach() {

    }

    /**
     * Reverse of onParentSizeReady: turns the view's current pixel size, translation and padding
     * into fractions of the parent, and does nothing without a parent of real size.
     */
    public void normalizeToParent() {
        if (parent == null)
            return;

        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        if (parentWidth <= 0 || parentHeight <= 0)
            return;

        int width = getWidth();
        int height = getHeight();

        // A wrap-content size (-1) stays -1; otherwise a 540px view in a 1080px parent stores 0.5.
        if (data.width != -1) {
            data.width = (float) width / (float) parentWidth;
        }
        if (data.height != -1) {
            data.height = (float) height / (float) parentHeight;
        }
        data.x = getView().getTranslationX() / (float) parentWidth;
        data.y = getView().getTranslationY() / (float) parentHeight;

        // Only paddings that were already positive are refreshed, so a zero padding stays zero;
        // each is divided by the parent width to match onParentSizeReady.
        if (data.paddingStart > 0)
            data.paddingStart = (float) view.getPaddingStart() / (float) parentWidth;

        if (data.paddingEnd > 0)
            data.paddingEnd = (float) view.getPaddingEnd() / (float) parentWidth;

        if (data.paddingTop > 0)
            data.paddingTop = (float) view.getPaddingTop() / (float) parentWidth;

        if (data.paddingBottom > 0)
            data.paddingBottom = (float) view.getPaddingBottom() / (float) parentWidth;
    }

    /**
     * Sets each element's zIndex to its view's child position in contentView, so later children
     * get higher values. Elements whose view is not a child of contentView keep their old zIndex.
     */
    public static void assignZIndices(ViewGroup contentView, List<PosterElement> elements) {
        if (contentView == null || elements == null || elements.isEmpty())
            return;

        Map<View, PosterElement> viewElementMap = new HashMap<>();
        for (PosterElement element : elements) {
            viewElementMap.put(element.getView(), element);
        }
        int n = contentView.getChildCount();
        for (int i = 0; i < n; i++) {
            View view = contentView.getChildAt(i);
            PosterElement element = viewElementMap.get(view);
            if (element != null) {
                element.getData().zIndex = i;
            }
        }
    }

    protected void onRecycle(){

    }
}
