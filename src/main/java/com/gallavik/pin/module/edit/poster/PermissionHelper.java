/*
 * Wraps runtime permission requests for the image picker as RxJava streams. Both overloads ask for
 * storage read/write and camera access with the same rationale text. They then ignore the
 * per-permission results and emit a single value: whether read access to external storage is now
 * held.
 */
package com.gallavik.pin.module.edit.poster;

import android.Manifest;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.weltezo.android.manager.rxpermission.PermissionResult;
import com.weltezo.android.manager.rxpermission.RxPermissions;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.R;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionHelper {

    /**
     * Activity variant; emits true only when read storage is granted, even if camera or write
     * access is denied.
     */
    public static Observable<Boolean> requestStoragePermission(FragmentActivity activity) {
        return new RxPermissions(activity)
                .request2(activity.getString(R.string.perm_request_choose_image_permissions_tips),
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA

                )
                .flatMap(new Function<List<PermissionResult>, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(List<PermissionResult> permissions) throws Exception {
                        // The granted state is re-read from the system rather than taken from the
                        // results list; the camera state is only logged.
                        boolean granted = EasyPermissions.hasPermissions(AppContext.get(), Manifest.permission.READ_EXTERNAL_STORAGE);
                        AppLogger.debug("readExternalStorage + " + granted + ",camera = " + EasyPermissions.hasPermissions(AppContext.get(), Manifest.permission.CAMERA));
                        return Observable.just(granted);
                    }
                });
    }


    /**
     * Fragment variant, identical except for where the RxPermissions instance and the rationale
     * string come from.
     */
    public static Observable<Boolean> requestStoragePermission(Fragment fragment) {
        return new RxPermissions(fragment)
                .request2(fragment.getString(R.string.perm_request_choose_image_permissions_tips),
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                )
                .flatMap(new Function<List<PermissionResult>, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(List<PermissionResult> permissions) throws Exception {
                        // Same rule as the activity variant: read storage alone decides the
                        // emitted value.
                        boolean granted = EasyPermissions.hasPermissions(AppContext.get(), Manifest.permission.READ_EXTERNAL_STORAGE);
                        AppLogger.debug("readExternalStorage + " + granted + ",camera = " + EasyPermissions.hasPermissions(AppContext.get(), Manifest.permission.CAMERA));
                        return Observable.just(granted);
                    }
                });
    }
}
