/*
 * Switches fragments inside one container by tag, keeping one current fragment visible. Each tag
 * is registered with a fragment class and optional arguments. getOrCreateFragment reuses a
 * fragment the FragmentManager already holds under that tag, or else builds one by reflection.
 * showFragmentInstance hides the current fragment and adds or shows the new one in a single
 * transaction. currentTag is the only record of which fragment is current, and optional listeners
 * hear about creation, showing and hiding.
 */
package com.melbelio.easylib.base.view;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * fragment快速切换控制器
 */
public class FragmentController<T extends Fragment> {

    private final Map<String, FragmentInfo> fragmentInfos = new HashMap<>();

    private OnFragmentChangeListener changeListener;

    private OnFragmentCreateListener createListener;

    @IdRes
    private int containerId;

    private String currentTag;

    private FragmentManager fragmentManager;

    /**
     * @param containerId     fragment容器id
     * @param fragmentManager fragment管理者
     */
    public FragmentController(@IdRes int containerId, @NonNull FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            throw new RuntimeException("FragmentManager Should Not Be Null!");
        }
        this.containerId = containerId;
        this.fragmentManager = fragmentManager;
    }

    /**
     * 添加Fragment
     */
    public void addFragment(@NonNull String tag, @NonNull Class<T> clazz) {
        // Registering a tag again replaces its class and arguments, but an instance already in the
        // FragmentManager under that tag is still reused.
        fragmentInfos.put(tag, new FragmentInfo(clazz, null));
    }

    /**
     * 添加Fragment
     */
    public void addFragmentWithArgs(@NonNull String tag, @NonNull Class<T> clazz, Bundle args) {
        fragmentInfos.put(tag, new FragmentInfo(clazz, args));
    }

    /**
     * 设置fragment的参数
     */
    public void setFragmentArguments(@NonNull String tag, Bundle args) {
        // Throws a NullPointerException for an unregistered tag; the new arguments reach only
        // fragments created after this call.
        FragmentInfo fragmentInfo = fragmentInfos.get(tag);
        fragmentInfo.arguments = args;
    }

    /**
     * 隐藏fragment
     */
    public void hideFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        // Clearing currentTag stops the next show from trying to hide this fragment again.
        if (!TextUtils.isEmpty(currentTag) && currentTag.equals(fragment.getTag())) {
            currentTag = null;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(fragment);
        notifyFragmentHide(fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 显示fragment
     *
     * @return 切换是否成功，false表示当前tag的fragment已在显示状态
     */
    public boolean showFragment(String tag) {
        Fragment fragment = getOrCreateFragment(tag);
        return showFragmentInstance(fragment, tag);
    }

    /**
     * 显示fragment
     * 该方法已做相同fragment的处理, 如果当前显示的是同一个fragment则return
     */
    public boolean showFragmentInstance(Fragment fragment, String tag) {

        if (fragment == null || TextUtils.isEmpty(tag)) {
            return false;
        }

        // Example: with tags a and b registered, showFragment("a") adds A; showFragment("b") hides
        // A and adds B; showFragment("a") hides B and shows the existing A, and repeating it
        // returns false here.
        Fragment lastFragment = fragmentManager.findFragmentByTag(currentTag);
        if (lastFragment == fragment) {
            return false;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (lastFragment != null && lastFragment.isAdded()) {
            transaction.hide(lastFragment);
            lastFragment.setUserVisibleHint(false);
            notifyFragmentHide(lastFragment);
        }

        currentTag = tag;

        // Flushing earlier commits makes isAdded accurate, so a fragment whose add was still
        // pending is shown rather than added twice; the transaction built here is not committed
        // yet and is not run by this call.
        fragmentManager.executePendingTransactions();

        //已经添加的同类fragment的切换，处理已处于add状态
        if (!fragment.isAdded()) {
            transaction.add(containerId, fragment, tag).commitAllowingStateLoss();
        } else {
            transaction.show(fragment).commitAllowingStateLoss();
            // The hint calls let fragments that track setUserVisibleHint, such as
            // BaseDialogFragment, see the switch.
            fragment.setUserVisibleHint(true);
        }
        notifyFragmentShow(fragment);
        return true;
    }

    /**
     * 当前de Fragment
     */
    public Fragment getCurrentFragment() {
        if (!TextUtils.isEmpty(currentTag)) {
            return fragmentManager.findFragmentByTag(currentTag);
        }
        return null;
    }

    /***
     * 获当前Fragment对应的Tag
     */
    public String getCurrentTag() {
        return currentTag;
    }

    /**
     * 清除fragment
     */
    public void removeFragment(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        if (fragment != null) {
            // The tag stays registered, so a later getOrCreateFragment builds a fresh instance;
            // currentTag is not changed here.
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();

        }
    }

    /**
     * 获得所有的Fragment
     */
    @NonNull
    public List<Fragment> getAllFragments() {
        if (fragmentInfos == null) {
            return Collections.emptyList();
        }
        List<Fragment> listFragments = new ArrayList<>();
        Set<String> keys = fragmentInfos.keySet();
        // Any registered tag without a live fragment gets a new instance that is not added, and
        // the order follows HashMap iteration, which is unspecified.
        for (String k : keys) {
            listFragments.add(getOrCreateFragment(k));
        }
        return listFragments;
    }

    public String getFragmentTag(Fragment fragment) {
        String tag = fragment.getTag();
        if (TextUtils.isEmpty(tag)) {
            return fragment.getClass().getName();
        }
        return tag;
    }

    /**
     * 获取或者创建fragment
     */
    public Fragment getOrCreateFragment(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }

        // A newly built fragment is not added to the manager here, so two calls made before it is
        // shown return two different instances.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        if (fragment == null) {
            try {
                FragmentInfo fragmentInfo = fragmentInfos.get(tag);
                if (fragmentInfo == null) {
                    return null;
                }
                fragment = (Fragment) fragmentInfo.fragmentClass.newInstance();
                fragment.setArguments(fragmentInfo.arguments);

                if (createListener != null) {
                    createListener.onFragmentCreate(tag, fragment);
                }
            } catch (Throwable e) {
                // Reached when reflection fails, for example with no public no-argument
                // constructor; the error is printed and null is returned.
                e.printStackTrace();
            }
        }

        return fragment;
    }

    /**
     * fragment切换事件
     */
    public void setOnFragmentChangeListener(OnFragmentChangeListener listener) {
        changeListener = listener;
    }

    private void notifyFragmentHide(Fragment fragment) {
        if (changeListener != null) {
            changeListener.onFragmentHide(fragment);
        }
    }

    private void notifyFragmentShow(Fragment fragment) {
        if (changeListener != null) {
            changeListener.onFragmentShow(fragment);
        }
    }

    /**
     * fragment新建事件
     */
    public void setOnFragmentCreateListener(OnFragmentCreateListener listener) {
        createListener = listener;
    }

    public interface OnFragmentCreateListener {
        void onFragmentCreate(String tag, Fragment fragment);
    }

    public interface OnFragmentChangeListener {
        void onFragmentShow(Fragment fragment);

        void onFragmentHide(Fragment fragment);
    }

    private class FragmentInfo<T> {
        Class<T> fragmentClass;
        Bundle arguments;

        public FragmentInfo(Class<T> fragmentClass, Bundle arguments) {
            this.fragmentClass = fragmentClass;
            this.arguments = arguments;
        }
    }
}
