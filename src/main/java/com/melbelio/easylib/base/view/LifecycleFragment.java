package com.melbelio.easylib.base.view;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.Constructor;

/**
 * Tracks page visibility the same way BaseDialogFragment does. onPageInit runs once per attach,
 * before the first onPageShow; onPageShow/onPageHide follow the hidden state, the user visible
 * hint (pages of a ViewPager) and pause/resume.
 */
public class LifecycleFragment extends Fragment {
    private boolean isCreated = false;
    private boolean isInited = false;

    /**
     * 对用户可见标志
     */
    private boolean isPageShow = false;

    /**
     * 当前页面停留标志位（确定activity的onPause是否被页面hide调用的）
     */
    private boolean isPagePause = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        isCreated = true;
        // isCreated must be set first, or checkPageState returns early. Posting defers the check
        // until the subclass has finished its own view setup. A page added hidden waits for its
        // show.
        getView().post(() -> checkPageState(getUserVisibleHint() && !isHidden()));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that after re-attach onPageInit runs again.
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

    public boolean isPageShow() {
        return isPageShow;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page hidden only by the activity's pause shows again on resume.
        if (isCreated && isInited && !isPageShow && isPagePause && getUserVisibleHint()) {
            isPagePause = false;
            onPageShow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the pause so onResume knows to show the page again.
        if (isCreated && isInited && isPageShow) {
            isPagePause = true;
            onPageHide();
        }
    }

    /**
     * No-op before onActivityCreated. Init always precedes the first show, and hide fires only
     * after init while shown.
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

    /**
     * Creates a pager adapter of the given class through its (FragmentManager) constructor, with
     * this fragment's child fragment manager.
     */
    protected <A> A newFragmentPagerAdapter(Class<A> adapterClass) {
        try {
            Constructor<A> constructor = adapterClass.getDeclaredConstructor(FragmentManager.class);
            constructor.setAccessible(true);
            return constructor.newInstance(getChildFragmentManager());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + adapterClass.getName() + " with a FragmentManager", e);
        }
    }
}
