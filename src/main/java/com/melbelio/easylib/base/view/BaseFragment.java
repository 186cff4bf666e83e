/*
 * Base fragment that builds its view model in onAttach, inflates a root layout into a
 * FragmentViewDelegate and lets the view model observe the lifecycle only while a view exists. The
 * observer is added in onCreateView and removed in onDestroyView. onDestroyView also drops the
 * delegate and root view, so getViewDelegate returns null after that point. When the host activity
 * is finishing, onPause stops and destroys the view model directly.
 */
package com.melbelio.easylib.base.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.melbelio.easylib.ResourceIds;
import com.melbelio.easylib.base.view.delegate.FragmentViewDelegate;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.util.ViewModelClassFinder;

public class BaseFragment<T extends BaseViewModel> extends LifecycleFragment {

    private T mViewModel;
    private View mRootView;

    private ViewDelegate mViewDelegate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // createViewModel takes priority; the ViewModelClassFinder and VmProviders lookup is the
        // fallback, and both may leave the view model null.
        mViewModel = createViewModel();
        if (mViewModel == null) {
            Class vmCls = ViewModelClassFinder.findViewModelClass(getClass());
            if (vmCls != null) {
                mViewModel = (T) VmProviders.of(this).get(vmCls);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutResId(), container, false);
        mViewDelegate = new FragmentViewDelegate(this, mRootView);
        mViewDelegate.setContentLayout(getContentLayoutResId());

        if (mViewModel != null) {
            getLifecycle().addObserver(mViewModel);
        }
        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // getActivity() can be null once detached, so the finishing check is guarded; removing the
        // observer first keeps later events from reaching the view model after the direct calls.
        Activity activity = getActivity();
        if (activity != null) {
            if (activity.isFinishing() && mViewModel != null) {
                getLifecycle().removeObserver(mViewModel);
                mViewModel.onStop(this);
                mViewModel.onDestroy(this);
            }
        }
    }

    @LayoutRes
    protected int getLayoutResId() {
        return ResourceIds.LayoutIds.layout_root;
    }

    public T vm() {
        return mViewModel;
    }

    public ViewDelegate getViewDelegate() {
        return mViewDelegate;
    }

    /**
     * With no arguments a new empty Bundle is returned on each call, so values put into it are not
     * kept.
     */
    public Bundle getArgumentsSafe() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return new Bundle();
        }
        return bundle;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mViewModel != null) {
            getLifecycle().removeObserver(mViewModel);
        }
        mViewDelegate = null;
        mRootView = null;
    }

    @LayoutRes
    protected int getContentLayoutResId() {
        return View.NO_ID;
    }

    protected T createViewModel() {
        return null;
    }
}
