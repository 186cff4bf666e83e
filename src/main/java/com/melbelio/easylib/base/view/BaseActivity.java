/*
 * Base activity that sets a root layout, wraps it in an ActivityViewDelegate and attaches an
 * optional view model chosen from the concrete subclass's class. onCreate runs the system UI hook
 * first, then sets the root layout, then hands the content layout to the delegate, so the delegate
 * is only built after setContentView. The view model observes the activity lifecycle. When the
 * activity pauses while finishing, the view model is stopped and destroyed by hand.
 */
package com.melbelio.easylib.base.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.a.a.d;
import com.melbelio.easylib.ResourceIds;
import com.melbelio.easylib.base.view.delegate.ActivityViewDelegate;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.util.LifecycleTracker;
import com.melbelio.easylib.util.ViewModelClassFinder;

public class BaseActivity<T extends BaseViewModel> extends AppCompatActivity {

    public static final String TAG = "BaseActivity";

    private ViewDelegate mViewDelegate;
    private T mViewModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adaptSystemUI();

        setContentView(getLayoutResID());
        mViewDelegate = new ActivityViewDelegate(this);
        mViewDelegate.setContentLayout(getContentLayoutResId());

        // When no class is found the view model stays null and vm() returns null.
        Class vmCls = ViewModelClassFinder.findViewModelClass(getClass());
        if (vmCls != null) {
            mViewModel = (T) VmProviders.of(this).get(vmCls);
            getLifecycle().addObserver(mViewModel);
        }
    }

    protected void adaptSystemUI() {
        d.b(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onActivityStarted(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removing the observer first keeps later lifecycle events from reaching the view model
        // after these direct calls.
        if (isFinishing() && mViewModel != null) {
            getLifecycle().removeObserver(mViewModel);
            mViewModel.onStop(this);
            mViewModel.onDestroy(this);
        }
    }

    @LayoutRes
    protected int getLayoutResID() {
        return ResourceIds.LayoutIds.layout_root;
    }

    public ViewDelegate getViewDelegate() {
        return mViewDelegate;
    }

    /**
     * Returns an empty Bundle instead of null when the intent carries no extras.
     */
    public Bundle getExtraSafe() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return new Bundle();
        }
        return extras;
    }

    protected T vm() {
        return mViewModel;
    }

    @LayoutRes
    protected int getContentLayoutResId() {
        return View.NO_ID;
    }
}
