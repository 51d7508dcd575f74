/*
 * Wraps the system NotificationManager. It creates the channels from string entries and builds
 * notifications for them, and it exposes the same manager so callers can post or cancel
 * notifications by id. From API 26, a notification is shown only on a channel that has already
 * been created.
 */
package ixveria.com.br.meupoema.firebase_implementation;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ixveria.com.br.meupoema.R;
import ixveria.com.br.meupoema.models.ChannelInfo;

/**
 * Creates the notification channels and builds the app's notifications.
 */
public class NotificationHelper {
    private final Context context;
    private final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * Each entry is "id|name|description"; a missing name is the id and a missing description is
     * empty. Channels only exist from API 26, so older devices skip this.
     */
    public void createNotificationChannels(String[] channels) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        for (String channel : channels) {
            // split takes a regular expression, so the pipe has to be escaped. The entry
            // "news|Novidades" gives two parts: id and name "news" and "Novidades", with an empty
            // description.
            String[] parts = channel.split("\\|");
            ChannelInfo info = new ChannelInfo(parts[0], parts.length > 1 ? parts[1] : parts[0], parts.length > 2 ? parts[2] : "");
            // Every channel gets IMPORTANCE_DEFAULT.
            NotificationChannel notificationChannel = new NotificationChannel(info.getChannelId(), info.getChannelLegibleName(), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(info.getChannelDescription());
            // Creating a channel whose id already exists updates its name and description instead
            // of adding a second one.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public NotificationCompat.Builder buildNotification(String channelId, String title, String body, PendingIntent contentIntent) {
        // setAutoCancel removes the notification from the tray once it is tapped.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
    }
}
