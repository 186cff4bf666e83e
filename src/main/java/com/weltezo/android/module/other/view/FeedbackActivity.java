/*
 * Collects feedback text and an optional QQ contact, and turns the header's end text into a submit
 * button. The view model does the work: it gets the submit click and the bound input and error
 * fields, and it reports back on two event channels. One channel closes the screen after a
 * successful request, and the other shows toasts. LoadingDialogBinder ties a loading dialog to the
 * view model's events.
 */
package com.weltezo.android.module.other.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.binding.TextBindings;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.module.other.viewmodel.FeedbackViewModel;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.valuebinding.ErrorMsgBinding;
import com.weltezo.android.valuebinding.event.ViewClickEvent;
import com.gallavik.pin.R;
import com.gallavik.pin.component.LoadingDialogBinder;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

public class FeedbackActivity extends WeltezoBaseActivity<FeedbackViewModel> {

    private EditText mEdFeedback;
    private EditText mEdQQ;
    private TextView mTvErrorMsg;

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDarkBackground();
        getHeaderView().setBackClickListener(v -> finish());

        // The header's end text is restyled into a rounded, padded submit button whose height fits
        // its text.
        getHeaderView().setEndTextVisibility(View.VISIBLE);
        getHeaderView().setEndText(R.string.header_end_text_submit);

        TextView tvEnd = getHeaderView().getEndTextView();
        tvEnd.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        tvEnd.setTextColor(getResources().getColor(R.color.default_text1));
        int hPadding = DensityUtil.dp2px(16f);
        int vPadding = DensityUtil.dp2px(7f);
        tvEnd.setPadding(hPadding, vPadding, hPadding, vPadding);
        tvEnd.setBackgroundColor(getResources().getColor(R.color.primarytheme1));
        DrawableUtils.roundCorners(tvEnd);
        // The click goes to the view model as the submit event; this activity never reads the
        // inputs itself.
        vm().bindViewEvent("view_event_submit", tvEnd, new ViewClickEvent());

        getViewDelegate().setText(R.id.tv_contact_qq, getString(R.string.setting_contact_qq, getString(R.string.setting_qq_group)));

        mEdFeedback = findViewById(R.id.et_feedback);
        mEdQQ = findViewById(R.id.et_qq);
        mTvErrorMsg = findViewById(R.id.tv_error_msg);

        // Both edit texts are bound to keys, so the view model sees their text, and error messages
        // reach mTvErrorMsg through ErrorMsgBinding.
        vm().bind("key_feedback", TextBindings.of(mEdFeedback));
        vm().bind("key_qq", TextBindings.of(mEdQQ));
        vm().bind("key_error_msg", new ErrorMsgBinding(mTvErrorMsg));
        new LoadingDialogBinder(vm(), this).bindEvents();

        // Only "vm_request_success" closes the screen; any other message on this channel is
        // ignored.
        vm().bindVmEventHandler("vm_event_request", (VmEventHandler<String>) message -> {
            switch (message){
                case "vm_request_success":
                    finish();
                    break;
                default:
                    break;
            }
        });

        // Whatever text the view model sends on this channel is shown as a short toast.
        vm().bindVmEventHandler("vm_event_toast", (VmEventHandler<String>) message -> {
            ToastUtils.showShort(message);
        });
    }
}
