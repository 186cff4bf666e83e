/*
 * Submits user feedback: the view fires VIEW_EVENT_SUBMIT, which reads the bound KEY_FEEDBACK and
 * KEY_QQ texts, checks that the feedback is not empty and sends both through FeedbackModel.
 * Progress goes out as "vm_event_request" status events (start, success, failure) and messages as
 * "vm_event_toast". Validation and network errors also land in KEY_ERROR_MSG for the view to show.
 */
package com.weltezo.android.module.other.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.weltezo.android.module.other.FeedbackModel;
import com.weltezo.android.polo.FeedbackResponse;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class FeedbackViewModel extends BaseViewModel {

    public static final String KEY_FEEDBACK = "key_feedback";
    public static final String KEY_QQ = "key_qq";
    public static final String KEY_ERROR_MSG = "key_error_msg";

    public static final String VIEW_EVENT_SUBMIT = "view_event_submit";

    private FeedbackModel mFeedbackModel;

    public FeedbackViewModel(@NonNull Application application) {
        super(application);
        registerViewEventHandler();
        mFeedbackModel = new FeedbackModel();
    }

    private void registerViewEventHandler() {
        bindViewEventHandler(VIEW_EVENT_SUBMIT, (model, source) -> submitFeedback());
    }

    @SuppressLint("CheckResult")
    private void submitFeedback() {
        // Both bindings are cast to String and trimmed, so the view must bind KEY_FEEDBACK and
        // KEY_QQ to non-null strings before a submit.
        String feedback = ((String) getBindingValue(KEY_FEEDBACK)).trim();
        String qq = ((String) getBindingValue(KEY_QQ)).trim();
        // Whitespace-only feedback trims to empty and stops here with an error message and no
        // request events; an empty KEY_QQ value is still sent.
        if (TextUtils.isEmpty(feedback)) {
            setBindingValue(KEY_ERROR_MSG, getString(R.string.error_msg_not_null));
            return;
        }

        fireEvent("vm_event_request", "vm_request_start");
        // The request runs on the io scheduler and the callbacks on the main thread, where the
        // binding and event calls below run.
        mFeedbackModel.submit(feedback, qq).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<FeedbackResponse>) feedbackResponse -> {
                            // A response that arrives but is not successful reports failure and a
                            // toast, without setting KEY_ERROR_MSG.
                            if (feedbackResponse.isSuccessful()) {
                                AppLogger.log("反馈意见提交成功");
                                fireEvent("vm_event_request", "vm_request_success");
                                fireEvent("vm_event_toast", getString(R.string.feedback_success));
                            } else {
                                fireEvent("vm_event_request", "vm_request_failure");
                                fireEvent("vm_event_toast", getString(R.string.feedback_failure));
                            }
                            AppLogger.log("FeedbackResponse = %s", feedbackResponse);
                        },
                        (Consumer<Throwable>) throwable -> {
                            // Network or other stream errors: logs the stack trace, then reports
                            // failure as a status, an error message and a toast.
                            AppLogger.logError(Log.getStackTraceString(throwable));
                            fireEvent("vm_event_request", "vm_request_failure");
                            setBindingValue(KEY_ERROR_MSG, getString(R.string.error_sth_wrong));
                            fireEvent("vm_event_toast", getString(R.string.feedback_failure));
                        });
    }

}
