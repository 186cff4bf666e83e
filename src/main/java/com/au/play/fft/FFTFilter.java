/*
 * Acts as an ExoPlayer audio processor that copies 16-bit PCM through unchanged and, while
 * listeners are registered, downmixes it to mono samples in a 1024-sample window. Each full window
 * is Hann-windowed, transformed by an in-place radix-2 FFT and reduced to 32 peak bands, then
 * posted to the main thread for the listeners. Windows that complete less than 50 ms after the
 * last published one are dropped. queueInput runs on the player's playback thread, so the listener
 * list is copy-on-write and the partial window is cleared on flush and reset.
 */
package com.au.play.fft;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 频谱：16 位 PCM 原样通过，同时对其做 FFT，把频谱交给监听者（主线程）。
 * <p>Each update holds {@link #BAND_COUNT} bands from low to high frequency, each 0..1 (1 = a
 * full-scale tone), at most every {@link #UPDATE_INTERVAL_MS} ms. Nothing is computed while
 * nobody listens.
 */
public class FFTFilter extends BaseAudioProcessor {

    public interface FFTUpdateListener {
        void onUpdate(double[] spectrum);
    }

    public static final int BAND_COUNT = 32;
    private static final int FFT_SIZE = 1024;
    private static final long UPDATE_INTERVAL_MS = 50;

    /**
     * Copy-on-write so the main-thread loop in publish and the emptiness check on the audio thread
     * can run while listeners are added or removed.
     */
    private final List<FFTUpdateListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Window being filled; mSampleCount is the next free slot, 0..FFT_SIZE-1, and carries a
     * partial window across queueInput calls.
     */
    private final double[] mSamples = new double[FFT_SIZE];
    private int mSampleCount;
    /**
     * elapsedRealtime of the last published window; starting at 0 lets the first full window
     * publish at once.
     */
    private long mLastUpdate;

    public void addUpdateListener(FFTUpdateListener listener) {
        // A listener already present is not added again, so it gets each update once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeUpdateListener(FFTUpdateListener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            // other encodings pass the sink untouched and give no spectrum
            return AudioFormat.NOT_SET;
        }
        return inputAudioFormat;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int remaining = inputBuffer.remaining();
        if (remaining == 0) {
            return;
        }
        if (!mListeners.isEmpty()) {
            // A duplicate is read so inputBuffer's position stays put for the copy below; it is
            // set to little-endian because a duplicate starts big-endian while the PCM is
            // little-endian.
            collect(inputBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN));
        }
        // put() copies the whole input and advances inputBuffer to its limit, which marks it
        // consumed; flip makes the copy readable.
        ByteBuffer output = replaceOutputBuffer(remaining);
        output.put(inputBuffer);
        output.flip();
    }

    @Override
    protected void onFlush() {
        // A seek or new stream drops the partly filled window, so samples from both sides of it
        // are never analysed together.
        mSampleCount = 0;
    }

    @Override
    protected void onReset() {
        mSampleCount = 0;
    }

    /**
     * Mixes the channels of each frame to one sample; a full window is analysed.
     */
    private void collect(ByteBuffer pcm) {
        // At least 1, so a zero channel count cannot divide by zero.
        int channels = Math.max(1, inputAudioFormat.channelCount);
        // Only whole frames are analysed; a trailing partial frame still passes through. Example
        // in stereo: 10 bytes hold 2 frames of 4 bytes, the last 2 bytes are skipped here.
        while (pcm.remaining() >= 2 * channels) {
            double sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += pcm.getShort();
            }
            // Average of the channels scaled to about -1..1: stereo samples 16384 and 16384 give
            // 32768 / 2 / 32768 = 0.5.
            mSamples[mSampleCount++] = sum / channels / 32768.0;
            if (mSampleCount == FFT_SIZE) {
                mSampleCount = 0;
                long now = SystemClock.elapsedRealtime();
                // At 44100 Hz a window fills about every 23 ms, so with the 50 ms limit roughly
                // every third window is published and the rest are discarded.
                if (now - mLastUpdate >= UPDATE_INTERVAL_MS) {
                    mLastUpdate = now;
                    publish(spectrum(mSamples));
                }
            }
        }
    }

    private void publish(double[] spectrum) {
        // Each spectrum is a new array, so later windows never change one a listener still holds;
        // all listeners of one update share that array.
        mMainHandler.post(() -> {
            for (FFTUpdateListener listener : mListeners) {
                listener.onUpdate(spectrum);
            }
        });
    }

    /**
     * Magnitudes of the windowed samples, the peak of each of BAND_COUNT equal bands.
     */
    static double[] spectrum(double[] samples) {
        int n = samples.length;
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < n; i++) {
            // Hann window
            re[i] = samples[i] * 0.5 * (1 - Math.cos(2 * Math.PI * i / (n - 1)));
        }
        fft(re, im);
        // Only the first n/2 bins are used since the upper half mirrors them for real input. With
        // n = 1024 that is 512 bins, 16 per band, so band b covers bins 16b..16b+15, each bin
        // sampleRate/1024 wide.
        int bins = n / 2;
        int perBand = Math.max(1, bins / BAND_COUNT);
        double[] bands = new double[BAND_COUNT];
        // a full-scale sine under a Hann window peaks at n / 4
        double fullScale = n / 4.0;
        for (int b = 0; b < BAND_COUNT; b++) {
            double peak = 0;
            // The k < bins bound only matters when bins is under BAND_COUNT: perBand is then 1 and
            // bands past the last bin stay 0.
            for (int k = b * perBand; k < (b + 1) * perBand && k < bins; k++) {
                peak = Math.max(peak, Math.sqrt(re[k] * re[k] + im[k] * im[k]));
            }
            // Example: a half-scale sine peaks near 128 against fullScale 256, giving 0.5; louder
            // peaks are clamped to 1.
            bands[b] = Math.min(1.0, peak / fullScale);
        }
        return bands;
    }

    /**
     * In-place iterative radix-2 FFT; length must be a power of two.
     */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        // Bit-reversal permutation: j counts in reversed bit order, so for n = 8, i = 1 pairs with
        // j = 4 and i = 3 with j = 6; the i < j test swaps each pair once.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        // Butterfly passes over blocks of size 2, 4, up to n; the negative angle gives the forward
        // transform.
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            double wRe = Math.cos(angle);
            double wIm = Math.sin(angle);
            for (int i = 0; i < n; i += len) {
                double curRe = 1;
                double curIm = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k;
                    int b = a + len / 2;
                    double tRe = re[b] * curRe - im[b] * curIm;
                    double tIm = re[b] * curIm + im[b] * curRe;
                    re[b] = re[a] - tRe;
                    im[b] = im[a] - tIm;
                    re[a] += tRe;
                    im[a] += tIm;
                    // The twiddle factor advances by one complex multiplication with w instead of
                    // a cos and sin call for each k.
                    double nextRe = curRe * wRe - curIm * wIm;
                    curIm = curRe * wIm + curIm * wRe;
                    curRe = nextRe;
                }
            }
        }
    }
}
