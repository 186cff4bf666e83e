/*
 * Drives a phone-number and verification-code login screen whose views, found in initView, are
 * bound in bindEvent to the view model's values and events. Text edits, send-code clicks and
 * editor done actions flow to the view model, and its error, countdown and send-enabled values
 * flow back into the views. When the view model fires its send-code-start event, startAnimator
 * morphs the send button into the resend label and slides the code field in. A keyboard height
 * observer lifts the input block while the keyboard is shown; it is created in onActivityCreated
 * and attached only between onStart and onStop.
 */
package com.gallavik.pin.module.user.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.uc.android.lib.valuebinding.binding.TextBindings;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEvents;

import com.au.vm.Binding;
import com.weltezo.android.module.other.view.WebViewActivity;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.valuebinding.ErrorMsgBinding;
import com.weltezo.android.widget.KeyboardHeightProvider;
import com.draratro.android.app.AppContext;
import com.gallavik.pin.R;
import com.gallavik.pin.component.LoadingDialogBinder;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;

public class VerifyCodeFragment<T extends VerifyCodeViewModel> extends
        com.gallavik.pin.lib.base.WeltezoBaseFragment<T> implements
        com.weltezo.android.widget.KeyboardHeightProvider.KeyboardHeightObserver {

    /**
     * Milliseconds for the send-to-resend morph and for the code field slide-in.
     */
    private static final int CODE_DURATION = 300;

    /**
     * Milliseconds for moving the input block when the keyboard opens or closes.
     */
    private static final int TRANSITION_DURATION = 200;

    /**
     * Upward offset in pixels (30dp, negated) for the input block while the keyboard is visible;
     * it is computed once, when the class is initialized.
     */
    private static final int TRANSITION_DISTANCE = -
            com.weltezo.android.util.DensityUtil.dpToPx(30);

    protected View mInputContainer;

    protected TextView mTvErrorMsg;

    protected TextView mTvSendCode;

    protected TextView mTvResendCode;

    protected ViewGroup mCodeContainer;

    protected EditText mEtPhone;

    protected EditText mEtCode;

    private KeyboardHeightProvider mKeyboardHeightProvider;

    private ValueAnimator mAnimator;

    private TextView mTvAgreement;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before bindEvent in onActivityCreated, because bindEvent reads the view fields
        // assigned here.
        initView(view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The provider is created only here, after onViewCreated, which is why initView's posted
        // start and onDestroy both check it for null.
        mKeyboardHeightProvider = new KeyboardHeightProvider(getActivity());
        bindEvent();
        new LoadingDialogBinder(vm(), getActivity()).bindEvents();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering only while started means keyboard changes during onStop..onStart do not move
        // the input block.
        mKeyboardHeightProvider.setKeyboardHeightObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mKeyboardHeightProvider.setKeyboardHeightObserver(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // May still be null if the fragment is destroyed before onActivityCreated ran.
        if (mKeyboardHeightProvider != null) {
            mKeyboardHeightProvider.close();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void initView(View rootView) {
        mTvErrorMsg = rootView.findViewById(R.id.tv_error_msg);
        mTvSendCode = rootView.findViewById(R.id.tv_send_code);
        mTvResendCode = rootView.findViewById(R.id.tv_resend);
        mCodeContainer = rootView.findViewById(R.id.code_container);
        mEtPhone = rootView.findViewById(R.id.et_phone);
        mEtCode = rootView.findViewById(R.id.et_code);
        mInputContainer = rootView.findViewById(R.id.input_container);
        mTvAgreement = rootView.findViewById(R.id.tv_agreement);
        // Any touch on the root hides the keyboard; returning false leaves the event unconsumed,
        // so normal touch handling still runs.
        rootView.setOnTouchListener((v, event) -> {
            KeyboardUtils.hideKeyboard(getActivity());
            return false;
        });
        initAgreementTextView();
        ViewUtils.setBackgroundKeepPadding(mCodeContainer,
                DrawableUtils.createSolidDrawable(getResources().getColor(R.color.primarytheme1)
                        , DensityUtil.dpToPx(24)));
        // Starts disabled; it is re-enabled only when the view model sets KEY_SEND_CODE_ENABLED to
        // true for a valid phone number.
        setCodeContainerEnable(false);
        // Posted so it runs later on the main thread; the provider is created in
        // onActivityCreated, so the null check skips start if it does not exist yet.
        mEtPhone.post(() -> {
            if (mKeyboardHeightProvider != null) {
                mKeyboardHeightProvider.start();
            }
        });
    }

    /**
     * Called through SendCodeEnabledBinding whenever the bound boolean changes; disabling dims the
     * whole code container to half opacity and also disables the send text.
     */
    private void setCodeContainerEnable(boolean enabled) {
        if (enabled) {
            mCodeContainer.setEnabled(true);
            mCodeContainer.setAlpha(1f);
            mTvSendCode.setEnabled(true);
        } else {
            mCodeContainer.setEnabled(false);
            mCodeContainer.setAlpha(0.5f);
            mTvSendCode.setEnabled(false);
        }
    }

    /**
     * Waits 100 ms on the decor view before showing the keyboard for the phone field; the null
     * check covers the field being cleared by then.
     */
    protected void phoneEditRequestFocus() {
        getActivity().getWindow().getDecorView().postDelayed(() -> {
            if (mEtPhone != null) {
                KeyboardUtils.showKeyboard(mEtPhone, getContext());
            }
        }, 100);
    }

    protected void bindEvent() {
        vm().bind(VerifyCodeViewModel.KEY_ERROR_MSG,
                new ErrorMsgBinding(mTvErrorMsg));
        vm().bind(VerifyCodeViewModel.KEY_PHONE, TextBindings.of(mEtPhone));
        vm().bind(VerifyCodeViewModel.KEY_CODE, TextBindings.of(mEtCode));
        vm().bind(VerifyCodeViewModel.KEY_COUNT_DOWN, TextBindings.of(mTvResendCode));
        // The initial value false matches the disabled state set in initView, and this binding
        // toggles the whole code container, not just the send text.
        vm().bind(VerifyCodeViewModel.KEY_SEND_CODE_ENABLED,
                new VerifyCodeFragment.SendCodeEnabledBinding(mTvSendCode, false));
        vm().bindViewEvent(VerifyCodeViewModel.VIEW_EVENT_PHONE_CHANGED, mEtPhone, ViewEvents.TEXT_CHANGED);
        vm().bindViewEvent(VerifyCodeViewModel.VIEW_EVENT_CODE_CHANGED, mEtCode, ViewEvents.TEXT_CHANGED);
        // Send and resend clicks fire the same event; the view model ignores it while its
        // countdown is running.
        vm().bindViewEvent(VerifyCodeViewModel.VIEW_EVENT_SEND_CODE, mTvSendCode, ViewEvents.CLICK);
        vm().bindViewEvent(VerifyCodeViewModel.VIEW_EVENT_SEND_CODE, mTvResendCode, ViewEvents.CLICK);
        vm().bindVmEventHandler("vm_event_toast", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                showToast((String) data);
            }

            public void showToast(String msg) {
                ToastUtils.showShort(msg);
            }
        });
        // The resend label is made visible at alpha 0 so startAnimator can fade it in as the send
        // text fades out.
        vm().bindVmEventHandler(VerifyCodeViewModel.VM_EVENT_SEND_CODE_START, data -> {
            mTvResendCode.setAlpha(0);
            mTvResendCode.setVisibility(View.VISIBLE);
            mCodeContainer.setBackgroundResource(R.drawable.bg_login_edittext);
            startAnimator();
        });
        // The keyboard done key on the phone field requests a code, and on the code field submits
        // the code for checking.
        new Binding(this)
                .bindEditorDoneAction(mEtPhone, vm()::onPhoneEditDonePressed)
                .bindEditorDoneAction(mEtCode, vm()::onVerifyCodeEditDonePressed);
    }

    /**
     * Both text sizes interpolate in pixels from the send text's current size down to 13dp, and
     * each view travels along the offset between their screen positions. Example: with the send
     * text at x=100 and the resend label at x=300, x is -200, so the send text moves from 0 to
     * +200 while the resend label moves from -200 to 0. At the end the send text sits where the
     * resend label is, and the label sits in its own place.
     */
    private void startAnimator() {
        float startTextSize = mTvSendCode.getTextSize();
        float endTextSize = DensityUtil.dpToPx(13);

        int[] startLocation = new int[2];
        int[] endLocation = new int[2];
        // Positions are read once before the animator starts, so the offsets stay fixed for the
        // whole animation.
        mTvSendCode.getLocationOnScreen(startLocation);
        mTvResendCode.getLocationOnScreen(endLocation);
        mAnimator = ValueAnimator.ofFloat(0, 1);
        mAnimator.setDuration(CODE_DURATION);
        mAnimator.addUpdateListener(animator -> {
            float value = (float) animator.getAnimatedValue();
            mTvSendCode.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    startTextSize - (startTextSize - endTextSize) * value);
            mTvResendCode.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    startTextSize - (startTextSize - endTextSize) * value);
            mTvSendCode.setAlpha(1 - value);
            mTvResendCode.setAlpha(value);

            int x = startLocation[0] - endLocation[0];
            int y = startLocation[1] - endLocation[1];
            mTvSendCode.setTranslationX(-x * value);
            mTvSendCode.setTranslationY(-y * value);
            mTvResendCode.setTranslationX(x * (1 - value));
            mTvResendCode.setTranslationY(y * (1 - value));
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // GONE at the end, after the alpha reaches 0, so the faded send text no longer
                // takes space or clicks.
                mTvSendCode.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mTvSendCode.setTextColor(ContextCompat
                        .getColor(AppContext.getContext(), R.color.default_gray30));
                mTvResendCode.setTranslationX(endLocation[0] - startLocation[0]);
            }
        });
        mAnimator.start();
        // The code field appears one text-view height below its place and slides up over the same
        // duration, then takes focus for input.
        mEtCode.setVisibility(View.VISIBLE);
        int distance = getResources().getDimensionPixelOffset(R.dimen.login_text_view_height);
        mEtCode.setTranslationY(distance);
        mEtCode.animate().setDuration(CODE_DURATION).translationY(0).start();
        mEtCode.requestFocus();
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        // A height of 0 means the keyboard is hidden, so the block returns to its resting
        // position.
        if (height == 0) {
            mInputContainer.animate().translationY(0).setDuration(TRANSITION_DURATION).start();
        } else {
            // Skips restarting the animation when repeated non-zero heights arrive and the block
            // is already at the target offset.
            if (mInputContainer.getTranslationY() != TRANSITION_DISTANCE) {
                mInputContainer
                        .animate()
                        .translationY(TRANSITION_DISTANCE)
                        .setDuration(TRANSITION_DURATION)
                        .start();
            }
        }
    }

    /**
     * Adapts the boolean stored at KEY_SEND_CODE_ENABLED to setCodeContainerEnable, so each new
     * value updates the container and the send text together.
     */
    private class SendCodeEnabledBinding extends ValueBinding<TextView, Boolean> {

        public SendCodeEnabledBinding(TextView view, Boolean value) {
            super(view, value, null, new ValueBinding.ValueConsumer<TextView, Boolean>() {
                @Override
                public void consume(TextView view, Boolean value) {
                    setCodeContainerEnable(value);
                }
            });
        }
    }

    /**
     * Builds the agreement sentence with two clickable spans. The LinkMovementMethod is needed for
     * the spans to receive clicks, and the transparent highlight color hides the press highlight.
     */
    private void initAgreementTextView() {
        SpannableStringBuilder sp = new SpannableStringBuilder();
        sp.append("输入验证码即代表您已经同意 ");
        String userAgreement = getString(R.string.setting_user_agreement);
        sp.append(userAgreement, getLinkSpannable(userAgreement, "https://www.service.example/terms/userSLA"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.append(" 和 ");
        String userPrivacy = getString(R.string.setting_privacy_policy);
        sp.append(userPrivacy, getLinkSpannable(userPrivacy, "https://www.service.example/terms/privacy"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.append(" 并登录注册");
        mTvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        mTvAgreement.setHighlightColor(Color.TRANSPARENT);
        mTvAgreement.setText(sp);
    }

    /**
     * The span opens a web page titled with the link text; updateDrawState keeps the superclass
     * link styling and then replaces its color.
     */
    private ClickableSpan getLinkSpannable(final String text, final String url) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.openWebViewActivity(getContext(), text, url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(AppContext.getContext(), R.color.textColorSecondary_30));
            }
        };
    }


    /**
     * Cancelling a started animator runs its end callback, so the send text is hidden before the
     * listeners are removed; the reference is then dropped so no callbacks reach the destroyed
     * views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAnimator != null) {
            if (mAnimator.isStarted()) {
                mAnimator.cancel();
            }
            mAnimator.removeAllListeners();
            mAnimator.removeAllUpdateListeners();
            mAnimator = null;
        }
    }
}
