/*
 * Keeps one process-wide audio player and feeds everything it plays through a single FFTFilter
 * before output, so spectrum views and the player share that filter instance. init must run before
 * getInstance, which throws otherwise, and later init calls keep the first instance. The player
 * itself is built lazily by the first getPlayer call and then reused for the life of the process.
 */
package com.au.play.exo;

import android.content.Context;

import com.au.play.fft.FFTFilter;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;

/**
 * Holds the app's audio ExoPlayer. All audio goes through one {@link FFTFilter}, so views can draw
 * the spectrum of what is playing.
 */
public class ExoPlayerWrapper {

    /**
     * Double-checked locking: volatile makes the instance built inside the synchronized block
     * visible to threads that read it without taking the lock.
     */
    private static volatile ExoPlayerWrapper sInstance;

    private final Context mContext;
    private final FFTFilter mFftFilter = new FFTFilter();
    private SimpleExoPlayer mPlayer;

    private ExoPlayerWrapper(Context context) {
        // Only the application context is kept, so the singleton never holds on to the Activity
        // passed to init.
        mContext = context.getApplicationContext();
    }

    public static void init(Context context) {
        if (sInstance == null) {
            synchronized (ExoPlayerWrapper.class) {
                if (sInstance == null) {
                    sInstance = new ExoPlayerWrapper(context);
                }
            }
        }
    }

    public static ExoPlayerWrapper getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("ExoPlayerWrapper.init(Context) has not been called");
        }
        return sInstance;
    }

    public FFTFilter getFftFilter() {
        return mFftFilter;
    }

    /**
     * The player, built on first use on the calling (main) thread.
     */
    public synchronized SimpleExoPlayer getPlayer() {
        if (mPlayer == null) {
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext) {
                @Override
                protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                        boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
                    // The sink gets the shared filter as its audio processor, so mFftFilter sees
                    // the PCM of whatever this player plays; only the float-output flag is
                    // forwarded to the sink.
                    return new DefaultAudioSink(AudioCapabilities.getCapabilities(context),
                            new AudioProcessor[]{mFftFilter}, enableFloatOutput);
                }
            };
            mPlayer = new SimpleExoPlayer.Builder(mContext, renderersFactory).build();
        }
        return mPlayer;
    }
}
