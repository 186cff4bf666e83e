/*
 * Shows a centred, dimmed success dialog for a published article, filled from an
 * ActivityHashTagInfo passed in the arguments. The OK button dismisses it, and a missing argument
 * dismisses it at once. Otherwise the prompt text is shown and the cover URL is loaded into the
 * image with Glide, with ic_mailbox as placeholder.
 */
package com.weltezo.android.notification;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.weltezo.android.polo.ActivityHashTagInfo;
import com.weltezo.android.util.ViewUtils;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;

/**
 * 发步文章成功弹窗
 */
public class PublishArticleSuccessAlertDialogFragment extends WeltezoBaseDialogFragment {

    /**
     * Key for the ActivityHashTagInfo parcelable read in onViewCreated.
     */
    public static final String EXTRA_ACTIVITY_HASH_TAG = "extra_activity_hash_tag";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        lp.gravity = Gravity.CENTER;
        // With FLAG_DIM_BEHIND set, dimAmount 0.3 darkens the content behind the dialog by 30%; 0
        // would leave it undimmed.
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.dimAmount = 0.3f;

        window.setAttributes(lp);
        // Taps outside the window do not dismiss the dialog.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtils.setThrottledClickListener(view.findViewById(R.id.btn_ok), v -> dismiss());

        // getParcelable gives null when the key is absent; that case is handled just below.
        ActivityHashTagInfo hashTagInfo = getArgumentsSafe().getParcelable(EXTRA_ACTIVITY_HASH_TAG);

        if (hashTagInfo == null) {
            // The OK listener is already set; returning here leaves the prompt text and image
            // unbound.
            dismiss();
            return;
        }

        ((TextView) view.findViewById(R.id.tv_prompt_text)).setText(hashTagInfo.promptText);
        ((RequestBuilder) Glide.with(getContext()).load(hashTagInfo.coverUrl)
                .placeholder(R.drawable.ic_mailbox))
                .into((ImageView) view.findViewById(R.id.iv_image));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_publish_article_success_alert;
    }
}
