/*
 * Holds a fixed, ordered list of filter resource ids, built once when the class loads and handed
 * out through a static getter.
 */
package com.evroza.android.utils;

import com.evroza.android.AppResources;

public class FilterResources extends jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter {

  private static int[] filterIds;

  static {
    // Entry order is the order callers receive, and the first entry is the normal filter.
    filterIds = new int[]{
        AppResources.FilterIds.filter_normal,
        AppResources.FilterIds.filter_amaro,
        AppResources.FilterIds.filter_rise,
        AppResources.FilterIds.filter_hudson,
        AppResources.FilterIds.filter_xproii,
        AppResources.FilterIds.filter_sierra,
        AppResources.FilterIds.filter_lomo,
        AppResources.FilterIds.filter_earlybird,
        AppResources.FilterIds.filter_sutro,
        AppResources.FilterIds.filter_toaster,
        AppResources.FilterIds.filter_brannan,
        AppResources.FilterIds.filter_inkwell,
        AppResources.FilterIds.filter_walden,
        AppResources.FilterIds.filter_hefe,
        AppResources.FilterIds.filter_valencia,
        AppResources.FilterIds.filter_nashville,
        AppResources.FilterIds.filter_1977,
        AppResources.FilterIds.filter_lordkelvin
    };
  }

  /**
   * Returns the shared static array, not a copy, so writes through it change what every later
   * caller sees.
   */
  public static final int[] getFilterResources() {
    return filterIds;
  }

}
