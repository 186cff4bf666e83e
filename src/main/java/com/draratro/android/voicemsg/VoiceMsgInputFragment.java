/*
 * Press-and-hold voice recorder shown in a bottom dialog. A touch down on the record button starts
 * a MediaRecorder into a new cache file, and a main-thread ticker refreshes the elapsed time every
 * 200 ms. Lifting or cancelling the touch, reaching the maximum length, or destroying the view all
 * end in stopRecord. stopRecord stops and releases the recorder, then keeps the file or deletes it
 * when the take was too short or failed. A non-null mRecorder is the single marker that a
 * recording is in progress.
 */
package com.draratro.android.voicemsg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.TimeUtils;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;

import java.io.File;

/**
 * 语音消息输入面板：按住说话，松开结束。
 * The recording is written as AAC to cache/voice_msg; a press shorter than one second is dropped,
 * and recording stops by itself after one minute.
 */
public class VoiceMsgInputFragment extends WeltezoBaseDialogFragment {

    private static final int REQUEST_CODE_RECORD_AUDIO = 1003;
    /**
     * Takes shorter than this, in ms, are deleted in stopRecord.
     */
    private static final long MIN_DURATION = 1000;
    /**
     * 60000 ms; the ticker stops the recording once this is reached.
     */
    private static final long MAX_DURATION = 60 * 1000;

    private TextView mTvDuration;
    private TextView mTvRecord;

    /**
     * Non-null only between a successful start and stopRecord; both record methods return early
     * based on it.
     */
    private MediaRecorder mRecorder;
    private File mRecordFile;
    private long mStartTime;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Updates the running time while recording and stops at MAX_DURATION.
     */
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            // A ticker that is still queued after stopRecord does nothing.
            if (mRecorder == null) {
                return;
            }
            long duration = SystemClock.elapsedRealtime() - mStartTime;
            mTvDuration.setText(TimeUtils.formatDuration(duration));
            if (duration >= MAX_DURATION) {
                stopRecord();
            } else {
                // Refreshes every 200 ms, so the time text changes about five times per second.
                mHandler.postDelayed(this, 200);
            }
        }
    };

    public static VoiceMsgInputFragment newInstance() {
        return new VoiceMsgInputFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sits at the bottom of the screen like the other input panels.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        return dialog;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_voice_msg_input;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvDuration = view.findViewById(R.id.tv_voice_duration);
        mTvRecord = view.findViewById(R.id.tv_voice_record);
        // Returning true for ACTION_DOWN keeps the gesture coming to this view, so the matching UP
        // or CANCEL arrives to stop the recording.
        mTvRecord.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startRecord();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopRecord();
                    return true;
                default:
                    return false;
            }
        });
    }

    private void startRecord() {
        if (mRecorder != null) {
            return;
        }
        // Without the microphone permission it is asked for, and the next press records.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_AUDIO);
            return;
        }

        File dir = new File(requireContext().getCacheDir(), "voice_msg");
        FileUtils.ensureDir(dir);
        // Each recording gets its own file, named by the wall-clock millisecond.
        mRecordFile = new File(dir, "voice_" + System.currentTimeMillis() + ".m4a");

        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder, output file, prepare, then
            // start. Any failure along the way lands in the catch.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(mRecordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            AppLogger.error("voice record start failed: %s", e.toString());
            // The recorder is released and the partial file removed while mRecorder stays null, so
            // a later press can try again.
            recorder.release();
            FileUtils.delete(mRecordFile);
            mRecordFile = null;
            ToastUtils.showShort("录音失败");
            return;
        }

        mRecorder = recorder;
        // elapsedRealtime is monotonic, so the measured length is not affected by clock changes.
        mStartTime = SystemClock.elapsedRealtime();
        mTvRecord.setText("松开 结束");
        mTvDuration.setText(TimeUtils.formatDuration(0));
        mHandler.post(mTicker);
    }

    private void stopRecord() {
        if (mRecorder == null) {
            return;
        }
        // The ticker is removed first, so it cannot call stopRecord again during teardown.
        mHandler.removeCallbacks(mTicker);
        // The length is taken before stop, counted from the moment start succeeded.
        long duration = SystemClock.elapsedRealtime() - mStartTime;
        boolean stopped = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet
            stopped = false;
        }
        // Released even when stop failed, then cleared so the next press can create a new
        // recorder.
        mRecorder.release();
        mRecorder = null;
        mTvRecord.setText("按住 说话");

        // For example, a 700 ms press fails the 1000 ms minimum and its file is deleted, while a
        // 1500 ms press is kept.
        if (!stopped || duration < MIN_DURATION) {
            FileUtils.delete(mRecordFile);
            mRecordFile = null;
            mTvDuration.setText("");
            ToastUtils.showShort("说话时间太短");
            return;
        }

        AppLogger.info("voice message recorded: %s, %d ms", mRecordFile.getAbsolutePath(), duration);
        // The kept file stays referenced by mRecordFile.
        mTvDuration.setText(TimeUtils.formatSeconds(duration));
    }

    @Override
    public void onDestroyView() {
        // Leaving the panel while recording keeps what was recorded so far.
        stopRecord();
        super.onDestroyView();
    }
}
