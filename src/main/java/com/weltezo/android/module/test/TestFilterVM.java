/*
 * Feeds the filter test screen a list of named image filters and turns a chosen name into a
 * GPUImage filter. refresh publishes the names under DATA_LIST, and createFilter maps a name back
 * to a filter through a string switch, so the names in both methods have to match exactly.
 */
package com.weltezo.android.module.test;

import android.app.Application;
import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.evroza.android.filter.DotFilter;
import com.melbelio.easylib.base.vm.BaseViewModel;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGlassSphereFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSmoothToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSphereRefractionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

public class TestFilterVM extends BaseViewModel {

    /**
     * Binding key under which refresh publishes the list of filter items.
     */
    public static final String DATA_LIST = "data_list";

    /**
     * Holds only the display label, which is also the exact key that createFilter switches on.
     */
    public static class FilterItem {
        public String filterName;

        public FilterItem(String filterName) {
            this.filterName = filterName;
        }
    }


    public TestFilterVM(@NonNull Application application) {
        super(application);
    }


    /**
     * Builds twelve items in display order and publishes a new list on each call.
     */
    public void refresh() {

        List<FilterItem> list = new ArrayList<>();

        list.add(new FilterItem("自动白平衡"));

        list.add(new FilterItem("晕影"));
        list.add(new FilterItem("草图"));
        list.add(new FilterItem("卡通"));
        list.add(new FilterItem("平滑卡通"));
        list.add(new FilterItem("漩涡"));
        list.add(new FilterItem("玻璃球"));
        list.add(new FilterItem("球形"));
        list.add(new FilterItem("Kuwahara"));
        list.add(new FilterItem("像素"));
        list.add(new FilterItem("点"));
        list.add(new FilterItem("浮雕"));

        setBindingValue(DATA_LIST, list);
    }


    /**
     * Returns a new filter on each call. A name that matches no case returns null, and a null
     * filterName makes the string switch throw NullPointerException.
     */
    public GPUImageFilter createFilter(FilterItem item) {
        GPUImageFilter filter = null;
        switch (item.filterName) {
            case "自动白平衡":
                // White balance with temperature 5000 and tint 12.
                filter = new GPUImageWhiteBalanceFilter(5000.f, 12.f);
                break;
            case "晕影":
                // Black vignette centered at (0.5, 0.5) that fades in from 0.3 to 0.75.
                filter = new GPUImageVignetteFilter(
                        new PointF(0.5f,0.5f),
                        new float[]{0.0f,0.0f,0.0f},0.3f,0.75f);
                break;
            case "草图":
                filter = new GPUImageSketchFilter();
                break;
            case "卡通":
                filter = new GPUImageToonFilter();
                break;
            case "平滑卡通":
                filter = new GPUImageSmoothToonFilter();
                break;
            case "漩涡":
                filter = new GPUImageSwirlFilter();
                break;
            case "玻璃球":
                // Both sphere filters are centered, with radius 0.5; the refractive index is 0.4
                // here and 0.71 for the next one.
                filter = new GPUImageGlassSphereFilter(new PointF(0.5f,0.5f),
                        0.5f, 0.4f);
                break;
            case "球形":
                filter = new GPUImageSphereRefractionFilter(new PointF(0.5f,0.5f),
                        0.5f,0.71f);
                break;

            case "Kuwahara":
                filter = new GPUImageKuwaharaFilter();
                break;
            case "像素":
                filter = new GPUImagePixelationFilter();
                ((GPUImagePixelationFilter) filter).setPixel(15.f);
                break;
            case "点":
                filter = new DotFilter();
                break;
            case "浮雕":
                filter = new GPUImageEmbossFilter();
                break;
        }

        return filter;
    }
}
