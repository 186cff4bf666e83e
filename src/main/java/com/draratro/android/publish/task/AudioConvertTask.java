/*
 * Turns an audio file path into an MP3 path on a background thread, passing MP3 files through and
 * converting WAV files with an FFmpeg command. The result is a single-item Observable that emits
 * the MP3 path and completes, or fails for any other extension or a failed conversion; cancel()
 * does nothing and the task has no id.
 */
package com.draratro.android.publish.task;

import android.text.TextUtils;

import com.weltezo.android.thirdpart.ffmpeg.FFMpeg;
import com.draratro.android.log.AppLogger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 将wav音频转码为MP3
 */
public class AudioConvertTask implements IPublishTask {

    private String audioPath;

    public AudioConvertTask(String audioPath) {
        this.audioPath = audioPath;
    }

    @Override
    public Observable<String> execute() {
        // Nothing runs until subscription; the conversion then runs on the io scheduler and its
        // result is delivered on the Android main thread.
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            convertAudio(emitter);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The extension check ignores case, so "clip.WAV" is converted and "clip.Mp3" is emitted as it
     * is.
     */
    private void convertAudio(ObservableEmitter emitter) throws Exception {
        if (!isWavAudio() && !isMp3Audio()) {
            AppLogger.error("音频格式不正确, audioPath: " + audioPath);
            emitter.onError(new IllegalArgumentException("音频格式不正确"));
        } else {
            long currentTime = System.currentTimeMillis();
            if (isMp3Audio()) {
                emitter.onNext(audioPath);
                emitter.onComplete();
                return;
            }
            // Drops the last four characters and appends ".mp3", e.g. "/rec/a.WAV" becomes
            // "/rec/a.mp3" beside the source file.
            String targetAudioPath = audioPath.substring(0, audioPath.length() - ".wav".length()) + ".mp3";
            // -y lets FFmpeg overwrite an MP3 already at the target path.
            String convertCmd = String.format("-i %s -c:a mp3 -q:a 2 %s -y", audioPath, targetAudioPath);
            AppLogger.info("convertCmd: " + convertCmd);
            boolean success = FFMpeg.runCommand(convertCmd);
            AppLogger.debug("Convert file duration: " + (System.currentTimeMillis() - currentTime));

            if (!success) {
                AppLogger.error("FFMpeg convert error");
                emitter.onError(new Throwable("转换文件失败"));
                return;
            } else {
                AppLogger.info("convertAudioFile success, audioPath: " + targetAudioPath);
                emitter.onNext(targetAudioPath);
                emitter.onComplete();
            }
        }
    }

    @Override
    public void cancel() {
        //do nothing
    }

    @Override
    public String getTaskId() {
        return null;
    }

    private boolean isWavAudio() {
        if (TextUtils.isEmpty(audioPath)) {
            return false;
        }
        String lowerCase = audioPath.toLowerCase();
        return lowerCase.endsWith(".wav");
    }

    private boolean isMp3Audio() {
        if (TextUtils.isEmpty(audioPath)) {
            return false;
        }
        String lowerCase = audioPath.toLowerCase();
        return lowerCase.endsWith(".mp3");
    }
}
