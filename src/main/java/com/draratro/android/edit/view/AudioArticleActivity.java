/*
 * Shows no page of its own: on create it checks that the view model's draft has a recording, then
 * opens the publish sheet over itself and closes when the sheet goes away.
 */
package com.draratro.android.edit.view;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.weltezo.android.util.ToastUtils;
import com.draratro.android.edit.viewmodel.AudioArticleViewModel;
import com.draratro.android.stat.PageName;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

/**
 * 音频文章: publishes the last audio draft through the publish sheet; the page closes when the
 * sheet is closed.
 */
@PageName("audio_edit")
public class AudioArticleActivity extends WeltezoBaseActivity<AudioArticleViewModel> {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null or empty audioPath means nothing was recorded; returning here keeps the sheet
        // from being shown on a finishing activity.
        if (TextUtils.isEmpty(vm().getAudioArticleDraftInfoData().audioPath)) {
            ToastUtils.showShort("没有可发布的录音");
            finish();
            return;
        }

        PublishDialogFragment dialogFragment = PublishDialogFragment.newInstance(vm());
        dialogFragment.setOnDismissListener(dialog -> {
            // Skips finish when the activity is already closing, as when the sheet is dismissed
            // because the activity is going away.
            if (!isFinishing()) {
                finish();
            }
        });
        dialogFragment.showFragment(getSupportFragmentManager());
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }
}
