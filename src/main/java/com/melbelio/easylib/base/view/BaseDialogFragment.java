/*
 * Base dialog fragment that inflates a root layout into a FragmentViewDelegate, attaches an
 * optional view model and reports when the page becomes visible or hidden. Four flags hold the
 * visibility state. checkPageState is fed by setUserVisibleHint, onHiddenChanged and a post after
 * onActivityCreated; it runs onPageInit once, then onPageShow or onPageHide. onPause and onResume
 * hide and reshow a page that was showing. onDetach clears every flag, so a re-attached instance
 * initialises again.
 */
package com.melbelio.easylib.base.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.melbelio.easylib.ResourceIds;
import com.melbelio.easylib.base.view.delegate.FragmentViewDelegate;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.util.ViewModelClassFinder;

public class BaseDialogFragment<T extends BaseViewModel> extends DialogFragment {
    private boolean isCreated = false;
    private boolean isInited = false;

    /**
     * 对用户可见标志
     */
    private boolean isPageShow = false;

    private T mViewModel;

    /**
     * 当前页面停留标志位（确定activity的onPause是否被页面hide调用的）
     */
    private boolean isPagePause = false;
    private View mRootView;

    private ViewDelegate mViewDelegate;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A view model from createViewModel is kept as is and is not added as an observer; only a
        // class found by ViewModelClassFinder is created through VmProviders and observed.
        mViewModel = createViewModel();
        if (mViewModel == null) {
            Class vmCls = ViewModelClassFinder.findViewModelClass(getClass());
            if (vmCls != null) {
                mViewModel = (T) VmProviders.of(this).get(vmCls);
                getLifecycle().addObserver(mViewModel);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the host activity's inflater instead of the one passed in, so getActivity() must be
        // non-null here; attachToRoot is false because the returned view is added for us.
        mRootView = getActivity().getLayoutInflater().inflate(getLayoutResId(), container, false);
        mViewDelegate = new FragmentViewDelegate(this, mRootView);
        mViewDelegate.setContentLayout(getContentLayoutResId());
        return mRootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (transparencyStatusBar()) {
            final View decorView = dialog.getWindow().getDecorView();
            // The listener removes itself on the first pre-draw, so the background is cleared
            // once; the status bar view may be absent, hence the null check, and returning true
            // lets that draw proceed.
            decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                    View bgView = decorView.findViewById(android.R.id.statusBarBackground);
                    if (bgView != null) {
                        bgView.setBackground(new ColorDrawable(Color.TRANSPARENT));
                    }
                    return true;
                }
            });
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        isCreated = true;
        getView().post(() -> checkPageState(getUserVisibleHint()));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        isCreated = false;
        isInited = false;
        isPageShow = false;
        isPagePause = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        checkPageState(!hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        checkPageState(isVisibleToUser);
    }

    /**
     * 当前界面对用户可见时调用
     */
    public void onPageShow() {
        isPageShow = true;
    }

    /**
     * 当前界面对用户不可见时调用
     */
    public void onPageHide() {
        isPageShow = false;
    }

    /**
     * 该方法只会被调用一次
     */
    protected void onPageInit() {

    }

    @Override
    public void onResume() {
        super.onResume();
        //保持前后一致，hideFragment和setUserVisibleHint都会调用current
        if (isCreated && isInited && !isPageShow && isPagePause && getUserVisibleHint()) {
            // Runs only for a page that onPause hid, that is initialised and whose visibility hint
            // is still true; hiding through checkPageState never sets isPagePause, so such a page
            // stays hidden here.
            isPagePause = false;
            onPageShow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isCreated && isInited && isPageShow) {
            isPagePause = true;
            onPageHide();
        }
    }

    /**
     * Example: once isCreated is true, the first true call runs onPageInit then onPageShow; a
     * second true call does nothing because isPageShow is set; a false call then runs onPageHide.
     * Before onActivityCreated every call is ignored. Overrides of onPageShow or onPageHide must
     * call super, or isPageShow never changes and onPageShow repeats.
     */
    public void checkPageState(boolean isCurrent) {
        if (!isCreated) {
            return;
        }
        if (isCurrent) {

            if (!isInited) {
                isInited = true;
                onPageInit();
            }

            if (!isPageShow) {
                onPageShow();

            }

        } else {
            if (isInited && isPageShow) {
                onPageHide();
            }
        }
    }

    @LayoutRes
    protected int getLayoutResId() {
        return ResourceIds.LayoutIds.layout_root;
    }

    protected boolean transparencyStatusBar() {
        return true;
    }

    /**
     * These four need the delegate made in onCreateView; called earlier they fail on a null
     * delegate.
     */
    protected void showLoadingView() {
        mViewDelegate.showLoading();
    }

    protected void showEmptyView() {
        mViewDelegate.showEmpty();
    }

    protected void showContentView() {
        mViewDelegate.showContent();
    }

    protected void showErrorView() {
        mViewDelegate.showError();
    }

    public ViewDelegate getViewDelegate() {
        return mViewDelegate;
    }

    /**
     * Returns the shared Bundle.EMPTY when there are no arguments, so callers should only read
     * from the result.
     */
    public Bundle getArgumentsSafe() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return Bundle.EMPTY;
        }
        return bundle;
    }

    public T vm() {
        return mViewModel;
    }

    @LayoutRes
    protected int getContentLayoutResId() {
        return View.NO_ID;
    }

    protected T createViewModel() {
        return null;
    }
}
