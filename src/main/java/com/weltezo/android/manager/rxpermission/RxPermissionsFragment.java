/*
 * Runs runtime permission requests from a headless, retained fragment and turns each one into an
 * Observable that emits a single list of PermissionResult. request splits the permissions into
 * those already granted and those still needed. If none are needed it emits at once. Otherwise, on
 * subscribe, it stores a PublishSubject and the granted list under a fresh random request code and
 * starts the request, either directly or through EasyPermissions with a rationale. Later,
 * onRequestPermissionsResult or onRationaleDenied looks up that code, removes both entries, emits
 * the combined list and completes.
 */
package com.weltezo.android.manager.rxpermission;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.draratro.android.app.AppContext;

import pub.devrel.easypermissions.EasyPermissions;

public class RxPermissionsFragment extends Fragment implements EasyPermissions.RationaleCallbacks {

    // Contains all the current permission requests.
    // Once granted or denied, they are removed from it.
    private SparseArray<PublishSubject<List<PermissionResult>>> mSubjects = new SparseArray<>();
    /**
     * When true, requests go through EasyPermissions with the rationale text; when false, the
     * fragment's own requestPermissions is called and rationale is unused.
     */
    private boolean shouldShowRationale = true;

    // Permissions already granted when each pending request was made, keyed by request code.
    private SparseArray<List<String>> mGrantedPermissions = new SparseArray<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so pending subjects in mSubjects can
        // still receive the result after the activity is recreated.
        setRetainInstance(true);
    }

    /**
     * 是否需要显示申请原因dialog
     */
    public void setShouldShowRationale(boolean shouldShowRationale) {
        this.shouldShowRationale = shouldShowRationale;
    }

    /**
     * 请求权限
     * @param rationale 告知用户原因, 自定义修改。
     */
    public Observable<List<PermissionResult>> request(@NonNull String rationale, @NonNull String... permissions) {

        // Each request keeps its own list for the result callbacks.
        List<String> alreadyGranted = new ArrayList<>();
        List<String> permissionList = new ArrayList<>();
        // Example: CAMERA already granted and LOCATION not gives alreadyGranted [CAMERA] and
        // permissionList [LOCATION].
        for (String permission : permissions) {
            if (EasyPermissions.hasPermissions(AppContext.getContext(), permission)) {
                alreadyGranted.add(permission);
            } else {
                permissionList.add(permission);
            }
        }

        String[] requestPermissions = permissionList.toArray(new String[0]);
        // Also covers an empty permissions argument, which emits an empty list without any system
        // request.
        if (requestPermissions.length == 0) {
            List<PermissionResult> resultList = new ArrayList<>();
            for (String grantPermission : alreadyGranted) {
                resultList.add(new PermissionResult(grantPermission, true, shouldShowRequestPermissionRationale(grantPermission)));
            }
            return Observable.just(resultList);
        }

        PublishSubject<List<PermissionResult>> subject = PublishSubject.create();

        // Each subscription starts its own request under a new code; since all share one subject,
        // the first result to arrive completes it for every subscriber.
        return subject.doOnSubscribe(disposable -> {
            int requestCode = generateRequestCode();
            // Stored before the request starts so that the result callback can find the subject
            // and the granted list by code.
            mSubjects.put(requestCode, subject);
            mGrantedPermissions.put(requestCode, alreadyGranted);
            if (shouldShowRationale) {
                EasyPermissions.requestPermissions(RxPermissionsFragment.this, rationale, requestCode, requestPermissions);
            } else {
                requestPermissions(requestPermissions, requestCode);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PublishSubject<List<PermissionResult>> subject = mSubjects.get(requestCode);
        // Codes that this class did not issue, or that were already handled, are ignored.
        if (subject == null) {
            // No subject found
            return;
        }

        // Both maps are written together and removed together, so alreadyGranted is present
        // whenever the subject was found; removal frees the code for generateRequestCode.
        mSubjects.remove(requestCode);
        List<String> alreadyGranted = mGrantedPermissions.get(requestCode);
        mGrantedPermissions.remove(requestCode);

        List<PermissionResult> resultList = new ArrayList<>();
        // Requested permissions come first in their returned order, followed by the granted ones.
        // For [CAMERA] granted and [LOCATION] denied, the list is LOCATION false, then CAMERA
        // true.
        for (int i=0;i<permissions.length;i++) {
            boolean allGrant = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            resultList.add(new PermissionResult(permissions[i], allGrant, shouldShowRequestPermissionRationale(permissions[i])));
        }

        //加上之前已经拥有的授权权限
        for (String grantPermission : alreadyGranted) {
            resultList.add(new PermissionResult(grantPermission, true, shouldShowRequestPermissionRationale(grantPermission)));
        }

        subject.onNext(resultList);
        subject.onComplete();
    }


    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {
        // Emits only the permissions granted before the request; the ones the user was asked about
        // are left out of the list rather than marked denied.
        PublishSubject<List<PermissionResult>> subject = mSubjects.get(requestCode);
        if (subject == null) {
            // No subject found
            return;
        }

        mSubjects.remove(requestCode);
        List<String> alreadyGranted = mGrantedPermissions.get(requestCode);
        mGrantedPermissions.remove(requestCode);

        List<PermissionResult> resultList = new ArrayList<>();
        //加上之前已经拥有的授权权限
        for (String grantPermission : alreadyGranted) {
            resultList.add(new PermissionResult(grantPermission, true, shouldShowRequestPermissionRationale(grantPermission)));
        }

        subject.onNext(resultList);
        subject.onComplete();
    }

    private int generateRequestCode() {
        Random random = new Random();
        int requestCode;
        while (true) {
            // Draws from 0 to 65535 and retries while the code is still pending, so pending
            // requests never share a code.
            requestCode = random.nextInt(1 << 16);
            if (mSubjects.get(requestCode) == null) {
                break;
            }
        }
        return requestCode;
    }
}
