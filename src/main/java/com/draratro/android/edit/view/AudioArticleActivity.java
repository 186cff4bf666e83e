package com.draratro.android.edit.view;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.util.ToastUtils;
import com.draratro.android.edit.MomentEditIntents;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.viewmodel.AudioArticleViewModel;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.PageName;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

import java.io.File;

/**
 * 音频文章: publishes a recorded audio (EXTRA_AUDIO_PATH, else the last audio draft) through the
 * publish sheet; the page closes when publishing starts or the sheet is closed.
 */
@PageName("audio_edit")
public class AudioArticleActivity extends WeltezoBaseActivity<AudioArticleViewModel> {

    public static final String EXTRA_AUDIO_PATH = "extra_audio_path";

    private boolean isPublishing;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vm().setSupportAnonymous(MomentEditIntents.isAnonymousSupported(getIntent()));

        String audioPath = getIntent().getStringExtra(EXTRA_AUDIO_PATH);
        if (!TextUtils.isEmpty(audioPath)) {
            vm().setAudio(audioPath, new File(audioPath).length(), readDuration(audioPath));
        }
        if (TextUtils.isEmpty(vm().getAudioArticleDraftInfoData().audioPath)) {
            ToastUtils.showShort("没有可发布的录音");
            finish();
            return;
        }

        vm().bindVmEventHandler(AudioArticleViewModel.VME_PUBLISH_START, (VmEventHandler<ArticlePublishInfo>) info -> {
            isPublishing = true;
            finish();
        });

        PublishDialogFragment dialogFragment = PublishDialogFragment.newInstance(vm());
        dialogFragment.setOnDismissListener(dialog -> {
            if (!isPublishing && !isFinishing()) {
                finish();
            }
        });
        dialogFragment.showFragment(getSupportFragmentManager());
    }

    /**
     * 时长 ms, 0 when the file cannot be read
     */
    private static long readDuration(String audioPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(audioPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return TextUtils.isEmpty(duration) ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            AppLogger.error("read audio duration failed: %s", e.getMessage());
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }
}
