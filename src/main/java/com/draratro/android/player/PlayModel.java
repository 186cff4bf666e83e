/*
 * Tracks playback of one IPlayable at a time for a player channel named by its tag. It sends
 * commands through PlayCommand keyed by that tag and receives PlayResponse events from the default
 * EventBus on the main thread. It reacts to them by updating the playable's playing flag, progress
 * and duration, and by notifying a Callback. It also times each listening stretch with
 * SystemClock.elapsedRealtime and sends a start stat (play_status 1) and an end stat (play_status
 * 2), which StatArgs can extend. The constructor registers the instance with EventBus and in a
 * static map by tag, and destroy undoes both.
 */
package com.draratro.android.player;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.play.PlayCommand;
import com.au.play.PlayInfo;
import com.au.play.PlayResponse;
import com.au.utils.check.Preconditions;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * {@link PlayModel} used to manage the playing status of one IPlayable object
 *
 * @param <T> The {@link IPlayable} type managed by this model.
 */
public class PlayModel<T extends IPlayable> {
    /**
     * Live models by tag; a new model with an existing tag overwrites that entry, and destroy
     * removes the entry for its own tag.
     */
    private final static Map<String, PlayModel> models = new ConcurrentHashMap<>();
    private StatArgs statArgs;
    private PostStatEndListener statListener;
    private int replayNum;
    /**
     * elapsedRealtime at which the current listening stretch began; 0 means no stretch is being
     * timed, which both postPlayStat and markPlayStart check.
     */
    private long playStartTime;
    /**
     * Added to the elapsed time when an end stat is computed, and cleared together with
     * playStartTime.
     */
    private long playedMillis;
    /**
     * Set after a kicked response and cleared by the next postPlayStat; a replay stat posts with
     * finish equal to !kicked.
     */
    private boolean kicked;
    protected T currentPlayable;
    /**
     * Cleared by loadSource; a position reset counts as a replay only while this is true.
     */
    protected boolean statReady = false;
    protected String tag;
    private String pageName;

    /**
     * {@link Callback} used to callback to the UI when playing status changed.
     */
    protected Callback<T> callback;

    /**
     * Registration happens in the constructor, so every instance must later call destroy or it
     * stays subscribed and mapped.
     */
    public PlayModel(@NonNull String tag, String pageName, StatArgs<T> statArgs, Callback<T> callback) {
        this.tag = tag;
        this.callback = callback;
        this.pageName = pageName;
        this.statArgs = statArgs;
        EventBus.getDefault().register(this);
        models.put(this.tag, this);
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public T getCurrent() {
        return currentPlayable;
    }

    public T getPlayable() {
        return getCurrent();
    }

    /**
     * Check current playable is playing.
     */
    public boolean isPlaying() {
        return currentPlayable != null && currentPlayable.playing();
    }

    /**
     * Pause playing audio
     */
    public void pause() {
        if (currentPlayable != null && currentPlayable.playing()) {
            pausePlayable(currentPlayable);
        }
    }

    /**
     * Resume from paused, if no current playable, do nothing
     */
    public void resume() {
        if (currentPlayable != null && !currentPlayable.playing()) {
            // start passes resume=true, so the player continues from its current position rather
            // than from the beginning.
            start(currentPlayable);
        }
    }

    /**
     * Pause playing audio
     *
     * @param current the playing audio playable
     */
    protected void pausePlayable(T current) {
        // The end stat is posted before anything else so it measures the stretch that is ending;
        // it resets playStartTime to 0.
        postPlayStat(current, false);
        current.playing(false);
        PlayCommand.of(tag).pause().send();
        if (callback != null) {
            callback.onPause(current);
        }
    }

    /**
     * Start playing audio
     *
     * @param current the playing audio obj playable
     */
    private void start(T current) {
        startPlayable(current, true);
    }

    private void startPlayable(T current, boolean resume) {
        // Starting the timer here means a later pause measures from this moment; markPlayStart
        // will not overwrite it while it is nonzero.
        playStartTime = SystemClock.elapsedRealtime();
        current.playing(true);
        PlayCommand.of(tag).play(current.playId(), current.url(), resume).autoStart(true).send();
        if (callback != null) {
            callback.onPlay(current);
        }
    }

    /**
     * Play the selected audio(Playable object)
     */
    public void play(T t) {
        // Example: with A playing, play(B) where B has a url stops A (playing false, progress 0,
        // onStop), loads B, marks B playing and fires onPlay(B). If B has no url, A is stopped but
        // stays current, and B is ignored.
        if (t == null) {
            return;
        }
        T lastPlayingPlayable = currentPlayable;

        // Identity comparison: an equal but distinct object is treated as a new playable.
        if (t == currentPlayable) {
            // same playable: toggle pause/resume
            if (t.playing()) {
                pausePlayable(t);
            } else {
                startPlayable(t, true);
            }
            return;
        }

        // A null or empty url means there is nothing to load.
        boolean needLoad = t.url() != null && !t.url().isEmpty();

        //stop current
        if (currentPlayable != null) {
            currentPlayable.playing(false);
            currentPlayable.progress(0);

            if (needLoad) {
                // Cleared only when a replacement will be loaded; otherwise the stopped playable
                // stays current.
                currentPlayable = null;
            }

            // stopPlayable, and with it the end stat, runs only when a callback is set.
            if (callback != null && lastPlayingPlayable != null) {
                stopPlayable(lastPlayingPlayable);
            }
        } else {
            if (!needLoad) {
                if (callback != null && lastPlayingPlayable != null) {
                    stopPlayable(lastPlayingPlayable);
                }
                //never play, and no url now
                return;
            }
        }

        if (needLoad) {
            // The boolean result of the load command is passed to Preconditions.checkTrue.
            Preconditions.checkTrue(loadSource(t));
            currentPlayable = t;
            // onPlay fires before the player reports anything; timing starts later, when a
            // duration, progress or resume response reaches markPlayStart.
            currentPlayable.playing(true);
            currentPlayable.progress(0);
            if (callback != null) {
                callback.onPlay(currentPlayable);
            }
        }
    }

    public void seek(long ms) {
        PlayCommand.of(tag).seek(ms).send();
    }

    public void stopPlayer() {
        PlayCommand.of(tag).stop().send();
    }

    /**
     * Load audio source
     *
     * @return if prepare/load success
     */
    protected boolean loadSource(T t) {
        // A new source starts replay counting afresh: statReady goes false and the replay count
        // goes to 0.
        statReady = false;
        resetReplayNum();
        return PlayCommand.of(tag).load(t.playId(), t.url()).send();
    }

    protected void resetReplayNum() {
        replayNum = 0;
    }

    /**
     * Clear the player, release resource
     */
    private void clear(T playable, boolean release) {
        // The release command is sent even when there is no playable.
        PlayCommand.of(tag).release().send();
        if (playable != null) {
            // stop passes true here and handleLoadError passes false.
            if (release) {
                playable.reset();
            }
            stopPlayable(playable);
        }
    }

    /**
     * Stop and clear resource
     */
    public void stop() {
        T t = currentPlayable;
        // Cleared before clear runs, so later player responses find no current playable.
        currentPlayable = null;
        clear(t, true);
    }

    /**
     * Stop
     */
    protected void stopPlayable(T playable) {
        postPlayStat(playable, false);
        if (callback != null) {
            // The progress is saved around reset, so onStop receives a reset playable that still
            // shows where playback stopped.
            double progress = playable.progress();
            playable.reset();
            playable.progress(progress);
            callback.onStop(playable);
        }
    }

    private void postPlayStat(T playable, boolean finish) {
        // Nothing is posted unless a stretch is being timed; because the timer is zeroed below, a
        // second call for the same stretch does nothing.
        if (playable == null || playStartTime == 0) {
            return;
        }
        String name = playable.name();
        if (TextUtils.isEmpty(name)) {
            return;
        }

        long ts;
        // On finish, the full duration is reported. Otherwise the elapsed time is used: started at
        // 10,000 ms, now 13,500 ms, playedMillis 0 gives ts 3,500.
        if (finish) {
            ts = playable.duration();
        } else {
            ts = playedMillis + (SystemClock.elapsedRealtime() - playStartTime);
        }
        // The timing state is reset before sending, so a failure in the stat code cannot cause a
        // double post.
        playStartTime = 0;
        playedMillis = 0;
        kicked = false;

        AppLogger.info("Page:%s, %s, play ts:%d, replayNum:%d, progress:%f, duration:%d", pageName, name,
                (int) ts, replayNum, playable.progress(), playable.duration());

        // Any Throwable from building or sending the stat is swallowed, so response handling
        // continues and the listener below still runs.
        try {
            StatUtil.StatEventBuilder builder = StatUtil.newEvent(pageName, name)
                    .putInt("play_status", 2);

            if (statArgs != null) {
                statArgs.appendTo(playable, builder);
            }

            builder.putLong("post_ts", ts)
                    .putInt("replay_num", replayNum).send();
        } catch (Throwable ignored) {
        }

        if (statListener != null) {
            statListener.afterStatPlayEnd(playable, ts);
        }
    }

    protected void setDuration(long duration) {
        if (currentPlayable != null) {
            currentPlayable.duration(duration);
        }
    }

    protected void notifyLoadState(int state) {
        if (currentPlayable != null && callback != null) {
            // State 0 means loading finished; any other value means loading started.
            if (state == 0) {
                callback.onLoadEnd(currentPlayable);
            } else {
                callback.onLoadStart(currentPlayable);
            }
        }
    }

    protected void updateProgress(long current) {
        // The duration must be positive to avoid dividing by zero. Example: current 30,000 of
        // duration 120,000 gives 0.25, stored as 25.0 percent.
        if (currentPlayable != null && currentPlayable.duration() > 0) {
            double progress = ((double) current / (double) currentPlayable.duration());
            currentPlayable.progress(progress * 100);
            if (callback != null) {
                callback.onProgress(currentPlayable);
            }
        }
    }

    protected void completePlayback() {
        if (currentPlayable != null) {
            // The playable is reset but remains current, so play on the same object toggles it
            // back on.
            currentPlayable.reset();
            if (callback != null) {
                callback.onPlayEnd(currentPlayable);
            }
        }
    }

    protected void handleLoadError() {
        if (currentPlayable != null) {
            currentPlayable.playing(false);
            // The playable is kept locally so it can be released and passed to onLoadError after
            // the current one is cleared.
            T t = currentPlayable;
            currentPlayable = null;
            clear(t, false);
            if (callback != null) {
                callback.onLoadError(t);
            }
        }
    }

    protected void handleKicked() {
        // May be null if nothing was current, which is why onKicked takes a @Nullable argument.
        T current = currentPlayable;
        currentPlayable = null;
        if (callback != null) {
            callback.onKicked(current);
        }
    }

    public String getTag() {
        return tag;
    }

    protected boolean matchesTag(String tagDst) {
        // Tags match regardless of case.
        return tag.equalsIgnoreCase(tagDst);
    }

    private void markPlayStart() {
        // A start stat is sent only once per stretch: repeated progress responses find
        // playStartTime nonzero and skip it.
        if (currentPlayable != null && currentPlayable.playing() && playStartTime == 0) {
            playStartTime = SystemClock.elapsedRealtime();
            StatUtil.StatEventBuilder builder = StatUtil.newEvent(pageName, currentPlayable.name())
                    .putInt("play_status", 1);
            if (statArgs != null) {
                statArgs.appendTo(currentPlayable, builder);
            }
            builder.send();
        }
    }


    /**
     * Delivered on the main thread, so the state changes and callbacks below happen there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayResponse(PlayResponse resp) {
        // Responses for other tags are ignored, so several models can share the bus.
        if (resp == null || !matchesTag(resp.tag)) {
            return;
        }

        switch (resp.code) {
            case 2: // stop
                if (currentPlayable != null) {
                    stopPlayable(currentPlayable);
                }
                break;
            case 52: // complete
                if (currentPlayable != null) {
                    // finish=true reports the full duration, and it must run before
                    // completePlayback resets the playable.
                    postPlayStat(currentPlayable, true);
                }
                completePlayback();
                break;
            case 54: // resume
                markPlayStart();
                break;
            case 55: // progress
                markPlayStart();
                updateProgress(resp.value);
                break;
            case 1: { // pause
                // A pause reported by the player only updates the state and the UI; unlike
                // pausePlayable, it posts no stat and sends no command.
                if (currentPlayable != null) {
                    currentPlayable.playing(false);
                    if (callback != null) {
                        callback.onPause(currentPlayable);
                    }
                }
                break;
            }
            case 51: // duration
                markPlayStart();
                setDuration(resp.value);
                break;
            case 53: { // loading state
                notifyLoadState((int) resp.value);
                break;
            }
            case 57: // load error
                handleLoadError();
                break;
            case 20: // query info
                if (callback != null) {
                    callback.onQueryInfo(resp.info);
                }
                break;
            case 50: // kicked
                // Progress is updated before the stat is posted; the kicked flag is set after
                // postPlayStat, because that call clears it.
                updateProgress(resp.value);
                postPlayStat(currentPlayable, false);
                kicked = true;
                handleKicked();
                break;
            case 58: // audio session id
                AppLogger.debug("audio session id:%d", resp.value);
                if (callback != null) {
                    callback.onAudioSessionId((int) resp.value);
                }
                break;
            case 60: // position reset to start: count a replay
                if (resp.value == 0 && currentPlayable != null && statReady) {
                    // A stretch counts as a replay only if it ran over 500 ms or has accumulated
                    // playedMillis. For example, a reset 300 ms after starting, with playedMillis
                    // at 0, is not counted.
                    if (playStartTime > 0 && (playedMillis > 0
                            || SystemClock.elapsedRealtime() - playStartTime > 500)) {
                        postPlayStat(currentPlayable, !kicked);
                        // Incremented after the post, so the stat just sent carries the previous
                        // replay count.
                        replayNum++;
                        markPlayStart();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Destroy play model, release audio processing resource
     */
    public void destroy() {
        // Removed from the registry before stopping; unregistering last keeps response handling
        // active during stop.
        models.remove(tag);
        if (currentPlayable != null) {
            stop();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called with the playable for both start and end stat events to add extra fields to the
     * builder.
     */
    public interface StatArgs<T> {
        StatUtil.StatEventBuilder appendTo(T obj, StatUtil.StatEventBuilder builder);
    }

    public interface PostStatEndListener<T extends IPlayable> {
        /**
         * Receives the same ts value that the end stat reports as post_ts.
         */
        void afterStatPlayEnd(T obj, long duration);
    }

    /**
     * Funnels the seven play, pause, stop, progress, load-start, load-end and end callbacks into
     * onStateChanged; the load-error, query, kicked and audio-session callbacks do nothing unless
     * overridden.
     */
    public static abstract class SimpleCallback<T extends IPlayable> implements Callback<T> {
        public abstract void onStateChanged(T t);

        @Override
        public void onPause(T t) {
            onStateChanged(t);
        }

        @Override
        public void onPlay(T t) {
            onStateChanged(t);
        }

        @Override
        public void onStop(T t) {
            onStateChanged(t);
        }

        @Override
        public void onProgress(T t) {
            onStateChanged(t);
        }

        @Override
        public void onLoadStart(T t) {
            onStateChanged(t);
        }

        @Override
        public void onLoadEnd(T t) {
            onStateChanged(t);
        }

        @Override
        public void onPlayEnd(T t) {
            onStateChanged(t);
        }

        @Override
        public void onLoadError(T t) {
        }

        @Override
        public void onQueryInfo(PlayInfo info) {
        }

        @Override
        public void onKicked(@Nullable T t) {
        }

        @Override
        public void onAudioSessionId(int id) {
        }
    }

    /**
     * Callback that routes the state changes into onPlayStateChanged; the rest do nothing unless
     * overridden.
     */
    public static class CallbackAdapter<T extends IPlayable> implements Callback<T> {
        /**
         * Before the playable is handed to the player.
         */
        public void onPrepare(T t) {
        }

        /**
         * Every play, pause, stop, progress, load and end change comes here too.
         */
        public void onPlayStateChanged(T t) {
        }

        @Override
        public void onPlay(T t) {
            onPlayStateChanged(t);
        }

        @Override
        public void onPause(T t) {
            onPlayStateChanged(t);
        }

        @Override
        public void onStop(T t) {
            onPlayStateChanged(t);
        }

        @Override
        public void onProgress(T t) {
            onPlayStateChanged(t);
        }

        @Override
        public void onLoadStart(T t) {
            onPlayStateChanged(t);
        }

        @Override
        public void onLoadEnd(T t) {
            onPlayStateChanged(t);
        }

        @Override
        public void onPlayEnd(T t) {
            onPlayStateChanged(t);
        }

        @Override
        public void onLoadError(T t) {
        }

        @Override
        public void onQueryInfo(PlayInfo info) {
        }

        @Override
        public void onKicked(@Nullable T t) {
        }

        @Override
        public void onAudioSessionId(int id) {
        }
    }

    /**
     * UI hooks invoked by the model; those triggered by player responses run on the main thread,
     * and onKicked may receive null.
     */
    public interface Callback<T extends IPlayable> {
        void onPlay(T t);

        void onPause(T t);

        void onStop(T t);

        void onProgress(T t);

        void onLoadStart(T t);

        void onLoadEnd(T t);

        void onPlayEnd(T t);

        void onLoadError(T t);

        void onQueryInfo(PlayInfo t);

        void onKicked(@Nullable T t);

        void onAudioSessionId(int id);
    }
}
