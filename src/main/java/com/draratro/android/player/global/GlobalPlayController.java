/*
 * Drives one app-wide audio player: a GlobalPlayModel tagged "global" does the playback and sends
 * every event through the shared callbackRegistry. playbackCallback stays registered for the
 * object's whole life and mirrors each event onto the floating AudioFloatView on the main thread.
 * playListCallback is registered only while the controller is activated, for example when the app
 * goes to the background with audio playing, and is removed on return to the foreground, on a list
 * change or on stop. While activated, play, pause, next and prev walk the IPlayList by position
 * and rebuild the media notification, fetching covers through Glide when they are not cached.
 * After 30 minutes with the screen off, the current item finishes and playback does not go on to
 * the next one.
 */
package com.draratro.android.player.global;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.au.play.PlayCommand;
import com.au.utils.check.Preconditions;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.shuoshuo.player.IPlayController;
import com.weltezo.android.shuoshuo.player.NotificationInfo;
import com.weltezo.android.shuoshuo.player.PlayNotificationManager;
import com.weltezo.android.util.CoverPreloader;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.image.ImageCache;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.audio.pojo.AudioDetailPlayable;
import com.draratro.android.player.CompositePlayCallback;
import com.draratro.android.player.IPlayable;
import com.draratro.android.player.PlayModel;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.widget.AudioFloatView;
import com.melbelio.easylib.manager.ActivityManager;

import org.greenrobot.eventbus.EventBus;

public class GlobalPlayController implements IPlayController {
    /**
     * Edge length in pixels, 100dp converted for the device, of the notification cover, used both
     * for the cache lookup and for Glide's center crop.
     */
    private static final int coverSize = DensityUtil.dp2px(100.0F);
    /**
     * True between activate() and deactivate(); while false, play, next, prev, pause and cancel do
     * nothing and the screen receiver ignores broadcasts.
     */
    private boolean activated;

    private IPlayList playList;
    /**
     * Index of the current item in playList; -1 until activate() sets it from indexOf, so next()
     * and hasNext() refuse to move while it is -1.
     */
    private int position = -1;
    private final GlobalCoverPreloader coverPreloader = new GlobalCoverPreloader();

    private CompositePlayCallback callbackRegistry
            = new CompositePlayCallback();
    /**
     * Field initializers run in textual order, so callbackRegistry is already built when it is
     * handed to the model here; moving it below this line would pass null.
     */
    private PlayModel<IPlayable> playModel = new GlobalPlayModel(callbackRegistry);
    private boolean stopAfterCurrent;//是否在当前播放完毕后结束播放
    private BroadcastReceiver screenReceiver;//屏幕 ON/OFF 的广播
    /**
     * Created once and reused, so removeCallbacks in cancelStopTimer can find the same instance
     * that was posted.
     */
    private Runnable stopRunnable;
    private AudioFloatView widget;
    private String sourceTag;

    /***
     * 监听前小窗口显示的状态
     */
    private final PlayModel.Callback<AudioDetailPlayable> playbackCallback = new PlayModel.CallbackAdapter<AudioDetailPlayable>() {
        @Override
        public void onPrepare(AudioDetailPlayable playable) {
        }

        @Override
        public void onPlay(AudioDetailPlayable playable) {
            super.onPlay(playable);
            // Saved on the controller so later progress, pause and stop updates can reload the
            // same cover without the playable.
            coverUrl = playable.getCoverUrl();
            AppContext.post(this::updateWidgetForPlay);
        }

        // widget is not null-checked here because the constructor runs initWidget() before it
        // registers this callback.
        private void updateWidgetForPlay() {
            if (!widget.isShowing())
                widget.show();
            widget.registerListener();
            widget.loadCover(coverUrl);
        }

        @Override
        public void onProgress(AudioDetailPlayable playable) {
            super.onProgress(playable);
            // Posted because widget updates must run on the main thread, while model callbacks may
            // arrive elsewhere.
            AppContext.post(() -> this.updateWidgetProgress(playable));
        }

        private void updateWidgetProgress(AudioDetailPlayable playable) {
            if (widget != null) {
                widget.loadCover(coverUrl);
                // Progress is truncated to an int before it is passed on; onPlayEnd passes 100,
                // the top of the same scale that play() divides by when seeking.
                widget.isValidType((int) playable.progress());
            }
        }

        @Override
        public void onPause(AudioDetailPlayable playable) {
            super.onPause(playable);
            AppContext.post(this::updateWidgetPaused);
        }

        private void updateWidgetPaused() {
            // Pause passes true to stopAnimation, while stop, end and kick pass false.
            updateWidgetPlaying(true);
        }

        @Override
        public void onStop(AudioDetailPlayable playable) {
            super.onStop(playable);
            AppContext.post(this::updateWidgetStopped);
        }

        private void updateWidgetStopped() {
            updateWidgetPlaying(false);
        }


        @Override
        public void onPlayEnd(AudioDetailPlayable playable) {
            super.onPlayEnd(playable);
            AppContext.post(this::updateWidgetEnded);
        }

        private void updateWidgetEnded() {
            if (widget != null) {
                widget.isValidType(100);
            }
            updateWidgetPlaying(false);
        }

        @Override
        public void onKicked(@Nullable AudioDetailPlayable playList) {
            super.onKicked(playList);
            AppContext.post(this::updateWidgetKicked);
        }

        private void updateWidgetKicked() {
            updateWidgetPlaying(false);
        }
    };

    private void initWidget() {
        widget = new AudioFloatView() {
            @Override
            protected void isFullScreen() {
                // Routes through the singleton's model, so the GlobalPlayModel.stop override keeps
                // the current playable.
                GlobalPlayController.getInstance().getPlayModel().stop();
            }
        };
    }

    /***
     * Refreshes the float widget's cover and its animation state.
     */
    private void updateWidgetPlaying(boolean playing) {
        if (widget != null) {
            widget.loadCover(coverUrl);
            widget.stopAnimation(playing);
        }
    }


    /***
     * 监听当前播放列表的回调
     */
    private final PlayModel.Callback<AudioDetailPlayable> playListCallback = new PlayModel.CallbackAdapter<AudioDetailPlayable>() {
        @Override
        public void onPrepare(AudioDetailPlayable playable) {
        }

        @Override
        public void onPlayEnd(AudioDetailPlayable playable) {
            super.onPlayEnd(playable);
            // The flag is set by the screen-off countdown and is only checked here, at the end of
            // an item.
            if (stopAfterCurrent) {//如果需要在当前播放结束后结束播放
                AppLogger.debug("stop play list.");
                // With the flag set, position moves to the next item and the list and notification
                // are switched to it, but playModel.play is not called, so audio stays ended.
                AudioDetailPlayable next = playList.get(position + 1);
                if (next != null) {
                    ++position;
                    switchToNext(position, next);
                } else {
                    // At the end of the list only the notification is refreshed, now showing the
                    // ended item as not playing.
                    buildNotification(playable);
                }
            } else {
                // Otherwise the advance is posted rather than called inline, so next() runs after
                // the model has finished dispatching this end event.
                AppContext.postDelayed(this::playNext, 0L);
            }

            // Cleared on every end, so one countdown affects only a single item end.
            stopAfterCurrent = false;
        }

        private void playNext() {
            next();
        }

        @Override
        public void onKicked(@Nullable AudioDetailPlayable playList) {
            // Does not call super; it only refreshes the notification, and buildNotification
            // returns early when the playable is null.
            buildNotification(playList);
        }


        @Override
        public void onLoadError(AudioDetailPlayable playable) {

        }
    };

    // Private Constructor
    private GlobalPlayController() {
        // Leaving the app with audio playing turns on the list and notification mode; coming back
        // to any activity turns it off.
        ActivityManager.getInstance().addForegroundListener(new ActivityManager.ForegroundListener() {
            @Override
            public void onForeground(Activity activity) {
                deactivate();
            }

            @Override
            public void onBackground(Activity activity) {
                if (isPlaying()) {
                    activate();
                }
            }
        });
        // The notification manager gets this controller as its IPlayController, so its buttons
        // reach play, pause, next, prev and cancel here.
        PlayNotificationManager.getInstance().setController(this);
        registerScreenReceiver();
        initWidget();
        // Added after initWidget() so the widget exists before any playback event reaches this
        // callback.
        addCallback(playbackCallback);
    }

    public static GlobalPlayController getInstance() {
        // The holder class defers building the singleton until the first call; the JVM's class
        // initialization makes that one-time.
        return InstanceHolder.instance;
    }

    public PlayModel<IPlayable> getPlayModel() {
        return playModel;
    }


    public void playByUrl(String url) {
        // The url serves as both arguments of load, and the command is addressed by the model's
        // tag "global".
        PlayCommand.of(playModel.getTag()).load(url, url).send();
    }

    public <T extends IPlayable> void addPlayCallback(PlayModel.Callback<T> callback) {
        callbackRegistry.add(callback);
    }

    public <T extends IPlayable> void removePlayCallback(PlayModel.Callback<T> callback) {
        callbackRegistry.remove(callback);
    }

    private NotificationInfo createNotificationData(Context context
            , AudioDetailPlayable playable) {
        NotificationInfo info = new NotificationInfo();

        // The author line is the nickname prefixed with a full-width at sign.
        info.author = "＠" + playable.getNickName();
        info.hasNext = hasNext();
        info.hasPrev = hasPrev();
        info.title = playable.getTitle();
        info.playing = playable.playing();
        // Taken from the image cache at coverSize; when that gives no cover, hasCover() is false
        // and buildNotification fetches it through Glide.
        info.cover = ImageCache.getBitmap(context
                , playable.getCoverUrl(), coverSize, coverSize);
        return info;
    }

    public void activate() {
        if (!activated) {
            AppLogger.debug("Activated");

            // Both checks below report through Preconditions and then return, so activation is
            // skipped rather than done with missing state.
            AudioDetailPlayable playable = (AudioDetailPlayable) playModel.getCurrent();
            Preconditions.assertTrue(playable != null);
            if (playable == null) {
                return;
            }

            if (playList == null) {
                Preconditions.assertWithMessage(false, "you must call setPlayList after switching playing");
                return;
            }

            // The flag is reset so a countdown left over from an earlier session cannot stop the
            // new one.
            activated = true;
            stopAfterCurrent = false;

            //更新notification
            position = playList.indexOf(playable);
            // position comes from indexOf just above; if the playable is not in the list it stays
            // -1, so next() and hasNext() stay off until play() sets it.
            buildNotification(playable);
            AppLogger.debug("update notification after Activated");

            // Registered last, so only an activation that passed both checks advances the list on
            // play end.
            addCallback(playListCallback);
        }
    }

    private void deactivate() {
        if (activated) {
            AppLogger.debug("Deactivated");

            activated = false;
            // The order here removes list advancing, hides the notification and drops any pending
            // 30-minute countdown.
            removeCallback(playListCallback);
            PlayNotificationManager.getInstance().dismiss();
            cancelStopTimer();
        }
    }

    public void addCallback(PlayModel.Callback callback) {
        callbackRegistry.add(callback);
    }

    public void removeCallback(PlayModel.Callback callback) {
        callbackRegistry.remove(callback);
    }

    private void registerScreenReceiver() {
        // Guarded so the receiver is built and registered only once.
        if (screenReceiver == null) {
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Screen events matter only while activated; otherwise no countdown is started
                    // or cancelled.
                    if (intent == null
                            || TextUtils.isEmpty(intent.getAction()) || !activated) return;
                    switch (intent.getAction()) {
                        case Intent.ACTION_SCREEN_OFF:
                            AppLogger.debug("start count down to stop play list");
                            startStopTimer();
                            break;
                        case Intent.ACTION_SCREEN_ON:
                            AppLogger.debug("cancel counting down");
                            cancelStopTimer();
                            break;
                        default:
                            break;
                    }

                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Registered on the application context for both actions.
            AppContext.getContext().registerReceiver(screenReceiver, filter);
        }
    }

    private void cancelStopTimer() {
        if (stopRunnable != null) {
            AppContext.removeCallbacks(stopRunnable);
        }
    }

    private void startStopTimer() {
        // Cancelled first, so repeated SCREEN_OFF broadcasts restart one countdown instead of
        // stacking several.
        cancelStopTimer();

        if (stopRunnable == null) {
            stopRunnable = this::onCountdownFinished;
        }
        // 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes.
        AppContext.postDelayed(stopRunnable, (long) (30 * 60 * 1000));
    }

    private void onCountdownFinished() {
        // Only sets a flag; playback stops later, when playListCallback sees the current item end.
        stopAfterCurrent = true;
        AppLogger.debug("set stop play list flag");
    }

    public void setPlayList(IPlayList list) {
        // Setting the same list again is a no-op; a new list deactivates, so position is
        // recomputed on the next activate().
        if (this.playList != list) {
            this.playList = list;
            AppLogger.debug("set play list to :%s", list);
            deactivate();
        }
    }

    /**
     * What a page has just started on the global player; posted so every screen showing that audio
     * can follow it.
     */
    public void setPlayerEventArgs(PlayerEventArgs args) {
        AppLogger.debug("player event args:%s", args.getPlayable());
        // Posted on the default EventBus with no sticky flag, so only subscribers registered at
        // that moment receive it.
        EventBus.getDefault().post(args);
    }

    /**
     * Where the playing audio was started from (a list's tag), sent with the play stats; null when
     * not from a list.
     */
    public void setSourceTag(String tag) {
        // Read by attachStatParams each time a stat event is built, so it applies to all later
        // stats until changed.
        sourceTag = tag;
    }

    public void setStatPage(String page) {
        playModel.setPageName(page);
    }

    public void setRestoreUri(String uri) {
        AppLogger.debug("set restore uri:%s", uri);
        PlayNotificationManager.getInstance().setRestoreUri(uri);
    }

    /*************private Class GlobalCoverPreloader *********************/
    private static class GlobalCoverPreloader extends CoverPreloader {

        public GlobalCoverPreloader() {
            // Passes null to the base constructor; the override below reports the preloader as
            // always enabled.
            super(null);
        }

        @Override
        protected boolean isEnabled() {
            return true;
        }
    }

    /*************private Class GlobalPlayModel *********************/
    private static class GlobalPlayModel extends PlayModel<IPlayable> {
        public GlobalPlayModel(PlayModel.Callback callback) {
            // The lambda is the stat hook the model calls to add playback parameters to each event
            // builder.
            super("global", ""
                    , (playable, builder) -> attachStatParams(playable, builder), callback);
        }

        //添加播放的统计参数 Hook
        private static StatUtil.StatEventBuilder attachStatParams(IPlayable playable
                , StatUtil.StatEventBuilder builder) {
            // Type and post id are added only for AudioDetailPlayable items; the source tag is
            // added for any playable when set.
            if (playable instanceof AudioDetailPlayable) {
                AudioDetailPlayable info = (AudioDetailPlayable) playable;
                builder.put("type", info.getAudioBizType());
                builder.put("post_id", info.getAudioPostId());
            }
            String sourceTag = GlobalPlayController.getInstance().sourceTag;
            if (!TextUtils.isEmpty(sourceTag)) {
                builder.put("source", sourceTag);
            }
            return builder;
        }

        // keeps the current playable across the stop
        @Override
        public void stop() {
            // The base stop would drop current, so it is saved and put back.
            IPlayable playable = currentPlayable;
            super.stop();
            currentPlayable = playable;
        }

        @Override
        protected void handleLoadError() {
            // The current playable is marked as not playing before the base handler runs, then put
            // back afterwards, so getCurrent() still returns it after a load error.
            IPlayable act = currentPlayable;
            if (act != null) {
                act.playing(false);
            }
            super.handleLoadError();
            currentPlayable = act;
        }
    }

    /*************InstanceHolder*************/
    private static class InstanceHolder {
        private static GlobalPlayController instance = new GlobalPlayController();
    }

    @Override
    public boolean isPlaying() {
        return playModel.isPlaying();
    }


    @Override
    public void play() {
        // Ignored unless a list is set and the controller is activated.
        if (playList == null || !activated) return;

        // With position -1 playback starts from the list's first item, e.g. an empty position
        // after activation on an item missing from the list.
        int index = position >= 0 ? position : 0;
        AudioDetailPlayable playable = playList.get(index);
        if (playable != null) {
            position = index;

            double progress = 0;
            // Saved progress is resumed only when switching to a different item; replaying the
            // current one starts from where the model already is.
            if (playModel.getCurrent() != playable && playable.progress() > 0) {
                progress = playable.progress();
            }

            playModel.play(playable);
            if (progress > 0) {
                // Progress is a percentage of duration: duration 200000 with progress 25 seeks to
                // 200000 * 25 / 100 = 50000, in duration's unit.
                PlayCommand.of(playModel.getTag())
                        .seek((long) ((float) playable.duration() * (float) progress / 100.0F)).send();
            }

            buildNotification(playable);
        }
    }

    @Override
    public void pause() {
        if (activated) {
            playModel.pause();
            // getCurrent() is cast and may be null; buildNotification then returns without
            // updating.
            buildNotification(((AudioDetailPlayable) playModel.getCurrent()));
        }
    }

    @Override
    public void cancel() {
        // Only an activated controller reacts to cancel; stop() itself runs regardless.
        if (activated) {
            stop();
        }
    }

    public void stop() {
        // The override keeps the current item in the model, so a later activate() still finds a
        // playable.
        playModel.stop();
        deactivate();
    }

    @Override
    public void next() {
        if (playList == null || !activated) return;

        // No move is made while position is unknown (-1).
        if (position >= 0) {
            int index = position + 1;
            // A null from get marks the end of the list; position advances only after a non-null
            // item is found.
            AudioDetailPlayable playable = playList.get(index);
            if (playable != null) {
                ++position;
                playModel.play(playable);
                switchToNext(position, playable);
            }
        }
    }

    @Override
    public boolean hasNext() {
        if (playList == null) {
            return false;
        }

        // With position -1 next() does nothing, so there is no next item to offer.
        if (position == -1) {
            return false;
        }

        // A null at position + 1 means no next item, matching the check in next().
        return playList.get(position + 1) != null;
    }

    @Override
    public boolean hasPrev() {
        // Does not look at playList; any position above 0 reports a previous item.
        return position > 0;
    }

    @Override
    public void prev() {
        if (playList == null || !activated) return;

        // At position 0 or -1 nothing happens.
        if (position > 0) {
            int index = position - 1;
            AudioDetailPlayable playable = playList.get(index);
            if (playable != null) {
                --position;
                playModel.play(playable);
                switchToPrevious(position, playable);
            }
        }
    }

    private void switchToPrevious(final int curIndex, final AudioDetailPlayable play) {
        // The list is told the new index before the notification is rebuilt with the new item.
        playList.onSwitchToPrev(curIndex);
        buildNotification(play);
    }

    private void switchToNext(final int curIndex, final AudioDetailPlayable play) {
        playList.onSwitchToNext(curIndex);
        NotificationInfo buildNotification = buildNotification(play);
        // The following item's cover is preloaded only when this one already had its cover, so a
        // pending Glide fetch is not competing; otherwise the Glide listener preloads after its
        // load.
        if (buildNotification.hasCover()) {
            preloadCover(curIndex + 1);
        }
    }

    private void preloadCover(int nextPosition) {
        if (playList != null) {
            // Skips indexes past the end (null from get) and items with an empty cover url.
            AudioDetailPlayable playable = playList.get(nextPosition);
            if (playable != null && !TextUtils.isEmpty(playable.getCoverUrl())) {
                coverPreloader.enqueueUrl(playable.getCoverUrl());
            }
        }
    }


    /**
     * Set by playbackCallback on each play and read by the widget updates.
     */
    private String coverUrl;

    public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * Pushes the notification for the playable; loads its cover when it is not cached yet.
     */
    private NotificationInfo buildNotification(AudioDetailPlayable playable) {
        if (playable != null) {

            final Context context = AppContext.getContext();
            final NotificationInfo information = createNotificationData(context, playable);

            if (!information.hasCover()) {
                // Fetched at IMMEDIATE priority and submitted without a view; the listener, not
                // the returned target, handles the result.
                Glide.with(context).asBitmap().apply(RequestOptions.priorityOf(Priority.IMMEDIATE))
                        .load(playable.getCoverUrl()).listener(new RequestListener<Bitmap>() {

                    public boolean onBitmapReady(Bitmap resource
                            , Object model
                            , Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        AppLogger.debug("onResourceReady," + dataSource + " , url:" + playable.getCoverUrl());

                        // The bitmap is center-cropped to the same square size the cache lookup
                        // uses and stored on the notification data already shown.
                        information.cover = TransformationUtils.centerCrop(Glide
                                .get(context).getBitmapPool(), resource, coverSize, coverSize);

                        // Second update of the same notification, now with its cover; the first
                        // went out without one.
                        PlayNotificationManager.getInstance().update(information);
                        // The index is looked up again because position may have moved while the
                        // image loaded.
                        if (playList != null) {
                            int act = playList.indexOf(playable);
                            if (act >= 0) {
                                preloadCover(act + 1);
                            }
                        }
                        // Returning false lets Glide finish delivering to its target as usual.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model
                            , Target<Bitmap> target, boolean isFirstResource) {
                        // On failure the notification keeps the cover-less version already pushed.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model
                            , Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Delegates so the handling lives in one method.
                        return this.onBitmapReady(resource, model, target
                                , dataSource, isFirstResource);
                    }
                }).submit();
            }

            // Pushed at once, with or without cover; a later Glide result replaces it.
            PlayNotificationManager.getInstance().update(information);
            return information;
        }
        // Only a null playable gives null; callers that read the result must pass a non-null one.
        return null;
    }
}
