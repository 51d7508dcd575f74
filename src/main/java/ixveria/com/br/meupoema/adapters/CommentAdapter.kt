/*
 * Shows a poem header, its comments and a "loading more" footer as one RecyclerView list of mixed
 * items. The list holds Poem, Comment, null and the sentinel string, and getItemViewType turns
 * each into a type code that both onCreateViewHolder and onBindViewHolder switch on. Callers
 * change the list only through the add, insert, remove, replace and update methods, and each of
 * these except addLoadingItem follows its change with a RecyclerView notify call. Taps on a
 * comment card go to the CommentActionListener with that comment. On the header,
 * ToggleRepliesListener and ShowRepliesListener switch the poem card and the replies button
 * between shown and hidden.
 */
package ixveria.com.br.meupoema.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.span.CommentTextHandler
import ixveria.com.br.meupoema.listeners.CommentActionListener
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.comment.Comment
import ixveria.com.br.meupoema.settings.AppPreferences
import ixveria.com.br.meupoema.util.GravityMapper
import ixveria.com.br.meupoema.util.UserAgentProvider

class CommentAdapter constructor(
    context: Context,
    commentList: MutableList<Any?>,
    listener: CommentActionListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Nullable, so every callback goes through ?. and is silently skipped when no listener was
     * passed.
     */
    private var listener: CommentActionListener? = null
    private val context: Context = context
    /**
     * The caller's list object itself is kept, not a copy, so the caller and this adapter see the
     * same items.
     */
    private val comments: MutableList<Any?> = commentList

    init {
        this.listener = listener
    }

    // The sentinel string is rendered as the "loading more" footer
    fun addLoadingItem() {
        // Appends at the end without a notify call, so the footer only appears once some later
        // notify rebinds that position.
        comments.add(comments.size, "loading_more_progress_bar")
    }

    fun addPoemHeader(poem: Poem?) {
        // The header must stay at index 0, because insertAfterHeader and clearComments(true) count
        // on the first item being the header.
        comments.add(0, poem)
        notifyItemInserted(0)
    }

    fun addAllComments(replyComments: List<Any?>?) {
        // The !! throws on a null list. Otherwise every item is appended and the whole list is
        // rebound.
        comments.addAll(replyComments!!)
        notifyDataSetChanged()
    }

    fun insertAfterHeader(item: Any?) {
        // Needs at least one item (the header) already in the list. Otherwise index 1 is out of
        // bounds and add throws.
        comments.add(1, item)
        notifyItemInserted(1)
    }

    fun insertAtTop(item: Any?) {
        comments.add(0, item)
        notifyItemInserted(0)
    }

    fun clearComments(keepHeader: Boolean) {
        if (keepHeader) {
            // This keeps only the item at position 0, which is the header. It throws when the list
            // is empty.
            comments.subList(1, comments.size).clear()
        } else {
            comments.clear()
        }
        notifyDataSetChanged()
    }

    fun removeLoadingItem() {
        if (comments.contains("loading_more_progress_bar")) {
            // indexOf is read before the removal, and remove(element) drops that same first
            // occurrence, so the notified position is where the footer was.
            val position = comments.indexOf("loading_more_progress_bar")
            comments.remove("loading_more_progress_bar")
            notifyItemRemoved(position)
        }
    }

    fun appendComments(list: List<Comment?>) {
        comments.addAll(list)
        // The start is the old size. For example, 5 items plus 3 appended gives size 8 and a start
        // of 8 - 3 = 5, with count 3.
        notifyItemRangeInserted(comments.size - list.size, list.size)
    }

    fun replaceComments(list: List<Comment?>) {
        // Clears everything, header included, so a header has to be added again with addPoemHeader
        // if one is wanted.
        comments.clear()
        comments.addAll(list)
        notifyDataSetChanged()
    }

    fun updateReplyCount(position: Int, newCount: Int) {
        // The position must hold a Comment, or the cast throws. The Comment object is changed in
        // place and then rebound with its new count.
        val comment = comments[position] as Comment
        comment.replyCount = newCount
        notifyItemChanged(position)
    }

    fun updateCommentAt(updatedComment: Comment, position: Int) {
        comments[position] = updatedComment
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = comments.size

    override fun getItemViewType(position: Int): Int {
        return when {
            comments[position] is Poem -> 0
            // The identity check works because Kotlin string literals are interned, so the
            // constant added by addLoadingItem is the same object as this one.
            comments[position] === "loading_more_progress_bar" -> 2
            // Null slots get type -1. onCreateViewHolder gives them a CommentHolder, and
            // onBindViewHolder leaves that holder unbound.
            comments[position] == null -> -1
            else -> 3
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                val topHolder = holder as TopBarHolder
                val poem = comments[position] as Poem?
                if (poem != null) {
                    // The nickname goes in parentheses after the name, so name "A" with nickname
                    // "b" shows as "A ( b )". The !! throws when the poem has no owner data.
                    val authNick = String.format(" ( %s )", poem.ownerData!!.nickname)
                    topHolder.userNameView.text = poem.ownerData!!.name + authNick
                    topHolder.dateView.text = poem.timeMoment
                    topHolder.categoryView.text = poem.categoryLabel
                    topHolder.titleView.text = poem.title
                    topHolder.repliesButton.setOnClickListener(ToggleRepliesListener(topHolder))
                    GlideApp.with(context)
                        .load(UserAgentProvider.toGlideUrl(poem.ownerData!!.profilePicture))
                        .override(context.resources.getInteger(R.integer.default_card_profile_pic_thumb_size))
                        .placeholder(R.drawable.default_profile_picture)
                        .error(R.drawable.default_profile_picture)
                        .into(topHolder.profileImage)
                    // The avatar gets a listener that does nothing, so a tap on it has no effect.
                    topHolder.profileImage.setOnClickListener(NoOpClickListener.NO_OP)
                    // The filter is set before the text because a TextView applies its filters to
                    // text set after them. This caps the poem text at 2048 characters.
                    topHolder.textView.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(2048))
                    CommentTextHandler.setFormattedText(context, poem.text, topHolder.textView)
                    topHolder.completeButton.setOnClickListener(ShowRepliesListener(topHolder))
                    // The same gravity is given to both the title and the body, so the two are
                    // always aligned the same way.
                    val gravity = GravityMapper.toGravity(poem.poemAlignment)
                    topHolder.titleView.gravity = gravity
                    topHolder.textView.gravity = gravity
                } else {
                    topHolder.repliesButton.visibility = View.GONE
                }
            }
            3 -> {
                val commentHolder = holder as CommentHolder
                val comment = comments[position] as Comment
                val ownerData = comment.ownerData
                // ownerData must not be null or the !! throws. The name uses the same "name ( nick
                // )" format as the header.
                val authNick = String.format(" ( %s )", ownerData!!.nickname)
                commentHolder.userNameView.text = ownerData.name + authNick
                CommentTextHandler.setFormattedText(context, comment.text, commentHolder.commentText)
                GlideApp.with(context)
                    .load(UserAgentProvider.toGlideUrl(ownerData.profilePicture))
                    .override(context.resources.getInteger(R.integer.default_card_profile_pic_thumb_size))
                    .placeholder(R.drawable.default_profile_picture)
                    .error(R.drawable.default_profile_picture)
                    .into(commentHolder.profileImage)
                commentHolder.dateView.text = comment.timeMoment
                // The menu icon shows only for comments the session owns. onClick checks ownership
                // again before opening the menu.
                commentHolder.optionMenu.visibility = if (comment.isSessionIsOwner) View.VISIBLE else View.GONE
                // With replies, the label includes the count as a string. With none, it shows the
                // reply prompt instead.
                if (comment.replyCount > 0) {
                    commentHolder.repliesButton.text =
                        context.getString(R.string.See_dynamic_replies, comment.replyCount.toString())
                } else {
                    commentHolder.repliesButton.setText(R.string.repply_comment)
                }
            }
        }
    }

    /**
     * Any type other than 0 or 2 gets a comment card, which covers both type 3 and the -1 given to
     * null slots.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> TopBarHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.layout_view_comments_top_bar,
                    parent,
                    false
                ),
                parent.context
            )
            2 -> LoadingHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.loading_more_progress_bar,
                    parent,
                    false
                ),
                parent.context
            )
            else -> CommentHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.card_comment_layout,
                    parent,
                    false
                ),
                parent.context
            )
        }
    }

    inner class CommentHolder(itemView: View, private val context: Context) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val profileImage: CircleImageView = itemView.findViewById(R.id.card_profile_img)
        val userNameView: TextView = itemView.findViewById(R.id.card_user_name)
        val dateView: TextView = itemView.findViewById(R.id.card_poem_date)
        val commentText: TextView = itemView.findViewById(R.id.card_comment_text)
        val optionMenu: ImageView = itemView.findViewById(R.id.option_menu)
        val repliesButton: Button = itemView.findViewById(R.id.btnViewCommentReplies)

        /**
         * Listeners are set once per holder, not per bind. onClick looks up the current item by
         * position each time it runs.
         */
        init {
            profileImage.setOnClickListener(this)
            userNameView.setOnClickListener(this)
            optionMenu.setOnClickListener(this)
            repliesButton.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // RecyclerView uses -1 (NO_POSITION) while the item is being removed or not yet laid
            // out, and such a position cannot index the list.
            if (bindingAdapterPosition <= -1) return
            // A null entry (an empty slot) has nothing to act on.
            val commentObject = comments[bindingAdapterPosition] as Comment? ?: return
            // The avatar and the name lead to the same author callback, which gets the tapped
            // view.
            if (view.id == R.id.card_profile_img || view.id == R.id.card_user_name) {
                listener?.onAuthorClicked(commentObject.ownerData, view)
            } else if (view.id == R.id.option_menu) {
                if (commentObject.isSessionIsOwner) {
                    val popupMenu = PopupMenu(context, optionMenu)
                    popupMenu.inflate(R.menu.poem_comment_option_menu)
                    popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                            when (menuItem.itemId) {
                                R.id.act_delete -> listener?.onCommentDeleteClicked(commentObject)
                                // bindingAdapterPosition is read when the menu item is tapped, not
                                // when the popup opened, so it reflects any shift in between.
                                R.id.act_edit -> listener?.onCommentEditClicked(commentObject, bindingAdapterPosition)
                            }
                            // Returning false means the menu click is reported as not consumed.
                            return false
                        }
                    })
                    popupMenu.show()
                }
            } else if (view.id == R.id.btnViewCommentReplies) {
                // The current position is passed along with the comment so that updateReplyCount
                // or updateCommentAt can later target this row.
                listener?.onCommentRepliesClicked(commentObject, bindingAdapterPosition)
            }
        }
    }

    inner class LoadingHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView)

    inner class TopBarHolder(itemView: View, private val context: Context) : RecyclerView.ViewHolder(itemView) {
        val cardContainer: CardView = itemView.findViewById(R.id.poemCardContainer)
        val repliesButton: Button = itemView.findViewById(R.id.btnShowPoem)
        val profileImage: CircleImageView = itemView.findViewById(R.id.card_profile_img)
        val userNameView: TextView = itemView.findViewById(R.id.card_user_name)
        val dateView: TextView = itemView.findViewById(R.id.card_poem_date)
        val categoryView: TextView = itemView.findViewById(R.id.card_category_text)
        val titleView: TextView = itemView.findViewById(R.id.card_poem_title)
        val textView: TextView = itemView.findViewById(R.id.card_poem_text)
        val completeButton: Button = itemView.findViewById(R.id.card_view_complete_button)

        init {
            // The font size from preferences is read once, when the holder is created. Holders
            // that already exist keep the size they were given.
            titleView.textSize = AppPreferences.instance.getTextFontSize(context).toFloat()
            textView.textSize = AppPreferences.instance.getTextFontSize(context).toFloat()
        }
    }
}
