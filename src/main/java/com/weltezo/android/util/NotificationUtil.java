/*
 * Posts a notification built from a title, text, optional large icon and tap intent, on a channel
 * whose id comes from a string resource. On API 26+ each post first makes sure the channel exists.
 * The channel is created once with default importance and a sound from the app's raw resources,
 * and later calls find it and leave it as it is. A SecurityException from posting is caught and
 * logged, so the caller sees no failure.
 */
package com.weltezo.android.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.gallavik.pin.R;

/**
 * Posts the app's system notifications on the "notification_channel" channel, which it creates
 * first when missing (same channel and sound as the IPC service sets up).
 */
public class NotificationUtil {

    /**
     * A notification with the same id replaces the one shown. largeIcon may be null.
     */
    public static void showNotification(Context context, int id, String title, String text,
                                        Bitmap largeIcon, PendingIntent contentIntent) {
        // The id is read on each call, so createChannel and the builder use the same id.
        String channelId = context.getString(R.string.notification_channel);
        // Runs before notify because on API 26+ a notification posted to a channel that does not
        // exist is not shown.
        createChannel(context, channelId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS not granted (API 33+): nothing is shown.
            e.printStackTrace();
        }
    }

    private static void createChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // An existing channel is left untouched because the system keeps a channel's sound and
        // importance once it has been created. Edits below only take effect under a channel id the
        // system has not seen yet.
        if (manager == null || manager.getNotificationChannel(channelId) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(channelId,
                context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("");
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.f_push);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        // The sound is played with notification usage, so it follows the notification volume.
        channel.setSound(sound, audioAttributes);
        manager.createNotificationChannel(channel);
    }
}
