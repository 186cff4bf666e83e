/*
 * Re-exports drawable and string resource ids from the app's generated R class as constants, so
 * the poster engine reads them from one holder.
 */
package com.evroza.android;

import com.gallavik.pin.R;

/**
 * Resource ids the poster engine uses, from the app's resources.
 */
public final class AppResources {
    public static final int ic_poster_element_edit_drag_cancel = R.drawable.ic_poster_element_edit_drag_cancel;
    public static final int ic_poster_element_edit_rotate_scale = R.drawable.ic_poster_element_edit_rotate_scale;

    /**
     * The private constructor keeps this class a holder of constants only. The same holds for both
     * nested classes.
     */
    private AppResources() {
    }

    public static final class Drawables {
        /**
         * Grouped apart from the top-level drawable ids, which sit directly on AppResources.
         */
        public static final int bg_editable_item_shine = R.drawable.bg_editable_item_shine;

        private Drawables() {
        }
    }

    /**
     * Names (string ids) of the built-in filters.
     */
    public static final class FilterIds {
        /**
         * Each constant is an R.string id, not text. Resources.getString turns it into the
         * displayed name.
         */
        public static final int filter_normal = R.string.filter_normal;
        public static final int filter_amaro = R.string.filter_amaro;
        public static final int filter_rise = R.string.filter_rise;
        public static final int filter_hudson = R.string.filter_hudson;
        public static final int filter_xproii = R.string.filter_xproii;
        public static final int filter_sierra = R.string.filter_sierra;
        public static final int filter_lomo = R.string.filter_lomo;
        public static final int filter_earlybird = R.string.filter_earlybird;
        public static final int filter_sutro = R.string.filter_sutro;
        public static final int filter_toaster = R.string.filter_toaster;
        public static final int filter_brannan = R.string.filter_brannan;
        public static final int filter_inkwell = R.string.filter_inkwell;
        public static final int filter_walden = R.string.filter_walden;
        public static final int filter_hefe = R.string.filter_hefe;
        public static final int filter_valencia = R.string.filter_valencia;
        public static final int filter_nashville = R.string.filter_nashville;
        public static final int filter_1977 = R.string.filter_1977;
        public static final int filter_lordkelvin = R.string.filter_lordkelvin;

        private FilterIds() {
        }
    }
}
