/*
 * Shows stored notification pool items in a RecyclerView, one card per item. setNotifications
 * swaps in the list and triggers a full rebind. Each bind decodes the item's JSON fields with
 * Gson, picks an avatar URL through resolveAvatarUrl, loads it with Glide, renders the title and
 * body as HTML and bolds unread entries. A tap on a card goes to
 * NotificationListener.onNotificationAction; the delete entry of the card's popup menu and a
 * failed public payload parse both go to onNotificationRead. The adapter keeps the activity passed
 * in for popup menus, while each holder keeps the parent's context for image loading.
 */
package ixveria.com.br.meupoema.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.listeners.NotificationListener
import ixveria.com.br.meupoema.models.PublicNotification
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.notifications_room_implementation.NotificationPoolItem
import ixveria.com.br.meupoema.util.UserAgentProvider

/**
 * Built from an Activity and a listener; the init block at the end of the class stores them as the
 * adapter context and the listener.
 */
class NotificationPoolAdapter(activity: Activity, notificationPoolAdapterListeners: NotificationListener) :
    RecyclerView.Adapter<NotificationPoolAdapter.NotificationViewHolder>() {
    private val context: Context
    /**
     * Null until setNotifications is called; getItemCount and onBindViewHolder both treat null as
     * an empty list.
     */
    private var notifications: List<NotificationPoolItem>? = null
    private var listeners: NotificationListener

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        // With a non-null list, position stays within getItemCount, so a null or empty list simply
        // binds nothing.
        if (notifications != null && !notifications!!.isEmpty()) holder.bind(notifications!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.card_layout_notification_pool_item, parent, false)
        // The holder keeps the parent's context for Glide, separate from the adapter's activity
        // context used for popups.
        return NotificationViewHolder(view, parent.context)
    }

    inner class NotificationViewHolder(itemView: View, context: Context) :
        RecyclerView.ViewHolder(itemView) {
        private val context: Context
        private val profileImage: ImageView
        private val titleView: TextView
        private val contentView: TextView
        private val dateView: TextView
        private val optionMenuButton: ImageView

        /**
         * A concrete subclass lets TypeToken capture PublicNotification as its type argument,
         * which Gson reads to pick the target type.
         */
        private inner class PublicNotificationTypeToken : TypeToken<PublicNotification?>()
        fun bind(notificationPoolItem: NotificationPoolItem) {
            var publicNotification: PublicNotification? = null
            /**
             * Only items whose type is exactly "public" carry a payload to decode; for any other
             * type publicNotification stays null.
             */
            if (notificationPoolItem.type == "public") {
                try {
                    publicNotification = Gson().fromJson<PublicNotification>(notificationPoolItem.publicNotificationObject, PublicNotificationTypeToken().type)
                } catch (exception: Exception) {
                    // When the payload fails to parse, the item is reported as read and binding
                    // goes on with publicNotification null, so resolveAvatarUrl ends at its
                    // resource id fallback.
                    listeners.onNotificationRead(notificationPoolItem)
                }
            }
            val senderJson = notificationPoolItem.senderData
            val sender = Gson().fromJson<SessionUser>(senderJson, SessionUser::class.java)

            val resolvedAvatarUrl =
                    resolveAvatarUrl(sender, notificationPoolItem.type, publicNotification)

            /**
             * Glide shows default_profile_picture while loading and on failure; override decodes
             * at the thumb size taken from resources.
             */
            GlideApp.with(context)
                .load(UserAgentProvider.toGlideUrl(resolvedAvatarUrl))
                .override(context.getResources().getInteger(R.integer.default_card_profile_pic_thumb_size))
                .placeholder(R.drawable.default_profile_picture)
                .error(R.drawable.default_profile_picture)
                .into(profileImage)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                titleView.text = HtmlCompat.fromHtml(notificationPoolItem.title, HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                titleView.text = HtmlCompat.fromHtml(notificationPoolItem.title, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            /**
             * A viewed value of 0 marks the item unread and shows the title in bold; every other
             * value, including values above 1, shows it normal. The date below follows the same
             * rule.
             */
            titleView.typeface = if (notificationPoolItem.viewed != 0) Typeface.defaultFromStyle(Typeface.NORMAL) else Typeface.defaultFromStyle(Typeface.BOLD)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentView.text = HtmlCompat.fromHtml(notificationPoolItem.body, HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                contentView.text = HtmlCompat.fromHtml(notificationPoolItem.body, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }

            dateView.text = notificationPoolItem.sentDate
            dateView.typeface = if (notificationPoolItem.viewed != 0) Typeface.defaultFromStyle(Typeface.NORMAL) else Typeface.defaultFromStyle(Typeface.BOLD)
            /**
             * Listeners are set again on every bind, so a recycled holder reports the item it now
             * shows, along with the decoded payload or null.
             */
            itemView.setOnClickListener { v -> listeners.onNotificationAction(notificationPoolItem, publicNotification) }
            optionMenuButton.setOnClickListener { v ->
                val popup = PopupMenu(this@NotificationPoolAdapter.context, optionMenuButton)
                //Inflating the Popup using xml file
                popup.inflate(R.menu.notification_pool_card_option_menu)
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener { item ->
                    if (item.itemId == R.id.act_delete) {
                        // Choosing delete reports the item through onNotificationRead, the same
                        // callback used for unparseable payloads.
                        listeners.onNotificationRead(notificationPoolItem)
                    }
                    // Returning false leaves the menu click marked as not handled by this
                    // listener.
                    false
                }
                popup.show()
            }
        }

        /**
         * Views are looked up once per holder rather than on each bind.
         */
        init {
            profileImage = itemView.findViewById(R.id.card_profile_img)
            titleView = itemView.findViewById(R.id.card_poem_title)
            contentView = itemView.findViewById(R.id.card_text_content)
            dateView = itemView.findViewById(R.id.card_poem_date)
            optionMenuButton = itemView.findViewById(R.id.option_menu)
            this.context = context
        }
    }

    /**
     * Stores the given list reference and asks RecyclerView to rebind every row, since no per-item
     * diff is computed; passing null empties the list.
     */
    fun setNotifications(notifications: List<NotificationPoolItem>?) {
        this.notifications = notifications
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (notifications != null) notifications!!.size else 0
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    /**
     * Resolves avatar image URL based on notification type.
     *
     * - public notifications use the app icon when admProfileImg is set, otherwise an empty URL
     * - other types use the sender's profile picture
     * - falls back to the default profile picture resource id
     */
    private fun resolveAvatarUrl(
        sender: SessionUser?,
        type: String,
        publicNotification: PublicNotification?
    ): String {
        // A public item whose payload failed to parse skips both inner returns and reaches the
        // fallback below, as does a non-public item with a null sender.
        if ("public".equals(type)) {
            if (publicNotification != null) {
                if (publicNotification.admProfileImg != null) {
                    return "https://app.example/src/img/icone_inside.png"
                } else {
                    return ""
                }
            }
        } else if (sender != null) {
            return sender.profilePicture
        }

        // The drawable's integer id is returned as its decimal string.
        return R.drawable.default_profile_picture.toString()
    }

    /**
     * Runs after the property initializers and fills the non-null context and listener fields.
     */
    init {
        context = activity
        listeners = notificationPoolAdapterListeners
    }
}
