/*
 * Supplies font data to TextFontFragment. getFontList requests the catalog from the API service
 * and publishes it under KEY_FONT_LIST. The request is subscribed on the io scheduler and observed
 * on the Android main thread, so binding values are set on the UI thread. downloadFont creates a
 * downloader for one font. On success it fires VM_EVENT_DOWNLOAD_FONT_SUCCESS so the fragment can
 * apply the font, then publishes an UpdateSingle of that font under the list key so its row is
 * rebound.
 */
package com.gallavik.pin.module.text;

import android.app.Application;
import android.util.Log;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.module.edit.poster.element.AbsResourceDownload;
import com.gallavik.pin.module.text.pojo.TextFont;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class TextFontViewModel extends BaseViewModel {

    static final String KEY_FONT_LIST = "key_font_list";

    /**
     * The fragment subscribes to this event name to apply a font once its download succeeds.
     */
    static final String VM_EVENT_DOWNLOAD_FONT_SUCCESS = "vm_event_download_font_success";

    public TextFontViewModel(Application application) {
        super(application);
    }

    Observable<List<TextFont>> loadLocalFonts() {
        return e.a(new ArrayList<>());
    }

    void getFontList() {
        ApiManager.getInstance().getApiService().getFontList()
            .compose(RxSchedulers.transformer())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .a(bindUntilDestroy())
            .subscribe(new Consumer() {
                @Override
                public void accept(Object values) throws Exception {
                    // On success the whole list replaces whatever was bound under KEY_FONT_LIST.
                    applyFontList((List<TextFont>) values);
                }

                public void applyFontList(List<TextFont> values) throws Exception {
                    setBindingValue(KEY_FONT_LIST, values);
                }
            }, new Consumer() {
                @Override
                public void accept(Object t) throws Exception {
                    logError((Throwable) t);
                }

                public void logError(Throwable t) throws Exception {
                    // A failed request is only logged; nothing is published, so the list keeps its
                    // previous contents.
                    com.draratro.android.log.AppLogger.error(Log.getStackTraceString(t));
                }
            });
    }


    /**
     * Each call makes its own downloader, registers the listener on it, and only then calls
     * downloader.a().
     */
    void downloadFont(TextFont font) {
        com.gallavik.pin.module.edit.poster.element.a downloader = new com.gallavik.pin.module.edit.poster.element.a(font);
        downloader.a(new AbsResourceDownload.IDownloadListener<TextFont>() {
            @Override
            public void onDownloadFailed(TextFont data, Throwable e) {
                handleFailed(data, e);
            }

            @Override
            public void onDownloadSuccess(TextFont data) {
                handleDownloaded(data);
            }

            @Override
            public void onProgress(TextFont data, float progress) {
                handleProgress(data, progress);
            }

            // Progress updates are received but change nothing.
            public void handleProgress(TextFont data, float progress) {
            }

            public void handleDownloaded(TextFont data) {
                // The event fires before the list update, so the font is applied before its row is
                // rebound.
                fireEvent(VM_EVENT_DOWNLOAD_FONT_SUCCESS, font);
                // Publishes just this font, wrapped in UpdateSingle, under the same key as the
                // full list, not a new list.
                setBindingValue(KEY_FONT_LIST, UpdateSingle.of(font));
            }

            // Failures are dropped without a message; the row and the current font stay as they
            // were.
            public void handleFailed(TextFont data, Throwable e) {
            }
        });
        downloader.a();
    }
}
