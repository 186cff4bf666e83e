/*
 * Backs the font picker. It fetches the font list from the API service, publishes it as a binding
 * value, and downloads a single font on request. The binding key and the success event name are
 * package-private constants; TextFontFragment uses them to bind its list and to listen for
 * finished downloads. A successful download first fires the event with the requested font, then
 * pushes that font alone back into the list as an incremental update.
 */
package com.gallavik.pin.module.text.fonts;

import android.app.Application;
import android.util.Log;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.module.edit.poster.element.AbsResourceDownload;
import com.gallavik.pin.module.edit.poster.element.TextFontDownload;
import com.gallavik.pin.module.text.pojo.TextFont;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class TextFontViewModel extends BaseViewModel {

    // 字体列表
    static final String KEY_FONT_LIST = "key_font_list";

    // 字体下载成功
    static final String VM_EVENT_DOWNLOAD_FONT_SUCCESS = "vm_event_download_font_success";

    public TextFontViewModel(Application application) {
        super(application);
    }

    Observable<List<TextFont>> loadLocalFonts() {
        return Observable.just(new ArrayList<>());
    }

    void getFontList() {
        // Results are observed on the main thread before they are set as a binding value. Errors
        // go to onFontListError and are only logged, so a failed request leaves the list binding
        // unchanged.
        ApiManager.getInstance().getApiService()
                .getFontList()
                .compose(RxSchedulers.applyTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindUntilDestroy())
                .subscribe(this::onFontListLoaded, this::onFontListError);
    }

    void downloadFont(TextFont targetFont) {
        // Each call creates its own downloader, so tapping two uncached fonts starts two
        // independent downloads.
        TextFontDownload textFontDownload = new TextFontDownload(targetFont);
        textFontDownload.setListener(new AbsResourceDownload.IDownloadListener<TextFont>() {

            @Override
            public void onProgress(TextFont resource, float progress) {
                updateProgress(resource, progress);
            }

            public void updateProgress(TextFont textFont, float progress) {

            }

            @Override
            public void onDownloadSuccess(TextFont resource) {
                handleSuccess(resource);
            }

            public void handleSuccess(TextFont textFont) {
                // Listeners receive targetFont, the font passed to downloadFont, not the resource
                // argument of this callback.
                fireEvent(VM_EVENT_DOWNLOAD_FONT_SUCCESS, targetFont);

                // UpdateSingle carries just this font, so only its entry is refreshed instead of
                // the whole list being replaced.
                setBindingValue(KEY_FONT_LIST, UpdateSingle.of(targetFont));
            }

            @Override
            public void onDownloadFailed(TextFont resource, Throwable error) {
                handleFailure(resource, error);
            }

            public void handleFailure(TextFont textFont, Throwable error) {

            }

        });
        textFontDownload.start();
    }

    private void onFontListLoaded(List<TextFont> fonts) throws Exception {
        // Replaces the whole list value, which the fragment's RecyclerView binding then renders.
        setBindingValue(KEY_FONT_LIST, fonts);
    }

    private void onFontListError(Throwable throwable) throws Exception {
        AppLogger.d(Log.getStackTraceString(throwable));
    }

}
