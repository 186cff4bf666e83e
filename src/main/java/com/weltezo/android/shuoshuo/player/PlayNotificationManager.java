/*
 * Keeps one process-wide playback notification and routes its button taps back to whichever
 * controller is set when the tap arrives. Each update call registers an in-app broadcast receiver
 * and the channel if that has not happened yet. It then rebuilds the whole notification from a
 * NotificationInfo and posts it under a fixed id, so it replaces the one already showing. Buttons
 * and swipe-away send broadcasts scoped to this package; the receiver maps each action to a
 * controller call, and close also cancels the notification. A tap that arrives while no controller
 * is set does nothing.
 */
package com.weltezo.android.shuoshuo.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.R;

/**
 * The media notification of the global player: cover, title, author, and prev / play-pause / next
 * / close buttons that go to the controller. Tapping it opens the restore uri.
 */
public class PlayNotificationManager {
    private static final String CHANNEL_ID = "play";
    /**
     * A fixed id makes every notify replace the same notification and lets dismiss cancel it.
     */
    private static final int NOTIFICATION_ID = 0x504c4159;
    /**
     * The receiver's filter and the switch in onAction must list these same action strings, or a
     * button's broadcast is dropped.
     */
    private static final String ACTION_PREV = "com.gallavik.pin.play.PREV";
    private static final String ACTION_PLAY_PAUSE = "com.gallavik.pin.play.PLAY_PAUSE";
    private static final String ACTION_NEXT = "com.gallavik.pin.play.NEXT";
    private static final String ACTION_CLOSE = "com.gallavik.pin.play.CLOSE";

    /**
     * Read when a tap arrives, not when update runs, so a new controller also takes over the
     * buttons of a notification already shown.
     */
    private IPlayController mController;
    /**
     * Takes effect only on the next update; null or empty leaves the notification with no tap
     * target.
     */
    private String mRestoreUri;
    /**
     * Non-null once registered, so later updates do not register a second receiver.
     */
    private BroadcastReceiver mActionReceiver;

    private PlayNotificationManager() {
    }

    public static PlayNotificationManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setController(IPlayController controller) {
        mController = controller;
    }

    public void setRestoreUri(String uri) {
        mRestoreUri = uri;
    }

    /**
     * Shows the notification, or updates the one showing.
     */
    public void update(NotificationInfo info) {
        if (info == null) {
            return;
        }
        Context context = AppContext.getContext();
        // Both steps run before notify, so the first notification's buttons already have a
        // receiver and, on API 26+, a channel.
        registerActionReceiver(context);
        createChannel(context);

        // Ongoing follows playing, so the user can swipe the notification away only while paused;
        // the swipe fires the delete intent, which onAction handles as a close.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(info.title)
                .setContentText(info.author)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(info.playing)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDeleteIntent(actionIntent(context, ACTION_CLOSE));
        if (info.hasCover()) {
            builder.setLargeIcon(info.cover);
        }
        // Buttons come in the order prev, play/pause, next, close; prev and next are left out
        // entirely when unavailable instead of being shown disabled.
        if (info.hasPrev) {
            builder.addAction(android.R.drawable.ic_media_previous, "上一个", actionIntent(context, ACTION_PREV));
        }
        // The icon and label show what a tap will do: pause while playing, play while paused.
        builder.addAction(info.playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                info.playing ? "暂停" : "播放", actionIntent(context, ACTION_PLAY_PAUSE));
        if (info.hasNext) {
            builder.addAction(android.R.drawable.ic_media_next, "下一个", actionIntent(context, ACTION_NEXT));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "关闭", actionIntent(context, ACTION_CLOSE));

        // The restore intent is limited to this app's package so only its own activities handle
        // the uri; FLAG_ACTIVITY_NEW_TASK is needed because the start comes from outside an
        // activity.
        if (!TextUtils.isEmpty(mRestoreUri)) {
            Intent restore = new Intent(Intent.ACTION_VIEW, Uri.parse(mRestoreUri));
            restore.setPackage(context.getPackageName());
            restore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, restore,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            // no notification permission: playback goes on without the notification
            AppLogger.warn("play notification not shown: %s", e.getMessage());
        }
    }

    /**
     * Only removes the notification; unlike a close tap, it does not call the controller.
     */
    public void dismiss() {
        NotificationManagerCompat.from(AppContext.getContext()).cancel(NOTIFICATION_ID);
    }

    private PendingIntent actionIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        // The request code is derived from the action string, and setPackage keeps the broadcast
        // inside this app.
        return PendingIntent.getBroadcast(context, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void createChannel(Context context) {
        // Notification channels exist only from API 26; on a repeat update the existing channel is
        // found and creation is skipped. IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "播放", NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
    }

    private void registerActionReceiver(Context context) {
        if (mActionReceiver != null) {
            return;
        }
        mActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onAction(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PREV);
        filter.addAction(ACTION_PLAY_PAUSE);
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_CLOSE);
        // From API 33 the receiver takes an export flag, and RECEIVER_NOT_EXPORTED limits delivery
        // to broadcasts from this app; older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mActionReceiver, filter);
        }
    }

    private void onAction(String action) {
        // A local copy makes the null check and the calls below use the same controller, even if
        // setController runs in between.
        IPlayController controller = mController;
        if (controller == null || action == null) {
            return;
        }
        switch (action) {
            case ACTION_PREV:
                controller.prev();
                break;
            case ACTION_PLAY_PAUSE:
                // The choice comes from the controller's current state, not from the icon shown,
                // so an outdated notification still toggles correctly.
                if (controller.isPlaying()) {
                    controller.pause();
                } else {
                    controller.play();
                }
                break;
            case ACTION_NEXT:
                controller.next();
                break;
            // Close, from the button or a swipe-away, stops playback first and then removes the
            // notification.
            case ACTION_CLOSE:
                controller.cancel();
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * The holder class is loaded on the first getInstance call, and class initialization creates
     * INSTANCE exactly once, even across threads.
     */
    private static class InstanceHolder {
        private static final PlayNotificationManager INSTANCE = new PlayNotificationManager();
    }
}
