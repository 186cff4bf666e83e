package com.melbelio.easylib.base.view.delegate;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;

import com.melbelio.easylib.ResourceIds;

/**
 * View delegate over a fragment's root view. Views are looked up in rootView only, so the
 * fragment may be null when the delegate serves some other view tree.
 */
public class FragmentViewDelegate extends ViewDelegate {

    private final View mRootView;

    public FragmentViewDelegate(Fragment fragment, View rootView) {
        super(rootView.findViewById(ResourceIds.ViewIds.view_multi_state));
        mRootView = rootView;
    }

    @Override
    public <T extends View> T findViewById(@IdRes int id) {
        return mRootView.findViewById(id);
    }
}
