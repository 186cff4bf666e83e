/*
 * Drives a page through loading, success, empty and error states by writing a UIState string under
 * KEY_UI_STATE. A subclass supplies the data stream in loadDataImpl, and loadData runs it on the
 * io scheduler and handles results on the main thread. isEmptyData then picks SUCCESS or EMPTY,
 * and views bound to the key, such as StateViewBinder, react to each write.
 */
package com.gallavik.pin.lib.base;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.lib.base.component.UIState;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.Collection;
import java.util.List;

/**
 * 代表有四种状态的页面UI
 * <ul>
 * <li>加载中 loading
 * <li>加载失败 error
 * <li>加载成功 success
 * <li>加载空数据 empty
 * </ul>
 * <p>
 * 通过绑定一个Key为 key_ui_state ，值为 {@link UIState} 来实现 加载中、加载失败和加载为空
 */
public abstract class SimplePageViewModel<T> extends BaseViewModel {
  public static final String KEY_UI_STATE = "key_ui_state";

  public SimplePageViewModel(@NonNull Application application) {
    super(application);
  }

  public void loadData() {
    // LOADING is written before subscribing, so a retry from the error or empty view shows the
    // loading view again.
    setBindingValue(KEY_UI_STATE, UIState.LOADING);
    loadDataImpl()
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .as(bindUntilDestroy())
        .subscribe(new Consumer<T>() {
          @Override
          public void accept(T result) throws Exception {
            // Each emitted item rewrites the state, so a stream that emits several items ends in
            // whatever the last one decided.
            if (isEmptyData(result)) {
              //数据为空
              setBindingValue(KEY_UI_STATE, UIState.EMPTY);
            } else {
              setBindingValue(KEY_UI_STATE, UIState.SUCCESS);
            }
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            AppLogger.error(Log.getStackTraceString(throwable));
            setBindingValue(KEY_UI_STATE, UIState.ERROR);
            // Besides the state, an "error" value is written under vm_event_request.
            setBindingValue("vm_event_request", "error");
          }
        });
  }

  /**
   * Only a List can count as empty; any other type, and null (which is not an instance of List),
   * yields false and so SUCCESS.
   */
  protected boolean isEmptyData(T result) {
    if (result instanceof List) {
      return CollectionUtil.isEmpty((Collection<?>) (List<?>) result);
    }
    return false;
  }

  @NonNull
  protected abstract Observable<T> loadDataImpl();
}
