/*
 * Maps each UIState string that a SimplePageViewModel writes under KEY_UI_STATE to a ViewDelegate
 * view, and reloads the page when the error or empty view is clicked.
 */
package com.gallavik.pin.lib.base.component;

import android.view.View;

import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.gallavik.pin.lib.base.SimplePageViewModel;

public class StateViewBinder implements IStateViewClickListener {
  private SimplePageViewModel viewModel;
  private ViewDelegate viewDelegate;

  public StateViewBinder(ViewDelegate viewDelegate, SimplePageViewModel viewModel) {
    this.viewModel = viewModel;
    this.viewDelegate = viewDelegate;

    this.viewModel.bind(SimplePageViewModel.KEY_UI_STATE, new ValueObserver<String>() {
      @Override
      protected void onChanged(String state) {
        AppLogger.debug("state = %s", state);
        // Unknown strings fall to the default and change nothing; a null state would throw, as a
        // switch on a null String does.
        switch (state) {
          case UIState.LOADING:
            StateViewBinder.this.viewDelegate.showLoading();
            break;
          case UIState.SUCCESS:
            StateViewBinder.this.viewDelegate.showContent();
            break;
          case UIState.ERROR:
            StateViewBinder.this.viewDelegate.showEmpty();
            break;
          case UIState.EMPTY:
            StateViewBinder.this.viewDelegate.showError();
            break;
          default:
            break;
        }
      }
    });
  }

  @Override
  public void onErrorClick(View view) {
    // Both clicks call loadData, which writes LOADING first, so the delegate shows the loading
    // view before the new result arrives.
    viewModel.loadData();
  }

  @Override
  public void onEmptyClick(View view) {
    viewModel.loadData();
  }
}
