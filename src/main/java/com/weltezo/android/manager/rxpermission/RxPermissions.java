/*
 * Gives a host activity or fragment an Rx-style permission API by handing every call to a headless
 * RxPermissionsFragment attached to the host under the tag TAG. The fragment is looked up or added
 * on the first call to request2 or setShouldShowRationale2, and then cached inside the Lazy.
 * Because the lookup is by tag, every RxPermissions built on the same host reuses one fragment,
 * and with it one rationale setting.
 */
package com.weltezo.android.manager.rxpermission;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;

import java.util.List;

public class RxPermissions {

    static final String TAG = "RxPermissions";

    @VisibleForTesting
    Lazy<RxPermissionsFragment> permissionsFragment;

    public RxPermissions(@NonNull FragmentActivity activity) {
        permissionsFragment = createLazyFragment(activity.getSupportFragmentManager());
    }

    public RxPermissions(@NonNull Fragment fragment) {
        permissionsFragment = createLazyFragment(fragment.getChildFragmentManager());
    }

    private Lazy<RxPermissionsFragment> createLazyFragment(@NonNull final FragmentManager fragmentManager) {
        return new Lazy<RxPermissionsFragment>() {
            private RxPermissionsFragment cachedFragment;

            @Override
            public RxPermissionsFragment get() {
                return getFragment();
            }

            // Synchronized so that two threads calling get() at the same moment cannot both run
            // findOrAddFragment and attach two fragments.
            public synchronized RxPermissionsFragment getFragment() {
                if (cachedFragment == null) {
                    cachedFragment = findOrAddFragment(fragmentManager);
                }
                return cachedFragment;
            }
        };
    }

    private RxPermissionsFragment findOrAddFragment(@NonNull FragmentManager fragmentManager) {
        RxPermissionsFragment fragment = findFragment(fragmentManager);
        boolean isNewInstance = (fragment == null);
        if (isNewInstance) {
            fragment = new RxPermissionsFragment();
            // commitNow attaches the fragment synchronously, so a later findFragment on the same
            // manager finds it and request can run on it at once.
            fragmentManager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    private RxPermissionsFragment findFragment(@NonNull FragmentManager fragmentManager) {
        return (RxPermissionsFragment) fragmentManager.findFragmentByTag(TAG);
    }

    /**
     * 请求权限
     *
     * @param rationale   告知用户原因, 自定义修改。
     */
    public Observable<List<PermissionResult>> request2(@NonNull String rationale, @NonNull final String... permissions) {
        // The returned Observable only starts the system request when it is subscribed to, unless
        // every permission is already granted.
        return permissionsFragment.get().request(rationale, permissions);
    }

    /**
     * 设置是否需要显示申请原因dialog
     */
    public void setShouldShowRationale2(boolean shouldShowRationale) {
        // Changes the shared fragment, so it affects later requests from every RxPermissions on
        // the same host.
        permissionsFragment.get().setShouldShowRationale(shouldShowRationale);
    }

    @FunctionalInterface
    public interface Lazy<V> {
        V get();
    }
}
