/*
 * Decodes the first audio track of a file and reduces it to one gain per frame of 1024 sample
 * positions. Each gain is the largest absolute 16-bit sample of the first channel within that
 * frame. create checks that the file exists and runs decode once. decode feeds MediaExtractor
 * samples into a MediaCodec decoder and drains its PCM output in the same loop. Afterwards the
 * sample rate and gains can be read, and nothing changes them.
 */
package com.draratro.android.widget.wave.soundfile;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An audio file decoded to 16-bit PCM and reduced to one gain value per frame of
 * {@link #getSamplesPerFrame()} samples, for drawing its waveform.
 */
public class SoundFile {

    public interface ProgressListener {
        /**
         * @return false to stop decoding
         */
        boolean reportProgress(double fractionComplete);
    }

    /**
     * Counted per channel position. WaveformViewEx's conversions read it through
     * getSamplesPerFrame.
     */
    private static final int SAMPLES_PER_FRAME = 1024;

    private int mSampleRate;
    private int mChannels;
    private int[] mFrameGains;

    /**
     * Instances come only from create, which always runs decode before returning.
     */
    private SoundFile() {
    }

    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        File file = new File(path);
        // This check runs before MediaExtractor, so a missing path fails with a plain IOException.
        if (!file.exists()) {
            throw new IOException("no such file: " + path);
        }
        SoundFile soundFile = new SoundFile();
        soundFile.decode(file, listener);
        return soundFile;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int[] getFrameGains() {
        return mFrameGains;
    }

    private void decode(File file, ProgressListener listener) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(file.getPath());
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                // Only the first audio track is selected; the loop stops there.
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                    break;
                }
            }
            if (format == null) {
                throw new IOException("no audio track in " + file);
            }
            mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Without a duration the value is 0, which turns progress reports off.
            long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            List<Integer> gains = new ArrayList<>();
            int frameCount = 0;
            int frameMax = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // Each pass queues at most one input buffer while input remains, then tries to drain
            // one output buffer. The loop ends when an output buffer carries the end-of-stream
            // flag.
            while (!outputDone) {
                if (!inputDone) {
                    // The timeout is 10000 µs. A negative index means no buffer is free yet, and
                    // the next pass tries again.
                    int inIndex = codec.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        ByteBuffer in = codec.getInputBuffer(inIndex);
                        int size = extractor.readSampleData(in, 0);
                        // A negative size means the extractor has no samples left. An empty
                        // end-of-stream buffer tells the codec to flush its last output.
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            long time = extractor.getSampleTime();
                            codec.queueInputBuffer(inIndex, 0, size, time, 0);
                            extractor.advance();
                            // Progress is the sample time over the duration. A false reply breaks
                            // the loop, and the gains gathered so far are still stored below.
                            if (listener != null && durationUs > 0
                                    && !listener.reportProgress(time / (double) durationUs)) {
                                break;
                            }
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, 10000);
                if (outIndex >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(outIndex);
                    // Limits the buffer to the valid PCM bytes that info reports.
                    out.position(info.offset);
                    out.limit(info.offset + info.size);
                    // The PCM is read as little-endian 16-bit samples, interleaved by channel.
                    ShortBuffer samples = out.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    while (samples.hasRemaining()) {
                        // gain of a frame: the largest absolute sample of its first channel
                        int value = Math.abs((int) samples.get());
                        // Skips the other channels of the same sample position. The hasRemaining
                        // guard stops at the end of the buffer.
                        for (int c = 1; c < mChannels && samples.hasRemaining(); c++) {
                            samples.get();
                        }
                        frameMax = Math.max(frameMax, value);
                        frameCount++;
                        // For example, at 44100 Hz this gives about 43 gains per second.
                        if (frameCount == SAMPLES_PER_FRAME) {
                            gains.add(frameMax);
                            frameCount = 0;
                            frameMax = 0;
                        }
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                }
            }
            // A trailing partial frame counts as one more gain. For example, 2500 sample positions
            // give 3 gains (1024, 1024 and 452).
            if (frameCount > 0) {
                gains.add(frameMax);
            }
            mFrameGains = new int[gains.size()];
            for (int i = 0; i < mFrameGains.length; i++) {
                mFrameGains[i] = gains.get(i);
            }
        } finally {
            if (codec != null) {
                try {
                    // MediaCodec.stop throws IllegalStateException when the codec never reached
                    // the started state. Catching it lets release still run.
                    codec.stop();
                } catch (IllegalStateException ignored) {
                }
                codec.release();
            }
            extractor.release();
        }
    }
}
