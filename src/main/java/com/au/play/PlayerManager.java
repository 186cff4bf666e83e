/*
 * Runs one audio player for the whole app, driven by PlayCommands delivered on the main thread
 * through EventBus. onCommand walks a command's steps in order and calls takeOver before each load
 * or play, so ownership in mInfo changes before the source does; pause, seek, stop and release act
 * only when isOwner passes. The player is fetched lazily by player(), and its listener turns state
 * changes into responses through respond, which snapshots mInfo and the player position into a new
 * PlayInfo. mInfo and mLoading are shared between command handling and the listener, and a
 * self-reposting runnable on the main-looper handler produces PROGRESS while playing.
 */
package com.au.play;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.au.play.exo.ExoPlayerWrapper;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 全局唯一的音频播放器：接收 EventBus 上的 {@link PlayCommand}，把结果以 {@link PlayResponse} 发回。
 * <p>The player belongs to one tag at a time (tags compare ignoring case). Loading or playing for
 * another tag takes it over and the old owner gets {@link PlayResponse#KICKED}; pause, seek, stop
 * and release from a tag that does not own it are ignored. Responses go to the owner only.
 */
public class PlayerManager {

    private static final String TAG = "PlayerManager";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * volatile together with the double-checked lock in getInstance, so a thread never sees a
     * half-built instance.
     */
    private static volatile PlayerManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mInited;
    private boolean mDebug;
    private SimpleExoPlayer mPlayer;
    /** tag, source and reported duration of what the player holds */
    private final PlayInfo mInfo = new PlayInfo();
    /**
     * True between the first BUFFERING and the next READY, so LOADING_STATE 1 and 0 are each sent
     * once per loading spell rather than on every buffering callback.
     */
    private boolean mLoading;

    private final Runnable mProgressTick = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the player is no longer playing, and
            // onIsPlayingChanged restarts it. Example: if playback starts at t=0, RESUME is sent,
            // then PROGRESS at about 500, 1000 and 1500 ms.
            if (mPlayer != null && mPlayer.isPlaying()) {
                respond(PlayResponse.PROGRESS, mPlayer.getCurrentPosition());
                mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    private PlayerManager() {
    }

    public static PlayerManager getInstance() {
        if (sInstance == null) {
            synchronized (PlayerManager.class) {
                if (sInstance == null) {
                    sInstance = new PlayerManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Starts taking commands. The player itself is built on the first command that loads
     * something.
     *
     * @param debug log every command and response
     */
    public void init(Context context, boolean debug) {
        // debug is updated on every call; everything below runs only on the first.
        mDebug = debug;
        if (mInited) {
            return;
        }
        mInited = true;
        ExoPlayerWrapper.init(context);
        // Registering here is what lets PlayCommand.send find a subscriber and post.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(PlayCommand command) {
        // Steps run in the order they were chained, so play followed by seek sets the source
        // before the seek applies.
        for (PlayCommand.Step step : command.steps()) {
            if (mDebug) {
                Log.d(TAG, "command " + step.type + " from " + command.tag + ": " + step.url);
            }
            switch (step.type) {
                case PlayCommand.LOAD:
                    takeOver(command.tag);
                    load(step.playId, step.url, command.autoStart);
                    break;
                case PlayCommand.PLAY:
                    takeOver(command.tag);
                    play(step, command.autoStart);
                    break;
                case PlayCommand.PAUSE:
                    if (isOwner(command.tag)) {
                        // isOwner is true only with a non-null player, so mPlayer cannot be null
                        // here.
                        mPlayer.setPlayWhenReady(false);
                        respond(PlayResponse.PAUSE, mPlayer.getCurrentPosition());
                    }
                    break;
                case PlayCommand.SEEK:
                    if (isOwner(command.tag)) {
                        // Negative positions are clamped to 0.
                        mPlayer.seekTo(Math.max(0, step.position));
                    }
                    break;
                case PlayCommand.STOP:
                    if (isOwner(command.tag)) {
                        mPlayer.stop();
                        // Stop keeps the tag as owner; only RELEASE or a takeover gives the player
                        // up.
                        mHandler.removeCallbacks(mProgressTick);
                        respond(PlayResponse.STOP, mPlayer.getCurrentPosition());
                    }
                    break;
                case PlayCommand.RELEASE:
                    if (isOwner(command.tag)) {
                        unload();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private boolean isOwner(String tag) {
        return mPlayer != null && mInfo.tag != null && mInfo.tag.equalsIgnoreCase(tag);
    }

    /**
     * Gives the player to tag; an owner with another tag is told it was kicked, with the position
     * it had reached.
     */
    private void takeOver(String tag) {
        // Tags that differ only in case count as the same owner, so there is no kick. KICKED is
        // sent before unload clears mInfo.tag, so it reaches the old owner, and later responses
        // carry the new tag.
        if (mInfo.tag != null && !mInfo.tag.equalsIgnoreCase(tag)) {
            long position = mPlayer != null ? mPlayer.getCurrentPosition() : 0;
            respond(PlayResponse.KICKED, position);
            unload();
        }
        mInfo.tag = tag;
    }

    private void play(PlayCommand.Step step, boolean autoStart) {
        int state = mPlayer != null ? mPlayer.getPlaybackState() : Player.STATE_IDLE;
        // A source counts as loaded only with the same url and a non-idle player; after stop the
        // state is idle, so play loads it again.
        boolean loaded = mPlayer != null && TextUtils.equals(step.url, mInfo.url) && state != Player.STATE_IDLE;
        if (!loaded) {
            load(step.playId, step.url, autoStart);
            return;
        }
        // the loaded source goes on from where it stands, or from the start once it has ended
        mInfo.playId = step.playId;
        // Playing after the end restarts from 0, which onPositionDiscontinuity reports as
        // POSITION_RESET.
        if (state == Player.STATE_ENDED) {
            mPlayer.seekTo(0);
        }
        mPlayer.setPlayWhenReady(true);
    }

    private void load(String playId, String url, boolean autoStart) {
        mInfo.playId = playId;
        mInfo.url = url;
        // Resetting to 0 lets the READY handler report the new source's duration once.
        mInfo.duration = 0;
        mLoading = false;
        // An empty or null url clears any previous source and answers LOAD_ERROR to the new owner
        // without building the player.
        if (TextUtils.isEmpty(url)) {
            mHandler.removeCallbacks(mProgressTick);
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.clearMediaItems();
            }
            respond(PlayResponse.LOAD_ERROR, 0);
            return;
        }
        SimpleExoPlayer player = player();
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.setPlayWhenReady(autoStart);
    }

    /**
     * Stops and forgets the source; the player then belongs to nobody.
     */
    private void unload() {
        mHandler.removeCallbacks(mProgressTick);
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.clearMediaItems();
        }
        // Clearing the tag makes respond drop later responses until some tag takes the player
        // again.
        mInfo.tag = null;
        mInfo.playId = null;
        mInfo.url = null;
        mInfo.duration = 0;
        mLoading = false;
    }

    private SimpleExoPlayer player() {
        if (mPlayer == null) {
            // The listener is added only here, when the player is first fetched.
            mPlayer = ExoPlayerWrapper.getInstance().getPlayer();
            mPlayer.addListener(mListener);
        }
        return mPlayer;
    }

    private void respond(int code, long value) {
        // Responses with no owner are dropped.
        if (mInfo.tag == null) {
            return;
        }
        // Each response gets a fresh PlayInfo, so subscribers never hold mInfo, which keeps
        // changing.
        PlayInfo info = new PlayInfo();
        info.tag = mInfo.tag;
        info.playId = mInfo.playId;
        info.url = mInfo.url;
        info.duration = mInfo.duration;
        info.position = mPlayer != null ? mPlayer.getCurrentPosition() : 0;
        info.playing = mPlayer != null && mPlayer.isPlaying();
        PlayResponse response = new PlayResponse(mInfo.tag, code, value, info);
        if (mDebug) {
            Log.d(TAG, "response " + response);
        }
        EventBus.getDefault().post(response);
    }

    private final Player.Listener mListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            switch (state) {
                case Player.STATE_BUFFERING:
                    if (!mLoading) {
                        mLoading = true;
                        respond(PlayResponse.LOADING_STATE, 1);
                    }
                    break;
                case Player.STATE_READY:
                    if (mLoading) {
                        mLoading = false;
                        respond(PlayResponse.LOADING_STATE, 0);
                    }
                    long duration = mPlayer.getDuration();
                    // C.TIME_UNSET marks an unknown duration; the mInfo.duration == 0 check sends
                    // DURATION once per source, even though READY comes again after seeks and
                    // buffering.
                    if (mInfo.duration == 0 && duration != C.TIME_UNSET && duration > 0) {
                        mInfo.duration = duration;
                        respond(PlayResponse.DURATION, duration);
                    }
                    break;
                case Player.STATE_ENDED:
                    mLoading = false;
                    mHandler.removeCallbacks(mProgressTick);
                    // COMPLETE carries the reported duration, or 0 if it never became known.
                    respond(PlayResponse.COMPLETE, mInfo.duration);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Removing first keeps a single tick chain even if isPlaying flips twice in quick
            // succession.
            mHandler.removeCallbacks(mProgressTick);
            if (isPlaying) {
                respond(PlayResponse.RESUME, mPlayer.getCurrentPosition());
                mHandler.postDelayed(mProgressTick, PROGRESS_INTERVAL_MS);
            }
        }

        @Override
        public void onPlayerError(@NonNull ExoPlaybackException error) {
            Log.w(TAG, "play failed: " + mInfo.url, error);
            mLoading = false;
            mHandler.removeCallbacks(mProgressTick);
            respond(PlayResponse.LOAD_ERROR, 0);
        }

        @Override
        public void onAudioSessionIdChanged(int audioSessionId) {
            respond(PlayResponse.AUDIO_SESSION_ID, audioSessionId);
        }

        @Override
        public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
                @NonNull Player.PositionInfo newPosition, int reason) {
            // Only jumps landing exactly on 0 are reported, e.g. a seek(0) or a replay after the
            // end.
            if (newPosition.positionMs == 0) {
                respond(PlayResponse.POSITION_RESET, 0);
            }
        }
    };
}
