/*
 * Abstract view model for a phone plus verification-code flow; subclasses supply the send and
 * check requests and the page name used in stats. View-event handlers registered in the
 * constructor validate the bound phone and code. Sending a code fires a start event, starts a
 * countdown from 60 to 0 seconds, and requests the code with the encrypted phone. Checking a code
 * fires request-state events and then success or phone-not-exist events. The isCountDown flag, set
 * when the timer starts and cleared when it completes or is disposed, blocks repeat sends, and
 * failures become an error hint under KEY_ERROR_MSG or a toast event.
 */
package com.gallavik.pin.module.user.login;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.weltezo.android.manager.SecurityGuardHelper;
import com.weltezo.android.util.ValidationUtils;
import com.draratro.android.http.HttpException;
import com.draratro.android.http.Response;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.R;
import com.gallavik.pin.module.user.login2.UserLoginUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public abstract class VerifyCodeViewModel extends BaseViewModel {

    public static final String VIEW_EVENT_PHONE_CHANGED = "view_event_phone_changed";
    public static final String VIEW_EVENT_CODE_CHANGED = "view_event_code_changed";
    public static final String VIEW_EVENT_SEND_CODE = "view_event_send_code";
    public static final String VIEW_EVENT_CHECK_CODE_VALID = "view_event_check_code_valid";

    public static final String VM_EVENT_SEND_CODE_START = "vm_event_send_code_start";
    public static final String VM_EVENT_SEND_CODE_SUCCESS = "vm_event_send_code_success";

    public static final String VM_EVENT_PHONE_NOT_EXIST = "vm_event_phone_not_exist";
    public static final String VM_EVENT_CHECK_CODE_SUCCESS = "vm_event_check_code_success";

    public static final String KEY_ERROR_MSG = "key_error_msg";
    public static final String KEY_SEND_CODE_ENABLED = "key_send_code_enabled";
    public static final String KEY_COUNT_DOWN = "key_resend_code";
    public static final String KEY_PHONE = "key_phone";
    public static final String KEY_CODE = "code";
    public static final String KEY_CHECK_CODE_VALID_ENABLED = "key_check_code_valid_enabled";

    private Disposable mCountDownDisposable;
    private boolean isCountDown;

    public VerifyCodeViewModel(@NonNull Application application) {
        super(application);
        // Registered in the constructor so the handlers exist before any view binds these event
        // names.
        registerViewEventHandlers();
    }

    private void registerViewEventHandlers() {
        bindViewEventHandler(VIEW_EVENT_PHONE_CHANGED, (view, arg) -> {
            // Recomputed on every phone edit, so the send control follows whether the current text
            // is a valid phone number.
            setBindingValue(KEY_SEND_CODE_ENABLED, ValidationUtils.isPhoneNumber(getPhone()));
        });

        bindViewEventHandler(VIEW_EVENT_CODE_CHANGED, (view, arg) -> {
            String phone = getPhone();
            String code = getCode();
            setBindingValue(KEY_CHECK_CODE_VALID_ENABLED,
                    (ValidationUtils.isPhoneNumber(phone) && ValidationUtils.isVerificationCode(code)));
            // Submits automatically as soon as both values are valid, without waiting for the done
            // key.
            if (ValidationUtils.isPhoneNumber(phone)
                    && ValidationUtils.isVerificationCode(code)) {
                onVerifyCodeEditDonePressed(null);
            }
        });

        bindViewEventHandler(VIEW_EVENT_SEND_CODE, (view, arg) -> {
            // Reuses the done-key path, so a click and the keyboard share the same phone
            // validation.
            onPhoneEditDonePressed(null);
        });

        bindViewEventHandler(VIEW_EVENT_CHECK_CODE_VALID, (view, arg) -> {
        });
    }

    /**
     * 校验手机号并发送验证码
     *
     * @param view 触发事件的视图，可为 null
     * @return 始终返回 true
     */
    public boolean onPhoneEditDonePressed(View view) {
        String phone = getPhone();
        // An invalid number only sets the hint; no request is made.
        if (!ValidationUtils.isPhoneNumber(phone)) {
            setHintMsg(getString(R.string.phone_invalid));
        } else {
            getVerifyCode(phone);
        }
        return true;
    }

    /**
     * 验证验证码是否正确
     *
     * @param view 触发事件的视图，可为 null
     * @return 始终返回 true
     */
    public boolean onVerifyCodeEditDonePressed(View view) {
        String phone = getPhone();
        String code = getCode();
        if (!ValidationUtils.isPhoneNumber(phone)) {
            setHintMsg(getString(R.string.phone_invalid));
        } else if (!ValidationUtils.isVerificationCode(code)) {
            setHintMsg(getString(R.string.verify_code_invalid));
        } else {
            checkVerityCode(phone, code);
        }
        return true;
    }

    @SuppressLint({"CheckResult", "AutoDispose"})
    private void getVerifyCode(String phone) {
        // While a countdown is active, a repeated send does nothing: no stat, no start event, no
        // request.
        if (isCountDown) {
            return;
        }
        clickSendCodeStat();
        fireEvent(VM_EVENT_SEND_CODE_START);
        // The timer starts before the request, so isCountDown already blocks a second tap while
        // the request is in flight.
        startCountDownTimer();
        // The subclass request receives the phone encrypted, runs on the io scheduler, and
        // delivers its result on the main thread.
        getVerifyCodeObservable(SecurityGuardHelper.getInstance().encrypt(phone))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindUntilDestroy())
                .subscribe((Consumer<Response>) userLoginResponse -> {
                            fireEvent(VM_EVENT_SEND_CODE_SUCCESS);
                            sendCodeSucStat();
                        }, throwable -> {
                            AppLogger.error("getVerifyCode = " + Log.getStackTraceString(throwable));
                            dealThrowable(throwable);
                            // Disposing clears isCountDown through doOnDispose, so the user can
                            // retry at once; the label is reset here because onComplete does not
                            // run after dispose.
                            cancelCountDownTimer();
                            setBindingValue(KEY_COUNT_DOWN, getString(R.string.resend_code));
                        }
                );
    }

    @SuppressLint({"CheckResult", "AutoDispose"})
    private void checkVerityCode(String phone, String verifyCode) {
        clickCheckCodeStat();
        // Marks the start of the check request; each outcome below fires success or failure under
        // the same event key.
        fireEvent("vm_event_request", "vm_request_start");
        checkVerifyCodeObservable(SecurityGuardHelper.getInstance().encrypt(phone), verifyCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindUntilDestroy())
                .subscribe(
                        (Consumer<Response<Object>>) response -> {
                            AppLogger.info("checkVerityCode success" + response);
                            handleCheckVerityCode(response);
                        },
                        throwable -> {
                            AppLogger.error("checkVerityCode = " + Log.getStackTraceString(throwable));
                            handleCheckVerityCodeThrowable(throwable);
                        }
                );
    }

    protected void handleCheckVerityCodeThrowable(Throwable throwable) {
        // A not-registered phone is not treated as a failure; isPhoneNotRegister has already fired
        // the success events.
        if (!isPhoneNotRegister(throwable)) {
            fireEvent("vm_event_request", "vm_request_failure");
            dealThrowable(throwable);
        }
    }

    /**
     * Has side effects. When the API error code equals CODE_PHONE_NOT_EXIST, it fires request
     * success and the phone-not-exist event and records a check-code success stat, then returns
     * true so the caller skips error handling.
     */
    protected boolean isPhoneNotRegister(Throwable throwable) {
        if (Response.CODE_PHONE_NOT_EXIST == HttpException.getAPIErrorCode(throwable)) {
            fireEvent("vm_event_request", "vm_request_success");
            fireEvent(VM_EVENT_PHONE_NOT_EXIST);
            checkCodeSucStat(pageName());
            return true;
        }
        return false;
    }

    @SuppressLint({"CheckResult", "AutoDispose"})
    private void startCountDownTimer() {
        isCountDown = true;
        // Emits 1..61, the first at once and then one per second, so 61 - aLong shows 60 down to
        // 0. After the last tick, at about 60 s, onComplete restores the resend text.
        mCountDownDisposable = Observable
                .intervalRange(1, 61, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        AppLogger.info("doOnDispose");
                        // On dispose, onComplete is skipped, so the flag must be cleared here as
                        // well for sending to work again.
                        isCountDown = false;
                    }
                })
                .subscribe(
                        aLong -> {
                            AppLogger.info("CountDownTimer = %d", 61 - aLong);
                            setBindingValue(
                                    KEY_COUNT_DOWN,
                                    String.format(getString(R.string.resend_code_with_timer), (61 - aLong))
                            );
                        },
                        throwable -> {
                            AppLogger.error(Log.getStackTraceString(throwable));
                        },
                        () -> {
                            AppLogger.info("startCountDownTimer  complete");
                            setBindingValue(KEY_COUNT_DOWN, getString(R.string.resend_code));
                            isCountDown = false;
                        }
                );
    }

    private void cancelCountDownTimer() {
        // The disposable is null before the first send; the isDisposed check skips a finished or
        // already cancelled timer.
        if (mCountDownDisposable != null && !mCountDownDisposable.isDisposed()) {
            mCountDownDisposable.dispose();
        }
    }

    private void dealThrowable(Throwable throwable) {
        // The API error code is mapped to a message. A non-empty message is shown as the inline
        // hint; otherwise a generic message goes out through the toast event that the fragment
        // shows.
        int apiErrorCode = HttpException.getAPIErrorCode(throwable);
        String errMsg = UserLoginUtil.getErrorMessage(apiErrorCode);
        if (!TextUtils.isEmpty(errMsg)) {
            setHintMsg(errMsg);
        } else {
            fireEvent("vm_event_toast", getString(R.string.error_sth_wrong));
        }
    }

    private void setHintMsg(String msg) {
        setBindingValue(KEY_ERROR_MSG, msg);
    }

    /**
     * Default success handling; subclasses can override it to act on the response.
     */
    protected void handleCheckVerityCode(Response response) {
        fireEvent("vm_event_request", "vm_request_success");
        fireEvent(VM_EVENT_CHECK_CODE_SUCCESS);
    }

    public String getPhone() {
        // Returns the value bound to the phone field, which the fragment binds in both directions.
        return getBindingValue(KEY_PHONE);
    }

    public String getCode() {
        return getBindingValue(KEY_CODE);
    }

    /**
     * Receives the already encrypted phone; each subscription performs one send request.
     */
    protected abstract Observable<Response> getVerifyCodeObservable(String phone);

    protected abstract String pageName();

    protected abstract <T> Observable<Response<T>> checkVerifyCodeObservable(String phone, String verifyCode);

    private void clickSendCodeStat() {
        StatUtil.clickEvent(pageName(), "send_code").send();
    }

    private void sendCodeSucStat() {
        StatUtil.resultEvent(pageName(), "sendcode_suc").send();
    }

    private void clickCheckCodeStat() {
        StatUtil.clickEvent(pageName(), "check_code").send();
    }

    /**
     * Takes the page name as an argument, unlike the private stat helpers that call pageName()
     * themselves.
     */
    public final void checkCodeSucStat(String pageName) {
        StatUtil.resultEvent(pageName, "checkcode_suc").send();
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // The countdown subscription is held only by mCountDownDisposable, so it is disposed here
        // to stop ticks after the view model is cleared.
        cancelCountDownTimer();
    }
}
