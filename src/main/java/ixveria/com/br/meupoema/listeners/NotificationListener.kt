/*
 * Callbacks for notification rows, one when an item is read and one to act on it, where the public
 * notification may be null.
 */
package ixveria.com.br.meupoema.listeners

import ixveria.com.br.meupoema.models.PublicNotification
import ixveria.com.br.meupoema.notifications_room_implementation.NotificationPoolItem

interface NotificationListener {
    fun onNotificationRead(notificationPoolItem: NotificationPoolItem)
    fun onNotificationAction(notificationPoolItem: NotificationPoolItem, publicNotification: PublicNotification?)
}
