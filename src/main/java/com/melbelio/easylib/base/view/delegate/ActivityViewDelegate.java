/*
 * Hands the base delegate the activity's multi-state view, and routes view lookups to the whole
 * activity rather than to that view.
 */
package com.melbelio.easylib.base.view.delegate;

import android.app.Activity;
import android.view.View;

import androidx.annotation.IdRes;

import com.melbelio.easylib.ResourceIds;

/**
 * View delegate of an activity whose content holds the MultiStateView (layout_root).
 */
public class ActivityViewDelegate extends ViewDelegate {

    private final Activity mActivity;

    public ActivityViewDelegate(Activity activity) {
        // The activity's content must already be set here, or this lookup finds nothing.
        super(activity.findViewById(ResourceIds.ViewIds.view_multi_state));
        mActivity = activity;
    }

    @Override
    public <T extends View> T findViewById(@IdRes int id) {
        return mActivity.findViewById(id);
    }
}
