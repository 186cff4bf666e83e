/*
 * Generic screen for editing one piece of user text against an UpdateUserTextViewModel. onCreate
 * fixes the order: initData sets maxLength and mInitialText, initView finds the input and styles
 * the header save button, then the input is bound to the view model's KEY_INPUT with the initial
 * text and the cursor moved to its end. The save button sends VIEW_EVENT_SAVE to the view model,
 * and its "vm_event_request" status decides whether the screen closes on success or toasts on
 * failure, while "vm_event_toast" messages show as short toasts. Subclasses override initData,
 * initView and bindVmEventHandler to supply limits, text and extra views.
 */
package com.weltezo.android.module.other.view;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.binding.TextBindings;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.module.other.viewmodel.UpdateUserTextViewModel;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.valuebinding.event.ViewClickEvent;
import com.gallavik.pin.R;
import com.gallavik.pin.component.LoadingDialogBinder;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

/**
 * 修改用户文本数据, 如昵称和简介
 */
public class UpdateUserTextActivity<T extends UpdateUserTextViewModel> extends WeltezoBaseActivity<T> {
    /**
     * Character cap applied by the LengthFilter in initView; subclasses must set it in initData,
     * since the base leaves it at 0, which lets no character through.
     */
    protected int maxLength;
    /**
     * Text placed in the input when the screen opens; the base sets "" and subclasses replace it
     * in initData.
     */
    protected String mInitialText;

    protected EditText mEtInput;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must come before initView, which reads maxLength, and before the bind, which
        // takes mInitialText.
        initData();
        initView();
        vm().bind(
                UpdateUserTextViewModel.KEY_INPUT,
                mInitialText,
                TextBindings.of(mEtInput));
        // Puts the cursor after the existing text, e.g. for "Tom" the selection index is 3;
        // skipped for an empty start.
        if (mInitialText != null && mInitialText.length() > 0) {
            mEtInput.setSelection(mEtInput.getText().toString().length());
        }

        // Handlers are registered last, once the views and bindings exist.
        bindVmEventHandler();
    }

    protected void initView() {
        mEtInput = findViewById(R.id.et_input);

        getHeaderView().setBackClickListener(v -> finish());
        getHeaderView().setEndTextVisibility(View.VISIBLE);
        getHeaderView().setEndText(R.string.header_end_text_save);
        TextView tvSave = getHeaderView().getEndTextView();
        // Save button styling: wrap-content height, 16dp by 7dp padding, theme background and
        // rounded corners.
        ViewGroup.LayoutParams paramsSave = tvSave.getLayoutParams();
        paramsSave.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        tvSave.setTextColor(getResources().getColor(R.color.default_text1));
        int paddingHorizontal = DensityUtil.dp2px(16);
        int paddingVertical = DensityUtil.dp2px(7);
        tvSave.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        tvSave.setBackgroundColor(getResources().getColor(R.color.primarytheme1));
        DrawableUtils.roundCorners(tvSave);
        // Clicks on the save text view reach the view model as VIEW_EVENT_SAVE, which starts the
        // save.
        vm().bindViewEvent(UpdateUserTextViewModel.VIEW_EVENT_SAVE, tvSave, new ViewClickEvent());
        // max length limit
        mEtInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(maxLength)
        });
        mEtInput.setEllipsize(TextUtils.TruncateAt.END);

        // Connects the view model's loading events to a dialog shown on this activity.
        LoadingDialogBinder loadingDialogBinder = new LoadingDialogBinder(vm(), this);
        loadingDialogBinder.bindEvents();
    }

    protected void initData() {
        mInitialText = "";
    }

    protected void bindVmEventHandler() {
        // Maps request status strings from the view model: success closes the screen, failure
        // shows a toast, and anything else, such as "vm_request_start", is ignored.
        vm().bindVmEventHandler("vm_event_request", (VmEventHandler<String>) status -> {
            switch (status) {
                case "vm_request_success":
                    finish();
                    break;
                case "vm_request_failure":
                    ToastUtils.showShort("修改昵称失败");
                    break;
                default:
                    break;
            }
        });
        vm().bindVmEventHandler("vm_event_toast", (VmEventHandler<String>) ToastUtils::showShort);
    }

    protected void inputEditRequestFocus() {
        KeyboardUtils.showKeyboardDelayed(mEtInput, this);
    }
}
