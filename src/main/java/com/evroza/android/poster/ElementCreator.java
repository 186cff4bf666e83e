/*
 * Turns a list of ElementData into PosterElements with their views. Two static tables map a data
 * type code to a factory class for the element and to one for its view, and each factory is built
 * by reflection through its no-arg constructor. createElementsInternal pairs the two, sizes the
 * element against its container when the container already has a size, applies its transform and
 * can add it to the container. Data whose type is unknown, or whose element or view cannot be
 * built, is skipped.
 */
package com.evroza.android.poster;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.evroza.android.poster.iface.IResPackage;
import com.evroza.android.poster.model.ElementData;

import java.util.ArrayList;
import java.util.List;

public class ElementCreator {

    /**
     * The only place context is set; createView hands it to each view factory.
     */
    public static ElementCreator forContext(Context context) {
        ElementCreator factory = new ElementCreator();
        factory.context = context;
        return factory;
    }

    private Context context;

    /**
     * Shared by all instances; a type with no entry yields no element.
     */
    private static SparseArray<Class<? extends PosterElement.Factory>> factories = new SparseArray<>();
    private static SparseArray<Class<? extends PosterElement.ViewFactory>> viewFactories = new SparseArray<>();

    // element type -> factory classes
    static {
        factories.put(1, ImageElement.ImageElementFactory.class);
        viewFactories.put(1, ImageElement.SelectableImageViewFactory.class);

        factories.put(2, TextElement.TextElementFactory.class);
        viewFactories.put(2, TextElement.TextViewFactory.class);

        factories.put(3, StickerElement.StickerFactory.class);
        viewFactories.put(3, StickerElement.StickerViewFactory.class);

        factories.put(99, GroupElement.GroupElementFactory.class);
        viewFactories.put(99, GroupElement.GroupElementViewFactory.class);
    }

    private List<PosterElement> createElementsInternal(Poster poster,
                                                       IGroupElement container,
                                                       List<ElementData> datas,
                                                       boolean addToContainer,
                                                       IResPackage irp){

        List<PosterElement> elements = new ArrayList<>();

        for (ElementData elementData : datas) {
            PosterElement originalElement = createElement(poster, container,
                    elementData,
                    irp);
            // Unknown type or failed creation.
            if (originalElement == null)
                continue;

            View originalView = createView(elementData);

            // An element is dropped when its view cannot be made, so only elements with both parts
            // are returned.
            if (originalView == null)
                continue;

            // The view must be set first, because onParentSizeReady and applyTransform both return
            // early when it is null.
            originalElement.setView(originalView);
            int containerWidth = container.getWidth();
            int containerHeight = container.getHeight();
            // A container that is not yet laid out (zero size) leaves sizing for later;
            // applyTransform still runs.
            if (containerWidth > 0 && containerHeight > 0) {
                originalElement.onParentSizeReady(containerWidth, containerHeight);
            }
            originalElement.applyTransform();
            // Only createElementsAndAttach adds to the container; createElements leaves that to
            // the caller.
            if (addToContainer) {
                container.addElementImpl(originalElement);
            }
            elements.add(originalElement);
        }

        return elements;
    }

    public List<PosterElement> createElements(Poster poster,
                                              IGroupElement container,
                                              List<ElementData> datas,
                                              IResPackage irp){

        return createElementsInternal(poster, container, datas, false, irp);
    }

    List<PosterElement> createElementsAndAttach(Poster poster,
                                              IGroupElement container,
                                              List<ElementData> datas,
                                              IResPackage irp) {
        return createElementsInternal(poster, container, datas, true, irp);
    }

    private PosterElement createElement(Poster poster,IGroupElement container, ElementData data, IResPackage irp) {

        // Returns null for unknown types. Any exception, including a failed data cast inside the
        // factory, is printed rather than thrown, and if create itself fails ret stays null.
        Class<? extends PosterElement.Factory> creatorClz = factories.get(data.type);
        if (creatorClz == null)
            return null;

        PosterElement ret = null;
        try {
            PosterElement.Factory creator = creatorClz.getDeclaredConstructor().newInstance();
            ret = creator.create(poster, data, irp);
            // The parent is set right after create, before the view exists or is sized.
            ret.setParent(container);
            if (Poster.isDebug()){
                Log.d("Poster", "create " + ret.getClass().getSimpleName());
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ret;
    }

    private View createView(ElementData data) {
        Class<? extends PosterElement.ViewFactory> creatorClz = viewFactories.get(data.type);
        if (creatorClz == null)
            return null;

        View ret = null;
        try {
            // Same lookup as createElement; a failure here makes createElementsInternal drop the
            // element.
            PosterElement.ViewFactory creator = creatorClz.getDeclaredConstructor().newInstance();
            ret = creator.create(context, data);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ret;
    }
}
