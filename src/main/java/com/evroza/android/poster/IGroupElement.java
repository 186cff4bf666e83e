/*
 * Container contract for poster elements: size and view access, adding, removing and replacing
 * children, including Impl variants, listing them, the resource package, and asking for a minimum
 * size.
 */
package com.evroza.android.poster;

import android.view.View;

import com.evroza.android.poster.iface.IResPackage;

import java.util.List;

public interface IGroupElement {

    int getWidth();

    int getHeight();

    View getView();

    void addElement(PosterElement element);

    void addElementImpl(PosterElement element);

    void removeElementImpl(PosterElement element);

    void removeElement(PosterElement element);

    void replaceElement(PosterElement removedElement, PosterElement replacedElement);

    List<PosterElement> getAllElements();

    IResPackage getResPackage();

    void requestSize(int minWidth, int minHeight);
}
