/*
 * A test screen for image filters. Tapping the image asks for storage and camera permissions, and
 * it opens the Matisse picker if read access is held. When the picker returns, the chosen pictures
 * are compressed on an IO thread and the first one is loaded by Glide. Glide's ready callback
 * keeps that bitmap in mCurrentBitmap. Tapping an item in the horizontal filter list asks
 * TestFilterVM to build a GPUImageFilter and shows a filtered copy of the bitmap. doBinding binds
 * the view model's "data_list" to the RecyclerView and then calls refresh to fill it.
 */
package com.weltezo.android.module.test;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.image.GlideImageEngine;
import com.weltezo.android.manager.rxpermission.PermissionResult;
import com.weltezo.android.manager.rxpermission.RxPermissions;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.PictureProcessor;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.PictureDesc;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import pub.devrel.easypermissions.EasyPermissions;

public class FilterTestActivity extends WeltezoBaseActivity<TestFilterVM> {

    static {
        // This runs once when the class loads, before any instance is created, so every instance
        // is registered with ParallaxBackHelper.
        ParallaxBackHelper.getInstance().register(FilterTestActivity.class);
    }

    /**
     * This code is passed to the picker and checked in onActivityResult; the two must match or the
     * result is ignored.
     */
    private static final int REQUEST_CODE_CHOOSE = 1002;
    /**
     * This quality value goes to compressPictures. It is lower than the 100 that
     * FoggyTextTestActivity passes.
     */
    private static final int IMAGE_QUALITY = 70;

    private ImageView mIvImage;
    private RecyclerView mRecyclerView;

    /**
     * A single GPUImage is created in onCreate and reused for every filter. Each filter click sets
     * its image and filter again before it renders.
     */
    private GPUImage mGPUImage;
    /**
     * This stays null until Glide has loaded a picked image. It always holds the unfiltered
     * bitmap, so filters never stack on each other.
     */
    private Bitmap mCurrentBitmap;

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_filter_test;
    }


    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must be created before doBinding, because the filter click handler and the Glide
        // callback both use it.
        mGPUImage = new GPUImage(this);

        initView();
        doBinding();
    }

    private void initView() {
        mIvImage = findViewById(R.id.iv_filter_bitmap);
        ViewUtils.setThrottledClickListener(mIvImage, view -> onImageClick());

        mRecyclerView = findViewById(R.id.rv_filters);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        // For each item the lambda returns 0 when countInRow is 2 and rowIndex is 0, and otherwise
        // 10dp converted to pixels. At a density of 3, for example, that is 30px.
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(0, 6, (countInRow, position, rowIndex) -> {
            if (countInRow == 2 && rowIndex == 0) {
                return 0;
            }
            return DensityUtil.dp2px(10f);
        });

        mRecyclerView.addItemDecoration(itemDecoration);
    }

    private void doBinding() {
        RecyclerViewBinding recyclerViewBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .setClickHandler("", (ListItemViewEventHandler<TestFilterVM.FilterItem>) (tag, index, item, itemView, view) -> {
                    // createFilter may return null for an item. In that case a toast is shown and
                    // the displayed image is left unchanged.
                    // Nothing is filtered until an image has been picked and loaded.
                    if (mCurrentBitmap == null) {
                        return;
                    }
                    GPUImageFilter filter = vm().createFilter(item);
                    if (filter != null) {
                        // The original bitmap is set again before each filter, so a new filter is
                        // applied to the source image and not to the last filtered result.
                        // getBitmapWithFilterApplied returns a separate bitmap, which only the
                        // ImageView receives.
                        mGPUImage.setImage(mCurrentBitmap);
                        mGPUImage.setFilter(filter);
                        final Bitmap image = mGPUImage.getBitmapWithFilterApplied();
                        mIvImage.setImageBitmap(image);
                    } else {
                        ToastUtils.showShort("创建GPUImageFilter失败");
                    }
                })
                .addItemBinder(new FilterItemBinding())
                .build();

        // The list starts bound to an empty list; the refresh call fills it with filter items.
        vm().bind("data_list", Collections.emptyList(), recyclerViewBinding);
        vm().refresh();
    }

    private void onImageClick() {
        requestPermission();
    }

    /**
     * Camera capture is turned on only when camera permission is held. The capture strategy's
     * authority, the package name plus ".provider", must match a FileProvider declared in the
     * manifest.
     */
    private void openPhotoSelector(boolean hasCameraPermission) {
        SelectionCreator selectionCreator = Matisse.from(this)
                .choose(MimeType.ofImage())
                .a(true)
                .b(true)
                .b(1);

        if (hasCameraPermission) {
            selectionCreator
                    .c(true)
                    .captureStrategy(new CaptureStrategy(false, getPackageName() + ".provider"));
        }

        selectionCreator
                .e(DensityUtil.getScreenWidth() / 4)
                .c(-1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideImageEngine())
                .a(R.style.PicSelectorStyle)
                .f(REQUEST_CODE_CHOOSE);
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void requestPermission() {
        String rationaleText = getString(R.string.perm_request_choose_image_permissions_tips);
        // The result handler does not read permissionResults. It asks EasyPermissions for the
        // current state of read storage and camera, and uses that to decide.
        new RxPermissions(this)
                .request2(rationaleText, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .subscribe(new Consumer<List<PermissionResult>>() {
                    @Override
                    public void accept(List<PermissionResult> permissionResults) throws Exception {
                        handlePermissions(permissionResults);
                    }

                    public void handlePermissions(List<PermissionResult> permissionResults) throws Exception {
                        boolean readExternalStorage = EasyPermissions.hasPermissions(AppContext.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                        boolean camera = EasyPermissions.hasPermissions(AppContext.getContext(), Manifest.permission.CAMERA);
                        AppLogger.info("readExternalStorage + " + readExternalStorage + ",camera = " + camera);
                        // Without read permission nothing else happens and no message is shown.
                        if (readExternalStorage) {
                            openPhotoSelector(camera);
                        }
                    }
                }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                handleError(throwable);
                            }

                            public void handleError(Throwable throwable) throws Exception {
                                // Errors from the permission request are only logged.
                                AppLogger.error(Log.getStackTraceString(throwable));
                            }
                        }
                );
    }


    @SuppressLint({"AutoDispose", "CheckResult"})
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            // This is the raw list of selected items from the picker's result intent.
            List pictures = Matisse.a(data);

            // Compressed copies go to an "img" folder in the cache directory. The folder is
            // created here on the main thread, before the background work starts.
            File saveFile = new File(getCacheDir(), "img");
            FileUtils.ensureDir(saveFile);

            // The real screen size sets the upper bounds for compression, so a loaded image is no
            // larger than the display.
            int maxWidth = DensityUtil.getScreenRealWidth();
            int maxHeight = DensityUtil.getScreenRealHeight();

            // subscribeOn puts the compression and the path mapping on the IO scheduler. observeOn
            // brings the result back to the main thread, where loadImage touches the views.
            Observable.fromCallable((Callable<List<PictureDesc>>) () ->
                    new PictureProcessor().compressPictures(pictures, maxWidth, maxHeight, IMAGE_QUALITY, saveFile.getAbsolutePath())
            ).map(pictureDescs -> {
                List<String> paths = new ArrayList<>();
                for (PictureDesc p : pictureDescs) {
                    paths.add(p.localPath);
                }

                return paths;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(paths -> loadImage(paths.get(0)), error -> {
                        error.printStackTrace();
                    });
        }
    }

    /**
     * A null bitmap is ignored, so GPUImage keeps the image it already had.
     */
    private void setBitmapToGPUImage(Bitmap bitmap) {
        if (bitmap != null) {
            mGPUImage.setImage(bitmap);
        }
    }

    private void loadImage(String path) {
        // IMMEDIATE priority and SIZE_ORIGINAL make the bitmap decode at its full stored size, so
        // filters work on the compressed image itself and not on a view-sized copy.
        Glide.with(mIvImage).asBitmap().load(path).priority(Priority.IMMEDIATE)
                .override(Target.SIZE_ORIGINAL)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false lets Glide handle the failure in its usual way through
                        // the target; mCurrentBitmap keeps its old value.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // The same bitmap the ImageView shows becomes the filter source. Returning
                        // false still lets Glide put it into mIvImage.
                        mCurrentBitmap = resource;
                        mGPUImage.setImage(mCurrentBitmap);
                        return false;
                    }
                })
                .into(mIvImage);
    }

    /**
     * Binds each FilterItem to the filter_test_item layout by putting its filterName into the
     * btn_filter_name view.
     */
    public static class FilterItemBinding extends ItemBinder<TestFilterVM.FilterItem> {

        @Override
        protected void bindItemView(RecyclerView rc, RecyclerViewBinding.ItemViewBinding ivb) {

        }

        @Override
        protected void bindItemData(RecyclerView rc, RecyclerViewBinding.ItemDataBinding idb, TestFilterVM.FilterItem data, int position) {
            idb.setData(R.id.btn_filter_name, data.filterName);
        }

        @Nullable
        @Override
        public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
            return null;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.filter_test_item;
        }
    }
}
