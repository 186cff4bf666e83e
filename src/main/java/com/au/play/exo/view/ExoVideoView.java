/*
 * Wraps a lazily built ExoPlayer that renders into a TextureView filling this FrameLayout, and
 * offers VideoView-style calls that each do nothing while no player exists. Looping and mute are
 * remembered in fields and reapplied on every setVideoPath, so they survive release and may be set
 * before any video is loaded. A Player.Listener records the video size and fires the callback once
 * per setVideoPath, on the first READY state.
 */
package com.au.play.exo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoSize;

/**
 * A video view on its own ExoPlayer, used like android.widget.VideoView: setVideoPath, then
 * start. The player is built by setVideoPath and released by release() or when the view leaves
 * the window; after that the position is 0 again.
 */
public class ExoVideoView extends FrameLayout {

    /**
     * Added in the constructor to fill this layout and handed to each new player as its video
     * surface.
     */
    private final TextureView mTextureView;
    private SimpleExoPlayer mPlayer;
    private ExoVideoCallback mCallback;
    private boolean mLooping;
    private boolean mMuted;
    /**
     * Reset by setVideoPath and release, so onPrepared fires once for each loaded video and not
     * again when rebuffering returns to READY.
     */
    private boolean mPrepared;
    private int mVideoWidth;
    private int mVideoHeight;

    public ExoVideoView(@NonNull Context context) {
        this(context, null);
    }

    public ExoVideoView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoVideoView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTextureView = new TextureView(context);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setExoVideoCallback(ExoVideoCallback callback) {
        mCallback = callback;
    }

    /**
     * Loads path (file path or url) without starting it.
     */
    public void setVideoPath(String path) {
        if (mPlayer == null) {
            mPlayer = new SimpleExoPlayer.Builder(getContext()).build();
            mPlayer.setVideoTextureView(mTextureView);
            mPlayer.addListener(mListener);
        }
        mPrepared = false;
        mVideoWidth = 0;
        mVideoHeight = 0;
        // The remembered flags are applied here because mute() and setLooping() only reach a
        // player that already exists.
        mPlayer.setRepeatMode(mLooping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        mPlayer.setVolume(mMuted ? 0f : 1f);
        mPlayer.setMediaItem(MediaItem.fromUri(path));
        // prepare() only starts loading; playback begins once start() sets play-when-ready.
        mPlayer.prepare();
    }

    public void start() {
        if (mPlayer != null) {
            // In the ENDED state play-when-ready alone does not replay, so a finished video starts
            // over from 0.
            if (mPlayer.getPlaybackState() == Player.STATE_ENDED) {
                mPlayer.seekTo(0);
            }
            mPlayer.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    public void stop() {
        if (mPlayer != null) {
            // Leaves the player idle with its listener attached; playing again needs setVideoPath
            // to prepare it.
            mPlayer.stop();
        }
    }

    public void release() {
        if (mPlayer != null) {
            // The listener is removed first so the released player sends no more events into this
            // view; the looping and mute flags stay for the next player.
            mPlayer.removeListener(mListener);
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }

    /**
     * True from start() until pause/stop/the end, also while buffering.
     */
    public boolean isPlaying() {
        if (mPlayer == null || !mPlayer.getPlayWhenReady()) {
            return false;
        }
        int state = mPlayer.getPlaybackState();
        // Example: right after start() while data loads the state is BUFFERING and this returns
        // true; once the video ends the state is ENDED and it returns false.
        return state == Player.STATE_READY || state == Player.STATE_BUFFERING;
    }

    public void mute() {
        mMuted = true;
        if (mPlayer != null) {
            mPlayer.setVolume(0f);
        }
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mPlayer != null) {
            mPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        }
    }

    /**
     * ms; 0 before setVideoPath and after release.
     */
    public long getCurrentPosition() {
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs whenever the view leaves the window, including a move to another parent, so the
        // path must be set again afterwards.
        release();
    }

    private final Player.Listener mListener = new Player.Listener() {
        @Override
        public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
            // These stay 0 until a size event arrives or the READY fallback below fills them.
            mVideoWidth = videoSize.width;
            mVideoHeight = videoSize.height;
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY && !mPrepared) {
                mPrepared = true;
                Format format = mPlayer != null ? mPlayer.getVideoFormat() : null;
                if (mVideoWidth == 0 && format != null && format.width > 0) {
                    // the size event may come after the first frame; the track format has it now
                    mVideoWidth = format.width;
                    mVideoHeight = format.height;
                }
                // With no callback set the event is dropped; it is not replayed when a callback is
                // set later.
                if (mCallback != null) {
                    mCallback.onPrepared();
                }
            }
        }
    };
}
