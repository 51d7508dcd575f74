package ixveria.com.br.meupoema.firebase_implementation

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ixveria.com.br.meupoema.activities.HomeActivity
import ixveria.com.br.meupoema.callbacks.SettingsView
import ixveria.com.br.meupoema.feed.FcmTokenPresenter
import ixveria.com.br.meupoema.login.UserSession

/**
 * While HomeActivity is in the foreground a message goes to it as a local "REQUEST_ACCEPT"
 * broadcast; otherwise it becomes a tray notification, with id "nid", whose tap opens HomeActivity
 * with the message under "remoteMessage".
 */
class MyFireBaseMessagingService : FirebaseMessagingService(), SettingsView {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The badge flag is cleared for every message, whether or not the app is in the
        // foreground.
        badgeChecked = false
        if (inForeground) {
            val intent = Intent("REQUEST_ACCEPT")
            intent.putExtra("remoteMessage", remoteMessage)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        } else {
            val data = remoteMessage.data
            // A missing or non-numeric "nid" gives 0. All such messages then share notification id
            // 0 and request code 0, so each one replaces the last.
            val notificationId = data["nid"]?.toIntOrNull() ?: 0
            val intent = Intent(this, HomeActivity::class.java)
            // With SINGLE_TOP, a HomeActivity already on top gets this intent through onNewIntent
            // instead of a new instance being created.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("remoteMessage", remoteMessage)
            // The notification id is also the request code, so each notification keeps its own
            // message.
            val contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val notificationHelper = NotificationHelper(this)
            // The channel is the message type, one of the ids in R.array.notification_channels.
            val builder = notificationHelper.buildNotification(data["type"] ?: "public", data["title"] ?: "", data["body"] ?: "", contentIntent)
            notificationHelper.notificationManager.notify(notificationId, builder.build())
        }
    }

    override fun onNewToken(token: String) {
        // With no logged user the new token is not sent to the server.
        val user = UserSession.getInstance().getLoggedUser(this) ?: return
        FcmTokenPresenter(this, this, user).updateFcmToken(token)
    }

    /**
     * The server sends the saved token back, and it is kept in the session like HomeActivity does.
     */
    override fun onSendUpdatedFcmTokenSuccess(fcmToken: String) {
        val user = UserSession.getInstance().getLoggedUser(this) ?: return
        user.notificationToken = fcmToken
        UserSession.getInstance().saveLoggedUser(user, this)
    }

    /**
     * On failure the stored token stays as it was.
     */
    override fun onSendUpdatedFcmTokenError(message: String) {}

    override fun onSendUpdatedFcmTokenFail() {}

    companion object {
        /**
         * This is a plain static that only setAppInForeground changes, and it starts false in
         * every new process.
         */
        private var inForeground = false

        /**
         * Cleared when a message arrives, set when the notification list is opened.
         */
        @JvmStatic
        var badgeChecked = false

        @JvmStatic
        fun setAppInForeground(foreground: Boolean) {
            inForeground = foreground
        }

        @JvmStatic
        fun cancelNotification(context: Context, notificationId: Int) {
            NotificationHelper(context).notificationManager.cancel(notificationId)
        }
    }
}
