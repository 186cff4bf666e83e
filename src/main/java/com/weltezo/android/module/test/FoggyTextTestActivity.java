/*
 * A test of frosted-glass drawing with a FoggyDrawingView that fills the whole screen. On create
 * it checks read-storage permission without asking for it. If the permission is held it opens the
 * Matisse picker; if not, it shows a toast. When a picture comes back, it is compressed at quality
 * 100 on an IO thread. The first result is then decoded as a mutable ARGB_8888 bitmap and passed
 * to the view with a stroke width and blur radius. Cancelling the picker or any failure in
 * processing closes the activity.
 */
package com.weltezo.android.module.test;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.weltezo.android.image.GlideImageEngine;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.PictureProcessor;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.PictureDesc;
import com.gallavik.pin.R;
import com.gallavik.pin.module.edit.poster.foggy.FoggyDrawingView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 这是毛玻璃组件测试
 */
public class FoggyTextTestActivity extends Activity {
    static {
        // This registers with ParallaxBackHelper once, when the class loads.
        ParallaxBackHelper.getInstance().register(FoggyTextTestActivity.class);
    }

    private FoggyDrawingView foggyDrawingView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built in code and used as the whole content view. The field keeps it so the
        // picker result can be handed to it later.
        foggyDrawingView = new FoggyDrawingView(this);
        setContentView(foggyDrawingView);
        // The picker opens as soon as the activity is created. Without read permission only a
        // toast appears, and the empty view stays on screen.
        checkPermissionsAndPick();
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void checkPermissionsAndPick() {
        // These only check permissions and never ask for them. A user who has not granted them
        // gets a toast and has to turn them on in settings.
        boolean readExternalStorage = EasyPermissions.hasPermissions(AppContext.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean camera = EasyPermissions.hasPermissions(AppContext.getContext(), Manifest.permission.CAMERA);
        AppLogger.info("readExternalStorage + " + readExternalStorage + ",camera = " + camera);
        if (readExternalStorage) {
            openPhotoSelector(camera);
        } else {
            ToastUtils.showShort("请在设置界面开启相关权限");
        }
    }

    private void openPhotoSelector(boolean hasCameraPermission) {
        SelectionCreator selectionCreator = Matisse.from(this)
                .choose(MimeType.ofImage())
                .a(true)
                .b(true)
                .b(1);

        // The capture strategy is set here whatever value hasCameraPermission has. Its authority,
        // the package name plus ".provider", must match a FileProvider declared in the manifest.
        selectionCreator
                .c(false)
                .d(3)
                .captureStrategy(new CaptureStrategy(false, getPackageName() + ".provider"));

        selectionCreator
                .e(DensityUtil.getScreenWidth() / 3)
                .c(-1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideImageEngine())
                .a(R.style.PicSelectorStyle)
                .f(1002);
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This literal must match the request code passed at the end of openPhotoSelector.
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                List pictures = Matisse.a(data);

                File saveFile = new File(getCacheDir(), "img");
                FileUtils.ensureDir(saveFile);

                int maxWidth = DensityUtil.getScreenRealWidth();
                int maxHeight = DensityUtil.getScreenRealHeight();

                // Quality 100 is passed here, against 70 in FilterTestActivity, so the picture
                // that is blurred loses less in compression.
                Observable.fromCallable((Callable<List<PictureDesc>>) () ->
                        new PictureProcessor().compressPictures(pictures, maxWidth, maxHeight, 100, saveFile.getAbsolutePath())
                ).map(pictureDescs -> {
                    List<String> paths = new ArrayList<>();
                    for (PictureDesc p : pictureDescs) {
                        paths.add(p.localPath);
                    }

                    return paths;
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(paths -> {
                            String path = paths.get(0);
                            // ARGB_8888 keeps full colour and alpha, and inMutable asks
                            // BitmapFactory for a bitmap whose pixels can be changed. decodeFile
                            // returns null if the file cannot be decoded, and that value is passed
                            // to setBitmap as it is.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            options.inMutable = true;

                            foggyDrawingView.setBitmap(BitmapFactory.decodeFile(path, options));
                            // The stroke width is a raw 200, while the blur radius is 18dp
                            // converted to pixels, for example 54px at a density of 3. Both are
                            // set after the bitmap.
                            foggyDrawingView.setMaskStrokeWidth(200);
                            foggyDrawingView.setMaskBlurRadius(DensityUtil.dp2px(18f));
                        }, throwable -> {
                                    // Any error in compressing or decoding is logged, shown as a
                                    // toast, and closes the activity.
                                    AppLogger.error("------select pic error: " + Log.getStackTraceString(throwable));
                                    ToastUtils.showShort("选择图片失败");
                                    FoggyTextTestActivity.this.finish();
                                }
                        );
            } else {
                // Any result other than RESULT_OK, such as a cancel, closes the activity so the
                // user is not left on an empty view.
                AppLogger.info("user cancel chooseImage");
                this.finish();
            }
        }
    }
}
