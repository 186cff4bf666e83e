/*
 * Gathers the resource identifiers used by the library's base screens into view ids, layout ids
 * and the attribute set for a multi-state view. Some entries are fixed integer literals and others
 * read the matching field of R, so callers reach both kinds through one place. The styleable group
 * pairs an attribute array with index constants for reading a TypedArray.
 */
package com.melbelio.easylib;

public final class ResourceIds {
    public static final class ViewIds {
        public static final int tv_error = 2131297289;

        public static final int progress_bar = 2131297003;
        public static final int loading = 2131296891;

        public static final int btn_error = 2131296378;

        public static final int tv_empty = 2131297286;
        public static final int empty = 2131296525;

        public static final int btn_empty = 2131296377;
        public static final int error = 2131296535;

        public static final int content = 2131296461;
        public static final int view_multi_state = R.id.view_multi_state;

        public static final int ll_root_container = 2131296887;
        public static final int header_view = R.id.header_view;
        public static final int header_view_stub = R.id.header_view_stub;
        public static final int iv_back = R.id.iv_back;
        public static final int tv_title = R.id.tv_title;
        public static final int iv_end1 = R.id.iv_end1;
        public static final int stub_end_layout = R.id.stub_end_layout;
    }

    public static final class LayoutIds {
        public static final int loading_view = 2131493193;
        public static final int error_view = 2131492964;
        public static final int empty_view = 2131492963;
        public static final int layout_root = R.layout.layout_root;
        public static final int view_header = R.layout.view_header;
        public static final int layout_header = R.layout.layout_header;
    }

    /**
     * Each index constant names a position in the MultiStateView array, so the two must stay in
     * step: MultiStateView_msv_viewState is 5, which picks R.attr.msv_viewState, the sixth entry.
     */
    public static final class MultiStateViewStyleable {
        public static final int[] MultiStateView;
        public static final int MultiStateView_msv_animateViewChanges;

        public static final int MultiStateView_msv_contentView;
        public static final int MultiStateView_msv_emptyView;
        public static final int MultiStateView_msv_errorView;
        public static final int MultiStateView_msv_loadingView;
        public static final int MultiStateView_msv_viewState;

        static {
            MultiStateView_msv_animateViewChanges = 0;
            MultiStateView_msv_contentView = 1;
            MultiStateView_msv_emptyView = 2;
            MultiStateView_msv_errorView = 3;
            MultiStateView_msv_loadingView = 4;
            MultiStateView_msv_viewState = 5;
            // Reordering this array without changing the indices above would make TypedArray reads
            // return the wrong attribute.
            MultiStateView = new int[]{R.attr.msv_animateViewChanges, R.attr.msv_contentView, R.attr.msv_emptyView, R.attr.msv_errorView, R.attr.msv_loadingView, R.attr.msv_viewState};
        }
    }
}
