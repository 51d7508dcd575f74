/*
 * Drives a RecyclerView for a comment thread from one mixed list. A Comment item becomes the
 * top-comment card, the string "loading_more_progress_bar" becomes a progress row, null becomes an
 * empty row, and any other item is bound as a CommentReply card. Callers change the list only
 * through the adapter's add, remove and update methods, so the list passed in and the rows on
 * screen stay in step. Every one of these methods sends a change notification except
 * addLoadingMore. Reply cards send author taps and the delete or edit menu choices to the
 * CommentActionListener, finding the reply by the holder's current binding position.
 */
package ixveria.com.br.meupoema.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.listeners.CommentActionListener
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.comment.Comment
import ixveria.com.br.meupoema.models.comment.CommentReply
import ixveria.com.br.meupoema.span.CommentTextHandler
import ixveria.com.br.meupoema.util.UserAgentProvider

class CommentRepliesAdapter internal constructor(private val replyList: MutableList<Any?>, private val listener: CommentActionListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun addLoadingMore() {
        // Appends the marker at the end but sends no notification, so the progress row appears
        // only after a later notify call or rebind.
        replyList.add(replyList.size, "loading_more_progress_bar")
    }

    fun prependComment(comment: Comment?) {
        // Inserting at index 0 shifts every existing item down by one, and notifyItemInserted(0)
        // tells RecyclerView about that shift.
        replyList.add(0, comment)
        notifyItemInserted(0)
    }

    fun appendItems(replies: List<Any?>?) {
        // A null argument throws NullPointerException at the !! before the list changes, and
        // notifyDataSetChanged rebinds every row.
        replyList.addAll(replies!!)
        notifyDataSetChanged()
    }

    fun appendItem(reply: Any?) {
        replyList.add(replyList.size, reply)
        // After the add, the new item sits at size - 1; for example, a list of 3 grows to 4 and
        // index 3 is reported.
        notifyItemInserted(replyList.size - 1)
    }

    fun clear() {
        replyList.clear()
        notifyDataSetChanged()
    }

    fun removeLoadingMore() {
        if (replyList.contains("loading_more_progress_bar")) {
            // The index must be read before removal because removal shifts later items; indexOf
            // and remove both act on the first occurrence only, and nothing happens if the marker
            // is absent.
            val position: Int = replyList.indexOf("loading_more_progress_bar")
            replyList.remove("loading_more_progress_bar")
            notifyItemRemoved(position)
        }
    }

    fun removeReply(reply: CommentReply) {
        // Removes the first element equal to reply, and the whole list is refreshed because its
        // position is not known here.
        replyList.remove(reply)
        notifyDataSetChanged()
    }

    fun appendReplies(list: List<Any?>) {
        replyList.addAll(list)
        // The inserted range starts at the old size; for example, 5 items plus 3 gives size 8, so
        // the range starts at 5 with a count of 3.
        notifyItemRangeInserted(replyList.size - list.size, list.size)
    }

    fun updateReply(updatedReply: CommentReply, position: Int) {
        // position must be a valid index, or the set throws IndexOutOfBoundsException.
        replyList[position] = updatedReply
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int {
        return replyList.size
    }

    // 0: top comment, 1: loading more, -1: empty slot, 2: reply
    override fun getItemViewType(position: Int): Int {
        // The checks run in order: Comment first, then the marker by equality, then null, so any
        // other non-null value, including other strings, gets type 2 and is later cast to
        // CommentReply.
        return when {
            replyList[position] is Comment -> 0
            replyList[position] == "loading_more_progress_bar" -> 1
            replyList[position] == null -> -1
            else -> {
                2
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // The loading row and an empty slot (type -1, null) have nothing to bind.
        when (getItemViewType(position)) {
            0 -> {
                val viewHolder: TopCommentViewHolder = holder as TopCommentViewHolder
                val comment: Comment? = replyList[position] as Comment?
                viewHolder.bind(comment!!)
            }
            1, -1 -> {
            }
            else -> {
                val viewHolder: ReplyViewHolder = holder as ReplyViewHolder
                // Throws ClassCastException if a type-2 item is not a CommentReply.
                val reply: CommentReply? = replyList[position] as CommentReply?
                viewHolder.bind(reply!!)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var view: View
        // Types 0 and 1 return early; every other type, including -1 for null items, falls through
        // to the reply card layout, which onBindViewHolder then leaves unbound.
        when (viewType) {
            0 -> {
                view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.card_top_comment_layout, parent, false)
                return TopCommentViewHolder(view, parent.context)
            }
            1 -> {
                view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.loading_more_progress_bar, parent, false)
                return LoadingViewHolder(view, parent.context)
            }
        }
        view = LayoutInflater.from(parent.context).inflate(R.layout.card_comment_reply_layout, parent, false)
        return ReplyViewHolder(view, parent.context)
    }

    /**
     * Looks up the card's views once per holder, and bind reuses them on each recycle.
     */
    internal inner class TopCommentViewHolder(itemView: View, private val context: Context) : RecyclerView.ViewHolder(itemView) {
        private val profileImage: CircleImageView
        private val userName: TextView
        private val dateText: TextView
        private val commentText: TextView

        init {
            profileImage = itemView.findViewById(R.id.card_profile_img)
            userName = itemView.findViewById(R.id.card_user_name)
            dateText = itemView.findViewById(R.id.card_comment_date)
            commentText = itemView.findViewById(R.id.card_comment_text)
        }

        @SuppressLint("SetTextI18n")
        fun bind(referencedComment: Comment) {
            val ownerData: ProfileData = referencedComment.ownerData
            // Renders the name as "name ( nickname )", with spaces inside the parentheses.
            userName.text = ownerData.name.toString() + " ( " + referencedComment.ownerData.nickname + " )"
            dateText.text = referencedComment.timeMoment
            CommentTextHandler.setFormattedText(context, referencedComment.text, commentText)
            // Glide loads the owner's picture through UserAgentProvider.toGlideUrl at the size
            // held in an integer resource, and shows the default picture while loading and on
            // failure.
            GlideApp.with(context)
                    .load(UserAgentProvider.toGlideUrl(referencedComment.ownerData.profilePicture))
                    .override(context.resources.getInteger(R.integer.default_card_profile_pic_thumb_size))
                    .placeholder(R.drawable.default_profile_picture)
                    .error(R.drawable.default_profile_picture)
                    .into(profileImage)
        }
    }

    internal inner class ReplyViewHolder(itemView: View, private val context: Context) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val profileImage: CircleImageView
        private val userName: TextView
        private val dateText: TextView
        private val commentText: TextView
        private val optionMenu: ImageView

        @SuppressLint("SetTextI18n")
        fun bind(commentReply: CommentReply) {
            val ownerData: ProfileData = commentReply.ownerData
            userName.text = "${ownerData.name} ( ${ownerData.nickname} )"
            CommentTextHandler.setFormattedText(context, commentReply.text, commentText)
            dateText.text = commentReply.timeMoment
            GlideApp.with(context)
                    .load(UserAgentProvider.toGlideUrl(ownerData.profilePicture))
                    .override(context.resources.getInteger(R.integer.default_card_profile_pic_thumb_size))
                    .placeholder(R.drawable.default_profile_picture)
                    .error(R.drawable.default_profile_picture)
                    .into(profileImage)
            // Visibility is set on every bind because holders are recycled, and GONE removes the
            // menu's space for replies the session does not own.
            optionMenu.visibility = if (commentReply.isSessionIsOwner) View.VISIBLE else View.GONE
        }

        override fun onClick(view: View) {
            // bindingAdapterPosition is -1 (NO_POSITION) while the holder is not bound to an item,
            // for example during a removal, and then the tap is ignored.
            if (bindingAdapterPosition <= -1) return
            val commentReply: CommentReply? = replyList[bindingAdapterPosition] as CommentReply?
            if (view.id == R.id.card_profile_img || view.id == R.id.card_user_name) {
                listener?.onAuthorClicked(commentReply!!.ownerData, view)
            } else if (view.id == R.id.option_menu) {
                // Ownership is checked again here, so a tap reaches the menu only for the session
                // owner's reply.
                if (commentReply!!.isSessionIsOwner) {
                    val menu = PopupMenu(context, optionMenu)
                    menu.inflate(R.menu.poem_comment_option_menu)
                    menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            when (item.itemId) {
                                R.id.act_delete -> listener?.onReplyDeleteClicked(commentReply)
                                // bindingAdapterPosition is read when the menu item is chosen, not
                                // when the menu opened.
                                R.id.act_edit -> listener?.onReplyEditClicked(commentReply, bindingAdapterPosition)
                            }
                            // Returning false reports the menu click as not consumed.
                            return false
                        }
                    })
                    menu.show()
                }
            }
        }

        /**
         * The holder is the single click listener for all three views, and onClick tells them
         * apart by view id.
         */
        init {
            profileImage = itemView.findViewById(R.id.card_profile_img)
            userName = itemView.findViewById(R.id.card_user_name)
            dateText = itemView.findViewById(R.id.card_poem_date)
            commentText = itemView.findViewById(R.id.card_comment_text)
            optionMenu = itemView.findViewById(R.id.option_menu)
            profileImage.setOnClickListener(this)
            userName.setOnClickListener(this)
            optionMenu.setOnClickListener(this)
        }
    }

    /**
     * Backs the progress row and has nothing to bind.
     */
    internal inner class LoadingViewHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView)

}
