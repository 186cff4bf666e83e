/*
 * Shows a centered consent dialog that cannot be cancelled and whose body text carries two
 * tappable links, each opening an agreement page in a web view activity. onCreateDialog sizes and
 * dims the window before any view exists, then onViewCreated rounds the container, enables link
 * taps in the text and wires the two buttons. Declining dismisses the dialog and then finishes
 * every activity held by ActivityManager. Accepting stores true under "privacy_dialog_popuped" in
 * preferences before dismissing.
 */
package com.gallavik.pin.auth;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltezo.android.module.other.view.WebViewActivity;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.SpUtils;
import com.weltezo.android.util.SpanUtils;
import com.weltezo.android.util.ViewUtils;
import com.melbelio.easylib.manager.ActivityManager;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;

public class PrivacyDialogFragment extends WeltezoBaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // A transparent window background keeps the window's own rectangular frame from showing
        // behind the container that onViewCreated rounds.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Width is fixed at 315 dp converted to pixels, while height follows the content. Because
        // FLAG_DIM_BEHIND is set, a dimAmount of 0.3 darkens the screen behind the dialog.
        layoutParams.width = DensityUtil.dpToPx(315.0F);
        layoutParams.dimAmount = 0.3f;
        window.setAttributes(layoutParams);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_privacy;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Together with setCanceledOnTouchOutside(false) in onCreateDialog, this stops both
        // outside taps and the back key from closing the dialog, so it can only be left through
        // one of the two buttons.
        setCancelable(false);
        DrawableUtils.roundCorners(view.findViewById(R.id.ll_container), DensityUtil.dpToPx(12.0F));
        TextView tvContent = view.findViewById(R.id.tv_content);
        // LinkMovementMethod is what lets the ClickableSpans in the content receive taps. A
        // highlight color of 0 is fully transparent, so a pressed link shows no background.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setHighlightColor(0);
        tvContent.setText(makeContent());

        // The throttled listeners ignore rapid repeat taps. Declining dismisses the dialog first
        // and then finishes all activities that ActivityManager tracks.
        ViewUtils.setThrottledClickListener(view.findViewById(R.id.tv_not_allowed), v -> {
           dismiss();
           ActivityManager.getInstance().finishAll();
        });
        ViewUtils.setThrottledClickListener(view.findViewById(R.id.tv_allowed), v -> {
            // The flag is written only on acceptance, so declining leaves any earlier value
            // untouched.
            SpUtils.putBoolean(getContext(), "privacy_dialog_popuped", true);
            dismiss();
        });
    }

    private CharSequence makeContent() {
        int linkColor = getResources().getColor(R.color.primarytheme2);
        // Each bracketed title is followed by click() with a PrivacyLinkSpan that opens a web view
        // titled with the matching settings string. Both spans share one link color, read once
        // from the theme resource.
        return SpanUtils.create("请你务必审填阅读、充分理解“用户协议”和“隐私政策”各条款，包括但不限于：为了向你提供内容分享等服务，我们需要收集你的设备信息、操作日志等个人信息。\n" +
                "你可阅读")
                .append("《用户协议》").click(new PrivacyLinkSpan(linkColor, () -> {
                     WebViewActivity.openWebViewActivity(getContext(), getString(R.string.setting_user_agreement), "https://www.app.example/legal/userSLA");
                }))
                .append("和")
                .append("《隐私政策》")
                .click(new PrivacyLinkSpan(linkColor, () -> {
                    WebViewActivity.openWebViewActivity(getContext(), getString(R.string.setting_privacy_policy), "https://www.app.example/legal/privacy");
                }))
                .append("了解详细信息。如你同意，请点击“同意”开始接受我们的服务")
                .build();

    }

    /**
     * Draws link text in the given color with the default underline turned off. A null action
     * makes a tap do nothing.
     */
    private static class PrivacyLinkSpan extends ClickableSpan {
        private int color;
        private Runnable action;

        public PrivacyLinkSpan(int color, Runnable action) {
            this.color = color;
            this.action = action;
        }

        @Override
        public void onClick(@NonNull View view) {
            if(action != null) action.run();
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
