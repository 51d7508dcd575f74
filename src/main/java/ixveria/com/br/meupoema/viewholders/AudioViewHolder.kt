/*
 * Shows one audio poem as a card in a RecyclerView and turns taps on its parts into callbacks. The
 * property initializers look up every view once, and the init block attaches all listeners.
 * bindPoem then fills the views and stores the Poem those listeners read, so it must run before
 * any tap; reading the lateinit poem earlier throws. Most actions go to PoemItemListener with the
 * adapterPosition read at tap time, while sharing and category search are handled here. Every
 * listener except the one on the whole card is a DebouncedClickListener.
 */
package ixveria.com.br.meupoema.viewholders

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.listeners.DebouncedClickListener
import ixveria.com.br.meupoema.listeners.PoemItemListener
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.searchlauncher.SearchLauncher
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.UserAgentProvider

class AudioViewHolder(
    itemView: View, private val context: Context, private val fragmentManager: FragmentManager,
    private val poemAdapterListeners: PoemItemListener
) : RecyclerView.ViewHolder(itemView) {
    //Items to feed the user interface
    private val profileImage: ImageView = itemView.findViewById(R.id.card_profile_img)
    private val titleView: TextView = itemView.findViewById(R.id.card_audio_name)
    private val ownerInfoView: TextView = itemView.findViewById(R.id.card_audio_autor_info)
    private val momentView: TextView = itemView.findViewById(R.id.moment_tv)
    private val timeView: TextView = itemView.findViewById(R.id.card_time_preview)
    private val categoryView: TextView = itemView.findViewById(R.id.card_category_text)
    //Buttons
    private val likeButton: ImageView = itemView.findViewById(R.id.card_like_button)
    private val optionMenuButton: ImageView = itemView.findViewById(R.id.option_menu)
    private val commentButton: ImageView = itemView.findViewById(R.id.card_comment_button)
    private val shareButton: ImageView = itemView.findViewById(R.id.card_share_button)
    private val likeCommentResume: TextView

    /**
     * Set only by bindPoem. Rebinding a reused holder replaces it, so the listeners act on the
     * poem currently shown.
     */
    private lateinit var poem: Poem

    //Feed the user interface with the poem data
    @SuppressLint("SetTextI18n")
    fun bindPoem(poem: Poem) {
        // resources supplies the integer that sizes the profile picture through Glide's override.
        // The default picture shows while loading and when loading fails.
        val resources = context.resources

        //Save the poem object ref
        this.poem = poem

        //Set profile picture
        GlideApp.with(context)
            .load(UserAgentProvider.toGlideUrl(poem.ownerData?.profilePicture))
            .override(resources.getInteger(R.integer.default_profile_picture_size))
            .placeholder(R.drawable.default_profile_picture)
            .error(R.drawable.default_profile_picture).into(profileImage)
        titleView.text = poem.title
        ownerInfoView.text = poem.ownerData?.name
        momentView.text = poem.timeMoment
        timeView.text = poem.audioPlayTime
        categoryView.text = poem.categoryLabel

        //Change like button image depending on "sessionIsLiked" field
        likeButton.setImageDrawable(
            if (poem.sessionIsLiked) ContextCompat.getDrawable(
                context, R.drawable.ic_card_like_heart_on
            ) else ContextCompat.getDrawable(
                context, R.drawable.ic_card_like_heart_off
            )
        )
        // Set on every bind, so a reused holder's like button is clickable again whatever state it
        // was left in.
        likeButton.isClickable = true
        // Fills the like_and_comments_resume format with both counts as strings; 5 likes and 2
        // comments pass "5" and "2".
        likeCommentResume.text = context.getString(
            R.string.like_and_comments_resume, poem.likeCount.toString(),
            poem.commentCount.toString()
        )
    }

    //Actions done by user
    init {
        // Assigned here rather than at its declaration. The init block runs after the property
        // initializers above, so all other views exist before the listeners below are attached.
        likeCommentResume = itemView.findViewById(R.id.card_like_comment_resume)
        // A tap on the whole card opens the audio poem, as the comment button does, without
        // debouncing.
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                poemAdapterListeners.onAudioPoemClicked(poem, adapterPosition)
            }
        })
        profileImage.setOnClickListener(object : DebouncedClickListener() {
            public override fun onDebouncedClick(v: View) {
                // A poem without ownerData has no profile to open.
                poem.ownerData?.let { poemAdapterListeners.onPoemAvatarClicked(it, v) }
            }
        })
        likeButton.setOnClickListener(object : DebouncedClickListener() {
            public override fun onDebouncedClick(v: View) {
                // Passes this card's like button and counts text along with the poem and its
                // position.
                poemAdapterListeners.onPoemLikeClicked(poem, adapterPosition, likeButton, likeCommentResume)
            }
        })
        commentButton.setOnClickListener(object : DebouncedClickListener() {
            public override fun onDebouncedClick(v: View) {
                poemAdapterListeners.onAudioPoemClicked(poem, adapterPosition)
            }
        })
        // context is cast to Activity, so the holder must be built with an Activity context or
        // this tap throws ClassCastException.
        shareButton.setOnClickListener(object : DebouncedClickListener() {
            public override fun onDebouncedClick(v: View) {
                //Share the poem
                AppUtils.showShareOptions(context as Activity, fragmentManager, poem, adapterPosition, itemView)
            }
        })
        optionMenuButton.setOnClickListener(object : DebouncedClickListener() {
            public override fun onDebouncedClick(v: View) {
                poemAdapterListeners.onPoemOptionsClicked(optionMenuButton, poem, adapterPosition)
            }
        })

        //Open search by ctegory
        categoryView.setOnClickListener(object : DebouncedClickListener() {
            public override fun onDebouncedClick(v: View) {
                // Searches by the poem's categoryLabel, the same text shown in categoryView.
                SearchLauncher.getInstance().openCategorySearch(context, poem.categoryLabel)
            }
        })
    }
}
