/*
 * Lets a logged-in user change their nickname, description and avatar. The text fields are handed
 * off to separate editor screens. An avatar change runs as a chain: a permission request, then the
 * image picker, then the picker result, then an OSS upload whose callbacks land on this activity,
 * then an API call with the uploaded URL. A loading dialog covers the chain from the start of the
 * upload until it fails, is cancelled, or the API call ends. The upload task and the request
 * subscription are kept in fields, so dismissing the dialog or destroying the activity can stop
 * them, and a logout event closes the screen.
 */
package com.weltezo.android.module.other.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cn.uc.android.lib.valuebinding.binding.TextBindings;

import com.weltezo.android.image.GlideImageEngine;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.manager.event.LogoutEvent;
import com.weltezo.android.manager.oss.OSSException;
import com.weltezo.android.manager.oss.OSSUploadInfo;
import com.weltezo.android.module.other.viewmodel.EditUserInfoViewModel;
import com.weltezo.android.polo.event.UpdateUserInfoEvent;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.valuebinding.AvatarImageBinding;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.publish.listener.OnFileOSSUploadListener;
import com.draratro.android.publish.task.OssUploadTask;
import com.gallavik.pin.R;
import com.gallavik.pin.component.EventBusComponent;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.module.user.userinfo.User;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

public class EditUserInfoActivity extends WeltezoBaseActivity<EditUserInfoViewModel> implements View.OnClickListener, OnFileOSSUploadListener, EasyPermissions.PermissionCallbacks {

    /**
     * Request code that ties the permission result back to opening the picker in
     * onPermissionsGranted.
     */
    private static final int CHOOSE_IMG_PERMISSIONS = 1004;
    /**
     * Request code for the picker activity, checked again in onActivityResult.
     */
    private static final int REQUEST_CODE_CHOOSE = 1003;

    /**
     * Current upload, kept so it can be cancelled from the dialog's dismiss listener and from
     * onDestroy.
     */
    private OssUploadTask mUploadImageTask;
    /**
     * Built on first use and reused for later uploads.
     */
    private AlertDialog mLoadingDialog;
    /**
     * Subscription to the avatar update request, disposed in onDestroy.
     */
    private Disposable mAvatarDisposable;

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_edit_user_info;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getHeaderView().setBackClickListener(view -> {
            finish();
        });

        findViewById(R.id.layout_nickname).setOnClickListener(this);
        findViewById(R.id.layout_avatar).setOnClickListener(this);
        findViewById(R.id.layout_desc).setOnClickListener(this);


        User user = UserSession.getInstance().getUser();
        // With no logged-in user there is nothing to edit. The screen closes before any value is
        // bound and before the lifecycle observer is added.
        if (user == null || !UserSession.getInstance().isLoggedIn()) {
            finish();
            return;
        }

        // Values are stored under string keys in the view model. The three calls that pass a
        // binding also tie the value to the given view.
        vm().bind("key_user_id", user.userId);
        vm().bind("KEY_NICK_NAME", user.nickName, TextBindings.of(findViewById(R.id.tv_nickname)));
        vm().bind("key_desc", user.getDesc(), TextBindings.of(findViewById(R.id.tv_desc)));
        // The whole User object goes to the avatar binding, not just an image URL.
        vm().bind("key_avatar", user, new AvatarImageBinding((IdentityImageView) findViewById(R.id.iv_avatar)));

        getLifecycle().addObserver(new EventBusComponent());

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_nickname:
                ActivityNavigator.startEditSingleTextActivity(this);
                break;
            case R.id.layout_avatar:
                // 头像
                chooseImages();
                break;
            case R.id.layout_desc:
                // 简介
                ActivityNavigator.startEditMultiTextActivity(this);
                break;
        }
    }

    private void chooseImages() {
        // Storage and camera permissions are asked for together, and the picker opens only from
        // onPermissionsGranted.
        EasyPermissions.requestPermissions(this
                , getString(R.string.perm_request_choose_image_permissions_tips)
                , CHOOSE_IMG_PERMISSIONS
                , Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.CAMERA
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // The picker needs storage read access; a grant of the camera permission alone does not
        // open it.
        if (CHOOSE_IMG_PERMISSIONS == requestCode && perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Captured photos are shared through the provider authority made from the package name
            // plus ".provider". The last call passes REQUEST_CODE_CHOOSE, which onActivityResult
            // checks.
            Matisse.from(this)
                    .choose(MimeType.ofImage())
                    .a(true)
                    .b(true)
                    .b(1)
                    .c(false)
                    .d(3)
                    .captureStrategy(new CaptureStrategy(
                            false, getPackageName() + ".provider"))
                    .e(DensityUtil.getScreenWidth() / 4)
                    .c(-1)
                    .thumbnailScale(0.85f)
                    .imageEngine(new GlideImageEngine())
                    .a(R.style.PicSelectorStyle)
                    .c(1)
                    .f(REQUEST_CODE_CHOOSE);
        }
    }

    /**
     * A denial changes nothing: no picker opens and no message is shown.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results for other request codes are ignored.
        if (REQUEST_CODE_CHOOSE == requestCode && resultCode == Activity.RESULT_OK) {
            List<String> paths = Matisse.a(data);
            // Only the first selected path is uploaded.
            String path = paths.get(0);
            // 上传图片到 oss
            updateOss(path);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an upload that is still in progress, and drops the avatar request's
        // subscription.
        if (mUploadImageTask != null) {
            mUploadImageTask.cancel();
        }
        if (mAvatarDisposable != null) {
            mAvatarDisposable.dispose();
        }
    }

    private void updateOss(String imagePath) {
        // Replaces any earlier task reference. This activity receives the task's progress,
        // success, failure and cancel callbacks.
        mUploadImageTask = new OssUploadTask(imagePath)
                .setListener(this);
        mUploadImageTask.start();
        // The dialog stays up until the upload fails or is cancelled, or until the avatar request
        // that follows a successful upload ends.
        showLoadingDialog();
    }

    @SuppressLint({"CheckResult", "AutoDispose"})
    private void updateAvatar(String imgUrl) {
        final EditUserInfoActivity that = this;
        // The response transformer is applied first. The request then runs on the io scheduler and
        // its results are delivered on the main thread.
        mAvatarDisposable = ApiManager.getInstance().getApiService()
                .updateAvatar(imgUrl)
                .compose(RxSchedulers.responseTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    AppLogger.info("updateAvatar success");
                    // The success path only posts UpdateUserInfoEvent; the dialog is hidden in the
                    // error and completion callbacks.
                    EventBus.getDefault().post(new UpdateUserInfoEvent());
                }, throwable -> {
                    AppLogger.error(Log.getStackTraceString(throwable));
                    ToastUtils.showShort("更新头像失败");
                    that.hideLoadingDialog();
                }, () -> {
                    AppLogger.info("onComplete");
                    that.hideLoadingDialog();
                });
    }

    private void showLoadingDialog() {
        // Created only once, so the dismiss listener is attached only once.
        if (mLoadingDialog == null) {
            mLoadingDialog = DialogUtils.showLoading(this);
            // Any dismissal of the dialog also cancels the upload task that is held.
            mLoadingDialog.setOnDismissListener(dialog -> {
                if (mUploadImageTask != null) {
                    mUploadImageTask.cancel();
                }
            });
        }
        // Avoids showing the dialog a second time when an upload starts while it is already
        // visible.
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    private void hideLoadingDialog() {
        DialogUtils.dismissDialog(mLoadingDialog);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogout(LogoutEvent event) {
        AppLogger.info("onUserLogout");
        finish();
    }

    @Override
    public void onProgress(String fileKey, OSSUploadInfo ossUploadInfo, long currentSize, long totalSize) {
        AppLogger.info("onProgress ossUploadInfo = " + ossUploadInfo + ",currentSize = " + currentSize + ",totalSize " + totalSize);
    }

    @Override
    public void onSuccess(String fileKey, OSSUploadInfo ossUploadInfo) {
        AppLogger.info("onSuccess ossUploadInfo = " + ossUploadInfo);
        // The uploaded file's URL becomes the new avatar, and the loading dialog stays up through
        // this second request.
        updateAvatar(ossUploadInfo.url);
    }

    @Override
    public void onFailure(String fileKey, OSSUploadInfo ossUploadInfo, OSSException e) {
        AppLogger.error("onFailure ossUploadInfo = " + ossUploadInfo + ",exception = " + e);
        // A failed upload stops the chain: no avatar request is made.
        hideLoadingDialog();
        ToastUtils.showShort("上传图片失败");
    }

    @Override
    public void onCancel(String fileKey) {
        // A cancelled upload only hides the dialog, with no message.
        hideLoadingDialog();
    }

}
