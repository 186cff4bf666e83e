/*
 * Shows and hides a loading dialog for an activity, driven by request-state strings that the view
 * model emits under "vm_event_request". bindEvents must be called before those events arrive. The
 * start state shows the dialog and stores it, and a success or failure state dismisses the stored
 * dialog.
 */
package com.gallavik.pin.component;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.util.DialogUtils;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;

public class LoadingDialogBinder {

    private BaseViewModel viewModel;
    private AlertDialog loadingDialog;
    private Activity activity;

    public LoadingDialogBinder(BaseViewModel viewModel, Activity activity) {
        this.viewModel = viewModel;
        this.activity = activity;
    }

    public void bindEvents() {
        viewModel.bindVmEventHandler("vm_event_request", (VmEventHandler<String>) this::onRequestState);
    }

    private void onRequestState(String state) {
        AppLogger.log("state = %s", state);
        // Any state other than the three listed cases is only logged. A second start before a
        // finish overwrites the stored reference, so only the newest dialog is the one dismissed
        // later.
        switch (state) {
            case "vm_request_start":
                loadingDialog = DialogUtils.showLoading(activity);
                break;
            case "vm_request_success":
            case "vm_request_failure":
                DialogUtils.dismissDialog(loadingDialog);
                break;
        }
    }
}
