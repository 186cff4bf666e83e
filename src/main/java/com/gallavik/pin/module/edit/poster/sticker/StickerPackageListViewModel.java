/*
 * Fetches the sticker package list from the API on an IO thread and publishes the result on the
 * main thread under two binding keys. Both keys get the same list, one for the package list view
 * and one for the pager. A failure is only logged, so neither binding receives a value and the
 * screen stays empty.
 */
package com.gallavik.pin.module.edit.poster.sticker;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.module.edit.poster.pojo.StickerPackage;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class StickerPackageListViewModel extends BaseViewModel {
    /**
     * Key for the package list RecyclerView binding.
     */
    final static String KEY_STICK_PACKAGE_LIST = "key_stick_package_list";

    /**
     * Key for the ViewPager2 binding; it receives the same list as KEY_STICK_PACKAGE_LIST.
     */
    final static String KEY_VIEW_PAGER = "key_view_pager";

    public StickerPackageListViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Observes on the main thread, so setBindingValue runs there. bindUntilDestroy ties the
     * subscription to this view model's lifetime.
     */
    void loadStickerPackageList() {
        ApiManager.getInstance().getApiService().getStickerPackageList()
                .compose(RxSchedulers.<List<StickerPackage>, Response<List<StickerPackage>>>transformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(this.<List<StickerPackage>>bindUntilDestroy())
                .subscribe(new Consumer<List<StickerPackage>>() {
                    @Override
                    public void accept(List<StickerPackage> stickerPackages) throws Exception {
                        AppLogger.info("stickerPackages = " + stickerPackages);
                        setBindingValue(KEY_STICK_PACKAGE_LIST, stickerPackages);
                        setBindingValue(KEY_VIEW_PAGER, stickerPackages);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                    }
                });
    }
}
