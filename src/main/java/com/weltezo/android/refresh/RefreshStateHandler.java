/*
 * Maps list-page loading states to the view: the initial refresh and the error state both show the
 * content view and report true, and every other state returns false without touching the view.
 */
package com.weltezo.android.refresh;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;

public class RefreshStateHandler implements SmartRefreshComponent.LoadingStateChangeHandler {

    @Override
    public boolean handleStateChange(ListPageViewModel.State state, RefreshLayout refreshLayout, ViewDelegate viewDelegate) {
        boolean handled = true;
        if (ListPageViewModel.State.STATE_INIT_REFRESHING == state) {
            viewDelegate.showContent();
        }else if (ListPageViewModel.State.STATE_ERROR == state) {
            viewDelegate.showContent();
        }else {
            handled = false;
        }
        return handled;
    }
}
