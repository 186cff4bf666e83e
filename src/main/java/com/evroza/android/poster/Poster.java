/*
 * Ties a PosterData model, a flat list of top-level PosterElements and a ParentFrameLayout
 * container together, keeping all three in step whenever an element is added, removed or replaced.
 * Public structural edits are wrapped in commands and sent through executeCommand into a
 * CommandList for undo and redo, while the *Impl methods perform the raw mutation. Selection is
 * tracked in one field: selecting resolves the click target, toggles element strokes, tells the
 * container and then notifies listeners. Clicking the bare container deselects. Static settings
 * (debug flag, default resource package and exception reporter) are shared by every instance.
 */
package com.evroza.android.poster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.core.view.ViewPropertyAnimatorUpdateListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evroza.android.poster.util.ElementUtil;
import com.evroza.android.poster.command.Command;
import com.evroza.android.poster.command.CommandList;
import com.evroza.android.poster.command.PairCommand;
import com.evroza.android.poster.command.ToggleCommand;
import com.evroza.android.poster.iface.IExceptionReporter;
import com.evroza.android.poster.iface.IResPackage;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.ElementType;
import com.evroza.android.poster.model.EmotionEditableText;
import com.evroza.android.poster.model.PosterData;
import com.evroza.android.utils.AnimationHelper;
import com.evroza.android.utils.ElementUtils;
import com.evroza.android.utils.ImageUtils;
import com.evroza.android.utils.ViewSizes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Poster implements IGroupElement {

    private static boolean debug;
    private static IResPackage defaultResPackage;
    /**
     * The reporter starts non-null and setExceptionReporter ignores null, so getExceptionReporter
     * never returns null.
     */
    private static IExceptionReporter exceptionReporter = Poster::reportError;
    private IResPackage resPackage;

    private PosterData data;
    private PosterData backupData;
    private int defaultIndex = -1;
    /**
     * Holds only top-level elements, in insertion order; every add, remove and replace updates
     * this list, data and the container's children together.
     */
    private final List<PosterElement> elements = new ArrayList<>();
    /**
     * Holds the resolved click target rather than necessarily the view that was touched; it is
     * null when nothing is selected.
     */
    private PosterElement selectedElement;

    // 一个容器
    private ParentFrameLayout container;

    /**
     * When true, selecting an element also enables the stroke on its nearest unlocked top-level
     * ancestor.
     */
    private boolean autoSelectParent = true;

    private boolean touchEnabled = true;

    private final CommandList commandList = new CommandList();

    /**
     * Copy-on-write lets a listener add or remove listeners while a notification loop is
     * iterating, without a ConcurrentModificationException.
     */
    private final List<ElementSelectListener> selectListeners = new CopyOnWriteArrayList<>();

    private final List<PrepareTextEditListener> prepareListeners = new CopyOnWriteArrayList<>();

    /**
     * Holds the last IEditableText announced through notifyPrepareTextEdit; cancelTextEdit resets
     * it to null.
     */
    private IEditableText editingText;

    public static void setDefaultResPackage(IResPackage resPackage) {
        defaultResPackage = resPackage;
    }

    public static void setExceptionReporter(IExceptionReporter exceptionReporter) {
        if (exceptionReporter != null) Poster.exceptionReporter = exceptionReporter;
    }

    public static void setDebug(boolean debug) {
        Poster.debug = debug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static IExceptionReporter getExceptionReporter() {
        return exceptionReporter;
    }


    /**
     * data must be non-null, since it is dereferenced below. The poster registers itself on the
     * container before the background is applied.
     */
    Poster(PosterData data, PosterData backupData, @NonNull ParentFrameLayout container) {
        this.data = data;
        this.backupData = backupData;
        this.container = container;
        this.container.setPoster(this);

        this.data.source = PosterData.SOURCE_ANDROID;
        applyBackground();

        setupClickListener();
    }

    /**
     * Child clipping is turned off so elements and their strokes can draw past the container's
     * bounds.
     */
    static ParentFrameLayout createContainer(Context context) {
        ParentFrameLayout layout = new ParentFrameLayout(context);
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        return layout;
    }

    private void setupClickListener() {
        container.setOnClickListener(this::onContainerClick);
    }

    private void onContainerClick(View v) {
        deselectElement(selectedElement);
    }

    @Override
    public IResPackage getResPackage() {
        // A per-instance package takes precedence over the static default; the result is null if
        // neither has been set.
        return resPackage != null ? resPackage : defaultResPackage;
    }

    void setResPackage(IResPackage resPackage) {
        this.resPackage = resPackage;
    }

    private static void reportError(Throwable throwable) {
    }

    /**
     * Only the solid colour is applied here; the background image is loaded by updateLayoutWidth
     * once a size is known. Color.parseColor throws on an unrecognised string, which is caught so
     * the previous background stays.
     */
    private void applyBackground() {
        if (container == null) return;
        if(data.bg != null) {
            try {
                if (!TextUtils.isEmpty(data.bg.color)) {
                    container.setBackgroundColor(Color.parseColor(data.bg.color));
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Height is derived from the width and the aspect ratio: for example, 1080 / 0.75 gives 1440.
     * If stateRate is null, nothing changes and no image is loaded.
     */
    void updateLayoutWidth(int  newWidth) {
        if (container == null) return;

        if(data.stateRate != null) {
            float whRatio = data.stateRate.whRatio();
            ViewGroup.LayoutParams params = container.getLayoutParams();
            int newHeight = (int)(newWidth / whRatio);
            if (params == null) {
                params = new ViewGroup.LayoutParams(newWidth, newHeight);
                container.setLayoutParams(params);
            } else {
                params.width = newWidth;
                params.height = newHeight;
            }

            if(data.bg != null && !TextUtils.isEmpty(data.bg.imgUrl)) {
                loadBackgroundImage(data.bg.imgUrl, newWidth, newHeight);
            }
        }
    }

    private void loadBackgroundImage(String bgUrl, int targetWidth, int targetHeight) {
        // preload only fetches the drawable at the target size; the listener installs it as the
        // background. Both callbacks return false, so Glide carries on with its normal handling,
        // and a failed load leaves the current background in place.
        Glide.with(container).asDrawable().load(bgUrl).centerCrop().priority(Priority.IMMEDIATE).listener(new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                        boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource
                    dataSource, boolean isFirstResource) {
                container.setBackground(resource);
                return false;
            }
        }).preload(targetWidth, targetHeight);
    }

    @Override
    public int getWidth() {
        return ViewSizes.getViewWidth(container);
    }

    @Override
    public int getHeight() {
        return ViewSizes.getViewHeight(container);
    }

    @Override
    public View getView() {
        return container;
    }

    /**
     * Scans only the top-level list, and the cast is unchecked, so T must match the requested
     * type. It returns null, not an empty list, when nothing matches.
     */
    public <T extends PosterElement> List<T> getElementsOfType(int type) {
        List<T> result = null;
        if (elements == null) { return null; }
        for (PosterElement element : elements) {
            if (element.getType() == type) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add((T) element);
            }
        }
        return result;
    }

    public <T extends PosterElement> T getFirstElementOfType(int type) {
        List<T> result = getElementsOfType(type);
        return result != null && !result.isEmpty() ? result.get(0) : null;
    }

    /**
     * Searching is delegated to ElementUtil with this poster as the root.
     */
    public <T extends PosterElement> T getElementById(long id) {
        return ElementUtil.findById(this, id);
    }

    public PosterData getData() {
        return data;
    }

    /**
     * Only this poster's own list is iterated; each matching element decides for itself how to
     * reload its font.
     */
    public void reloadFonts(List<Integer> weights) {
        for (PosterElement element : elements) {
            if (element instanceof IEditableText) {
                ((IEditableText) element).reloadFont(weights);
            }
        }
    }

    /**
     * Z indices are assigned before each element normalises against its parent. Any throwable is
     * printed and swallowed, which can leave the refresh part-way done.
     */
    public void refreshElements() {
        try {
            if (elements != null) {
                if (container != null) {
                    PosterElement.assignZIndices(container, elements);
                }
                for (PosterElement element : elements) {
                    element.normalizeToParent();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public io.reactivex.Observable<Bitmap> captureBitmap() {
        return ImageUtils.captureView(container.getContext(), container);
    }

    public void recycleElements() {
        List<PosterElement> elements = getAllElements();
        if (elements == null || elements.size() == 0) {
            return;
        }
        for (PosterElement element : elements) {
            if (element != null) {
                element.invalidateStroke();
            }
        }
    }

    public void addSelectListener(ElementSelectListener listener) {
        selectListeners.add(listener);
    }

    public void removeSelectListener(ElementSelectListener listener) {
        selectListeners.remove(listener);
    }

    /**
     * 用新的元素替换指定旧元素
     *
     * @param oldElement 老元素
     * @param element    新元素
     */
    @Override
    public void replaceElement(PosterElement oldElement, PosterElement element) {
        // Each guard returns silently: a null argument, a replacement that is already present, or
        // an original that is not present.
        if (oldElement == null || element == null) {
            return;
        }
        if (elements.contains(element)) {
            return;
        }
        if (!elements.contains(oldElement)) {
            return;
        }
        executeCommand(new PairCommand<PosterElement>(oldElement, element) {
            @Override
            protected void applyPair(PosterElement oldElement, PosterElement newElement) {
                int index = elements.indexOf(oldElement);
                elements.set(index, newElement);
                data.replace(oldElement.getData(), newElement.getData());
                // The new view is inserted at the old view's child index, which pushes the old
                // view up by one, and the old view is then removed, so the new view ends up in the
                // old view's exact drawing position. Removing first would make indexOfChild return
                // -1 and append the new view on top.
                container.addView(newElement.getView(), container.indexOfChild(oldElement.getView()));
                container.removeView(oldElement.getView());
                selectElement(newElement);
            }
        });
    }

    /**
     * The parameter shadows the field. this.elements is the poster's current list, while the bare
     * name elements here, and inside the anonymous commands, is the incoming list.
     */
    public void addElements(List<PosterElement> elements) {
        if (elements == null || elements.isEmpty()) {
            return;
        }
        // New elements are numbered after the highest existing zIndex; for example, with a maximum
        // of 5, three new elements receive 6, 7 and 8. Every existing element that is not an image
        // is marked to be swapped out.
        int maxZIndex = 0;
        List<PosterElement> removeElements = new ArrayList<>();
        for (PosterElement element : this.elements) {
            ElementData data = element.getData();
            if (data.zIndex > maxZIndex) {
                maxZIndex = data.zIndex;
            }
            if (element.getType() != ElementType.IMAGE) {
                removeElements.add(element);
            }
        }
        for (PosterElement element : elements) {
            ElementData data = element.getData();
            data.zIndex = ++maxZIndex;
        }

        // If every existing element is an image (or the poster is empty), the new list is only
        // added. applyReversed adds the elements and selects the first one, while applyNormal
        // removes them again. This matches the forward=true arrangement that addElement uses.
        if (removeElements.isEmpty()) {
            executeCommand(new ToggleCommand(true, elements) {
                @Override
                public void applyNormal(Object elements) {
                    removeAllElements((List<PosterElement>) elements);
                }

                @Override
                public void applyReversed(Object elements) {
                    addAllElements((List<PosterElement>) elements);
                }

                void addAllElements(List<PosterElement> elements) {
                    for (PosterElement element : elements) {
                        addElementImpl(element);
                    }
                    selectElement(elements.get(0));
                }

                void removeAllElements(List<PosterElement> elements) {
                    for (PosterElement element : elements) {
                        removeElementImpl(element);
                    }
                }
            });
        } else {
            // Otherwise, the non-image elements are swapped for the new ones in one command.
            // get(0) is reachable because the empty case returned early.
            executeCommand(new PairCommand<List<PosterElement>>(removeElements, elements) {
                @Override
                protected void applyPair(List<PosterElement> removeElements, List<PosterElement> elements) {
                    deselectElement(selectedElement);
                    for (PosterElement element : removeElements) {
                        removeElementImpl(element);
                    }
                    for (PosterElement element : elements) {
                        addElementImpl(element);
                    }
                    selectElement(elements.get(0));
                }
            });
        }

    }

    @Override
    public void addElement(PosterElement element) {
        // Null and duplicate elements are ignored, so the same element cannot appear twice in the
        // list.
        if (element == null || elements.contains(element)) return;

        executeCommand(new ElementChangeCommand(true, element));
    }

    /**
     * No command is recorded and there is no duplicate check; the view is appended on top of the
     * container's existing children.
     */
    @Override
    public void addElementImpl(PosterElement element) {
        elements.add(element);
        data.add(element.getData());

        container.addView(element.getView());
    }

    @Override
    public void requestSize(int width, int height) {

    }

    @Override
    public void removeElement(PosterElement element) {

        if (element == null || !elements.contains(element)) return; // do nothing

        executeCommand(new ElementChangeCommand(false, element));
    }

    /**
     * The view is removed immediately with no animation, unlike ElementChangeCommand.hideElement.
     */
    @Override
    public void removeElementImpl(PosterElement element) {
        elements.remove(element);
        data.remove(element.getData());

        container.removeView(element.getView());
    }

    /**
     * Walks up through getParent until it reaches the element whose parent is this Poster. Every
     * intermediate parent must be a PosterElement for the cast to hold. A locked top-level element
     * yields null.
     */
    @Nullable
    public PosterElement findUnlockedAncestor(PosterElement element) {
        if (element == null) return null;
        if (element.getParent() instanceof Poster) {
            return element.getData().isLocked() ? null : element;
        }
        return findUnlockedAncestor((PosterElement) element.getParent());
    }

    public void selectElement(PosterElement element) {
        if (element == selectedElement) {
            return;
        }
        selectElementImpl(element);
        // The container is told about selectedElement, which keeps its old value if
        // selectElementImpl returned early.
        container.onElementSelected(selectedElement);
    }

    /**
     * The element actually selected is the resolved click target, which may differ from the
     * element passed in; in that case both receive a stroke. The previous selection is cleared
     * before the field is reassigned.
     */
    void selectElementImpl(PosterElement element) {
        PosterElement selectTarget = ElementUtils.resolveClickTarget(element);
        if (selectTarget instanceof IEditableText && isDebug()) {
            Log.d("Poster", ((IEditableText) selectTarget).getText() + ",limitTextNum = " + ((IEditableText) selectTarget).limitTextNum());
        }
        if (selectTarget == null) {
            return;
        }
        if (selectTarget == selectedElement) {
            return;
        }

        deselectElement(selectedElement);
        container.onElementUnselected(selectedElement);
        this.selectedElement = selectTarget;
        selectedElement.refreshStroke(true);
        if(element != selectedElement) {
            element.refreshStroke(true);
        }
        if (autoSelectParent) {
            // 自动选中顶层父元素( 如果其没有被锁定 )
            PosterElement ancestor = findUnlockedAncestor(element);
            if (ancestor != null) {
                ancestor.setStrokeEnabled(true);
            }
        }
        for (ElementSelectListener selectListener : selectListeners) {
            selectListener.onElementSelect(selectedElement);
        }
    }

    /**
     * A click is forwarded only when it lands on the currently selected element; clicks on any
     * other element are ignored here.
     */
    void onElementClicked(PosterElement element) {
        if (element != selectedElement) {
            return;
        }
        for (ElementSelectListener selectListener : selectListeners) {
            selectListener.onSelectElementClick(selectedElement);
        }
    }

    public void setAutoSelectParent(boolean autoSelectParent) {
        this.autoSelectParent = autoSelectParent;
    }

    /**
     * This controls the container's touch handling and is separate from the touchEnabled flag,
     * which is only stored and returned.
     */
    public void setTouchActionEnabled(boolean touchActionEnabled) {
        if (container != null) {
            container.enableTouchAction(touchActionEnabled);
        }
    }

    public void setAlwaysPrepareEdit(boolean enabled) {
        if (container != null) {
            container.setAlwaysPrepareEdit(enabled);
        }
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public boolean isTouchEnabled() {
        return this.touchEnabled;
    }

    /**
     * The container is notified even when the element is null or the impl returns early.
     */
    public void deselectElement(PosterElement element) {
        deselectElementImpl(element);
        container.onElementUnselected(element);
    }

    /**
     * Unlike deselectElement, this asks the container to clear all of its selection state rather
     * than a single element.
     */
    public void clearSelection() {
        if (selectedElement != null) {
            deselectElementImpl(selectedElement);
        }
        container.clearAllSelectedElement();
    }

    /**
     * If the click target resolves to null, nothing happens and listeners are not notified.
     * selectedElement is cleared only when it equals the resolved target. The ancestor stroke is
     * switched off whatever the value of autoSelectParent.
     */
    void deselectElementImpl(PosterElement element) {
        PosterElement selectTarget = ElementUtils.resolveClickTarget(element);
        if (selectTarget == null) {
            return;
        }
        if(element != null) {
            element.refreshStroke(false);
        }
        if(element != selectTarget) {
            selectTarget.refreshStroke(false);
        }
        if (selectedElement == selectTarget) {
            selectedElement = null;
        }
        // 对应上面的自动选择 Parent
        PosterElement ancestor = findUnlockedAncestor(element);
        if (ancestor != null) {
            ancestor.setStrokeEnabled(false);
        }
        for (ElementSelectListener selectListener : selectListeners) {
            selectListener.onElementUnSelect(selectTarget);
        }
    }

    /**
     * The given value is passed to each element's setStrokeWidth.
     */
    public void setAllElementsAlpha(int alpha) {
        List<PosterElement> elements = getAllElements();
        if (elements == null || elements.size() == 0) {
            return;
        }
        for (PosterElement element : elements) {
            if(element != null) {
                element.setStrokeWidth(alpha);
            }
        }
    }

    public void resetAllElements() {
        List<PosterElement> elements = getAllElements();
        if (elements == null || elements.size() == 0) {
            return;
        }
        for (PosterElement element : elements) {
            if(element != null) {
                element.clearStroke();
            }
        }
    }

    /**
     * 进入编辑状态,在编辑状态下不绘制边框和按钮,并隐藏除类型 1 以外的元素
     *
     * @param editMode true:编辑状态; false:查看状态
     */
    public void setEditMode(boolean editMode) {
        container.setCanDrawBorderAndBtns(!editMode);
        for (PosterElement element : elements) {
            if (element.getType() != ElementType.IMAGE) {
                element.getView().setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
            } else {
                ((ImageElement) element).refreshFilter(editMode);
            }
        }
    }

    /**
     * The editing text is recorded only for IEditableText elements, but listeners are notified for
     * any element.
     */
    void notifyPrepareTextEdit(PosterElement element, EmotionEditableText poster) {
        if (element instanceof IEditableText) {
            this.editingText = (IEditableText) element;
        }
        for (PrepareTextEditListener prepareListener : prepareListeners) {
            prepareListener.onPrepareTextEdit(element, poster);
        }
    }

    public void addPrepareTextEditListener(PrepareTextEditListener listener) {
        // Null and duplicate listeners are ignored here, whereas addSelectListener accepts both.
        if (listener != null && !prepareListeners.contains(listener)) {
            prepareListeners.add(listener);
        }
    }

    public PosterElement getSelectedElement() {
        return selectedElement;
    }

    public IEditableText getEditingText() {
        return editingText;
    }

    public void cancelTextEdit() {
        if (editingText != null) {
            editingText.cancelTextEdit();
            editingText = null;
        }
    }

    /**
     * Every undoable change passes through here, so it is recorded in the history that undo and
     * redo walk.
     */
    void executeCommand(Command command) {
        commandList.execute(command);
    }

    public void undo() {
        commandList.undo();
    }

    public void redo() {
        commandList.redo();
    }

    public void addCommandListener(CommandList.Listener listener) {
        commandList.addListener(listener);
    }

    public void removeCommandListener(CommandList.Listener listener) {
        commandList.removeListener(listener);
    }

    @Override
    public List<PosterElement> getAllElements() {
        // The live list is returned, so any change a caller makes to it bypasses the data model,
        // the container and the command history.
        return elements;
    }

    public interface ElementSelectListener {

        void onElementSelect(PosterElement element);

        void onElementUnSelect(PosterElement element);

        void onSelectElementClick(PosterElement element);
    }

    public interface PrepareTextEditListener {
        void onPrepareTextEdit(PosterElement element, EmotionEditableText originText);
    }

    private static class AddRemoveAnimatorListener extends ViewPropertyAnimatorListenerAdapter {
        private View mTargetView;

        public AddRemoveAnimatorListener(View view) {
            mTargetView = view;
        }

        @Override
        public void onAnimationEnd(View view) {
            // Alpha and scale are restored when an animation ends, so a view faded out by
            // hideElement is detached in its normal state.
            mTargetView.setAlpha(1F);
            mTargetView.setScaleX(1F);
            mTargetView.setScaleY(1F);
        }
    }

    /**
     * Each element is recycled before its view is detached. The PosterData and the command history
     * are left as they are.
     */
    public void clear() {
        for (PosterElement et : elements) {
            et.onRecycle();
        }
        container.removeAllViews();
        elements.clear();
        selectListeners.clear();
        prepareListeners.clear();
    }

    /**
     * One element is toggled: applyReversed shows (adds) it and applyNormal hides (removes) it.
     * addElement passes true and removeElement passes false.
     */
    public class ElementChangeCommand extends ToggleCommand {

        public ElementChangeCommand(boolean forward, PosterElement target) {
            super(forward, target);
        }

        @Override
        public void applyNormal(Object target) {
            hideElement((PosterElement) target);
        }

        @Override
        public void applyReversed(Object target) {
            showElement((PosterElement) target);
        }

        /**
         * The view is attached at once and then animated over 200 ms from alpha 0 and scale 0.8 to
         * full size. The scaleX update listener invalidates the parent container on every frame so
         * the container redraws along with the child.
         */
        void showElement(PosterElement target) {
            addElementImpl(target);
            target.getView().setAlpha(0F);
            target.getView().setScaleX(0.8F);
            target.getView().setScaleY(0.8F);
            ViewPropertyAnimatorCompat scaleXAnimator = ViewCompat.animate(target.getView()).scaleX(1F);
            scaleXAnimator.setUpdateListener(new ViewPropertyAnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(View view) {
                    if (view.getParent() instanceof ParentFrameLayout) {
                        ((ParentFrameLayout) view.getParent()).invalidate();
                    }
                }
            });
            AnimationHelper.together(
                    ViewCompat.animate(target.getView()).alpha(1F),
                    scaleXAnimator,
                    ViewCompat.animate(target.getView()).scaleY(1F)
            ).setDuration(200L)
                    .setInterpolator(new FastOutSlowInInterpolator())
                    .setListener(new AddRemoveAnimatorListener(target.getView()))
                    .start();
        }

        /**
         * The element leaves the list and the data at once, but its view stays in the container
         * until the 200 ms fade finishes. The end listener calls super first to reset alpha and
         * scale, then detaches the view. An element that is not in the list is ignored.
         */
        public void hideElement(PosterElement ele) {
            if (elements.contains(ele)) {
                elements.remove(ele);
                data.remove(ele.getData());
                deselectElement(selectedElement);
                AnimationHelper.together(
                        ViewCompat.animate(ele.getView()).alpha(0F),
                        ViewCompat.animate(ele.getView()).scaleX(0.8F),
                        ViewCompat.animate(ele.getView()).scaleY(0.8F)
                ).setDuration(200L)
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .setListener(new AddRemoveAnimatorListener(ele.getView()) {
                            @Override
                            public void onAnimationEnd(View view) {
                                super.onAnimationEnd(ele.getView());
                                container.removeView(ele.getView());
                            }
                        }).start();

            }
        }

    }

    @NonNull
    public Map<IEditableText, EmotionEditableText> getTextEditMap() {
        return collectEditableTexts(elements);
    }

    /**
     * An element is considered only if it implements IEditableText. A GroupElement with no text is
     * searched recursively through all its children. A GroupElement with text is searched only
     * through direct child groups that themselves have no text.
     */
    @NonNull
    private Map<IEditableText, EmotionEditableText> collectEditableTexts(List<PosterElement> elements) {
        Map<IEditableText, EmotionEditableText> map = new LinkedHashMap<>();
        if (elements == null || elements.size() == 0) {
            return map;
        }
        for (PosterElement element : elements) {
            if (element instanceof IEditableText) {
                IEditableText editableText = (IEditableText) element;
                EmotionEditableText text = editableText.getText();
                if (text != null) {
                    map.put(editableText, text);
                    if (isDebug()) {
                        Log.d("Poster", element.getData().id + " 可编辑,内容为:" + text.getText());
                    }
                }
                if (element instanceof GroupElement) {
                    if (isDebug()) {
                        Log.d("Poster", element.getData().id + " 是组,继续往下遍历");
                    }
                    if (text == null) {
                        // If a group returns a null child list, the recursive call returns an
                        // empty map because of the guard above.
                        List<PosterElement> allElements = ((GroupElement) element).getAllElements();
                        map.putAll(collectEditableTexts(allElements));
                    } else {
                        List<PosterElement> children = ((GroupElement) element).getAllElements();
                        if (children == null) {
                            continue;
                        }
                        for (PosterElement inner : children) {
                            if (inner instanceof GroupElement) {
                                GroupElement groupElement = (GroupElement) inner;
                                if (groupElement.getText() == null) {
                                    List<PosterElement> allElements = groupElement.getAllElements();
                                    map.putAll(collectEditableTexts(allElements));
                                }
                            }
                        }
                    }
                }
            }
        }
        return map;
    }
}
