/*
 * Finds an element by ID anywhere within nested groups, and builds a one-line debug string of an
 * element's stored and scaled geometry.
 */
package com.evroza.android.poster.util;

import com.evroza.android.poster.IGroupElement;
import com.evroza.android.poster.PosterElement;
import com.evroza.android.poster.TextElement;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.TextData;

import java.util.List;

public class ElementUtil {
    public static <T extends PosterElement> T findById(IGroupElement parent,long elementId){
        // A null parent yields null rather than throwing.
        if(null == parent) return null;
        List<PosterElement> childList = parent.getAllElements();
        for(PosterElement child:childList){
            // Each child is checked before its subtree, so the search runs depth-first in
            // getAllElements order and returns the first element whose id matches.
            if(child.getData().id == elementId)
                return (T) child;
            if(child instanceof IGroupElement){
                PosterElement targetElement = findById((IGroupElement) child,elementId);
                if(null != targetElement) return (T) targetElement;
            }
        }
        return null;
    }

    public static String describe(PosterElement posterElement,int parentWidth,int parentHeight){
        ElementData elementData = posterElement.getData();
        StringBuilder sb = new StringBuilder();
        // A width of -1 yields an empty string.
        if(elementData.width == -1) return sb.toString();

        sb.append("id = ").append(elementData.id).append(",");

        if(posterElement instanceof TextElement){
            TextData.Font textElementFont = ((TextData)elementData).font;
            sb.append("text = ").append(textElementFont.text).append(",");
            sb.append("scale = ").append(elementData.scale).append(",");
            sb.append("rotate = ").append(elementData.rotate).append(",");
            sb.append("textSize = ").append(textElementFont.size).append(",");
            // The real values multiply the stored value by the parent size: a font size of 0.05
            // with parentWidth 1080 gives 54.
            sb.append("realTextSize = ").append(textElementFont.size*parentWidth).append(",");
        }else {
            sb.append("scale = ").append(elementData.scale).append(",");
            sb.append("rotate = ").append(elementData.rotate).append(",");
        }
        sb.append("parentWidth = ").append(parentWidth).append(",");
        sb.append("parentHeight = ").append(parentHeight).append(",");
        sb.append("y = ").append(elementData.y).append(",");
        // y and height are scaled by parentHeight, and x and width by parentWidth. For example, x
        // of 0.25 at a width of 1080 gives realX 270.
        sb.append("realY = ").append(elementData.y * parentHeight).append(",");
        sb.append("height = ").append(elementData.height).append(",");
        sb.append("realHeight = ").append(elementData.height * parentHeight).append(",");
        sb.append("x = ").append(elementData.x).append(",");
        sb.append("realX = ").append(elementData.x * parentWidth).append(",");
        sb.append("width = ").append(elementData.width).append(",");
        sb.append("realWidth = ").append(elementData.width * parentWidth).append(",");
        // Every entry, including the last one, ends with a comma.
        return sb.toString();
    }

}
