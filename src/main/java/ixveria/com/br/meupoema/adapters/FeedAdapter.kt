/*
 * Turns one shared list of mixed items into rows of a scrolling feed or profile screen. Each item
 * can be profile data, a marker string, an ad, a quote of the day or a poem. getItemViewType maps
 * each item to a number, onCreateViewHolder picks a holder and layout for that number, and
 * onBindViewHolder fills the holders that show data. The public mutators change the list in place
 * and then send the matching RecyclerView notification, so the list and the rows on screen stay in
 * step. The inner holders read the adapter's list, listeners and fragment manager directly, and
 * click handlers look up their item when the click happens.
 */
package ixveria.com.br.meupoema.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList
import java.util.Locale
import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.activities.profile.ProfileActivity
import ixveria.com.br.meupoema.listeners.DebouncedClickListener
import ixveria.com.br.meupoema.listeners.FollowButtonListener
import ixveria.com.br.meupoema.listeners.PoemItemListener
import ixveria.com.br.meupoema.listeners.ProfileLoadListener
import ixveria.com.br.meupoema.models.AdSuggestion
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.QuoteOfDay
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.searchlauncher.SearchLauncher
import ixveria.com.br.meupoema.settings.AppPreferences
import ixveria.com.br.meupoema.span.CommentTextHandler
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.GravityMapper
import ixveria.com.br.meupoema.util.NumberAbbreviator
import ixveria.com.br.meupoema.util.UserAgentProvider
import ixveria.com.br.meupoema.viewholders.AudioViewHolder
import ixveria.com.br.meupoema.viewholders.EmptyViewHolder
import ixveria.com.br.meupoema.viewholders.SixAdsViewHolder

class FeedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * The caller's list is stored by reference, not copied, so changes made here are seen by the
     * caller, and changes made by the caller are seen here. SixAdsViewHolder also receives this
     * same list.
     */
    private val poems: MutableList<Any>

    private lateinit var activity: Activity

    private lateinit var poemListeners: PoemItemListener
    /**
     * Only the second constructor sets this lateinit field. Reading it when unset throws, so ad
     * items should only go to an adapter built with that constructor.
     */
    private lateinit var sixAdsListeners : ProfileLoadListener
    private lateinit var fragmentManager: FragmentManager

    /**
     * False after every constructor. setProfileHeaderEnabled(true) must be called before a
     * ProfileData item can get view type 0.
     */
    private var profileHeaderEnabled : Boolean = false
    private var sessionUserData : SessionUser? = null
    private var profileListeners : FollowButtonListener? = null

    /**
     * Feed form of the adapter: it has no ad listener, no session user and no follow listener.
     */
    constructor(context : Activity,  poemList: MutableList<Any>,
                poemAdapterListeners: PoemItemListener, fragmentManager : FragmentManager){
        this.activity = context
        this.poems = poemList
        this.poemListeners = poemAdapterListeners
        this.fragmentManager = fragmentManager
    }
    /**
     * Same as the feed form, but it also sets the ad listener that SixAdsViewHolder needs.
     */
    constructor(context : Activity, poemList: MutableList<Any>, fragmentManager : FragmentManager,
                poemAdapterListeners: PoemItemListener, sixAdsAdapterListeners : ProfileLoadListener){
        this.activity = context
        this.poems = poemList
        this.fragmentManager = fragmentManager
        this.poemListeners = poemAdapterListeners
        this.sixAdsListeners = sixAdsAdapterListeners
    }
    /**
     * Profile-screen form of the adapter. The session user decides whether the follow button is
     * hidden, and the follow listener receives clicks on followers and on follow or unfollow.
     */
    constructor(context : Activity, sessionUserData: SessionUser, poemList: MutableList<Any>,
                fragmentManager : FragmentManager, poemAdapterListeners: PoemItemListener,
                profileAdapterListeners : FollowButtonListener){
        this.activity = context
        this.sessionUserData = sessionUserData
        this.poems = poemList
        this.fragmentManager = fragmentManager
        this.poemListeners = poemAdapterListeners
        this.profileListeners = profileAdapterListeners

    }

    override fun getItemCount(): Int = poems.size

    // View types: 0 profile header, 1 top loading, 2 loading more, 3 text poem,
    // 4 empty profile icon, 5 poem loading, 6 ad, 7 quote of the day, 8 audio poem
    override fun getItemViewType(position: Int): Int {
        // The checks run in this order so that every non-poem item is matched before the final
        // Poem cast. Marker strings are compared with ===, so they match only the same string
        // literal instances that the show methods insert.
        return when {
            poems[position] is ProfileData && profileHeaderEnabled -> 0
            poems[position] === "profile_empty_poems_icon" -> {4}
            poems[position]  === "top_loading_progress_bar" -> 1
            poems[position]  === "poem_loading_progress_bar" -> 5
            poems[position]  === "loading_more_progress_bar" -> 2
            poems[position]  is AdSuggestion -> 6
            poems[position]  is QuoteOfDay -> 7
            (poems[position] as Poem).audioUrl != null -> 8
            else -> 3
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // Types 1, 2, 4 and 5 are static loading or empty rows, so they have nothing to bind.
        when(getItemViewType(position)) {
            0 -> (holder as ProfileViewHolder).bindProfile(poems[position] as ProfileData)
            3 -> (holder as PoemViewHolder).bindPoem(poems[position] as Poem)
            6 -> (holder as SixAdsViewHolder).bindAd(poems[position] as AdSuggestion)
            7 -> (holder as QuoteViewHolder).bindQuote(poems[position] as QuoteOfDay)
            8 -> (holder as AudioViewHolder).bindPoem(poems[position] as Poem)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when {
            // Type 0 gets a profile holder only while the header flag is on. Otherwise the type
            // falls through to the final branch.
            viewType == 0 && profileHeaderEnabled -> ProfileViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.layout_profile_bar_v5, parent, false), parent.context)
            viewType == 4 -> {ProfileLoadingViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.layout_profile_poem_loading_icon, parent, false), parent.context)
            }
            (viewType == 1) -> LoadingViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.loading_more_progress_bar, parent, false), parent.context)
            (viewType == 5) -> EmptyViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.loading_more_progress_bar, parent, false), parent.context)
            (viewType == 2) -> EmptyViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.loading_more_progress_bar, parent, false), parent.context)
            (viewType == 6) -> SixAdsViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.card_layout_ads, parent, false), parent.context, poems, sixAdsListeners)

            (viewType == 7) -> QuoteViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.card_layout_quote_of_day_item, parent, false), parent.context
            )
            (viewType == 3) -> {
                PoemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.card_layout_text_poem, parent, false), parent.context)
            }

            else -> {
                val audioLayout : View = LayoutInflater
                    .from(parent.context).inflate(R.layout.card_layout_audio, parent, false)
                AudioViewHolder(audioLayout, parent.context, fragmentManager, poemListeners)
            }
        }
    }

    /**
     * Changes the caller's list: only the first ad is inserted, at the middle index, before the
     * list is appended. For example, 10 items plus an ad means the ad goes to index 5, and 11
     * items are appended starting at the old feed size.
     */
    fun appendPageWithAd(list: MutableList<Any>, tempAdsList: ArrayList<Any>?) {
        if (tempAdsList != null && tempAdsList.size > 0) {
            val insertionPoint = list.size / 2
            list.add(insertionPoint, tempAdsList[0])
        }
        val positionStart = poems.size
        poems.addAll(list)
        notifyItemRangeInserted(positionStart, list.size)

    }

    /**
     * Same placement rule as appendPageWithAd. For example, 7 poems put the ad at index 3, and 8
     * items are appended.
     */
    fun appendPoemsWithAds(list: List<Poem>, tempAdsList: ArrayList<AdSuggestion>?) {
        // Copying into a new list keeps the caller's List<Poem> unmodified while mixing in a
        // AdSuggestion.
        val mixedItems: MutableList<Any> = ArrayList()

        mixedItems.addAll(list)

        if (tempAdsList != null && tempAdsList.size > 0) {
            val insertionPoint = list.size / 2
            mixedItems.add(insertionPoint, tempAdsList[0])
        }

        val positionStart = poems.size
        poems.addAll(mixedItems)
        notifyItemRangeInserted(positionStart, mixedItems.size)

    }


    /**
     * Inserts the first ad at the middle, then replaces the whole feed and redraws every row,
     * instead of sending a range notification.
     */
    fun replaceItemsWithAds(list: MutableList<Any>, tempAdsList: ArrayList<Any>?) {
        if (tempAdsList != null && tempAdsList.size > 0) {
            val insertionPoint = list.size / 2
            list.add(insertionPoint, tempAdsList[0])
        }
        poems.clear()
        poems.addAll(0, list)
        notifyDataSetChanged()
    }

    /**
     * Adds the marker as the last item so it shows as type 2. removeLoadingMore later drops it by
     * position alone.
     */
    fun showLoadingMore() {
        poems.add(poems.size, "loading_more_progress_bar")
    }

    /**
     * Index 1 places the marker right under the profile header at index 0. An empty list throws
     * here, because index 1 is beyond its end.
     */
    fun showPoemLoading() {
        poems.add(1, "poem_loading_progress_bar")
        notifyItemInserted(1)
    }

    /**
     * Like showPoemLoading, this inserts under the header at index 1, so the list must already
     * hold at least one item.
     */
    fun showEmptyPoemsIcon() {
        poems.add(1, "profile_empty_poems_icon")
        notifyItemInserted(1)
    }

    /**
     * Appends poems and redraws every row.
     */
    fun addFeed(feed: List<Poem>) {
        poems.addAll(feed)
        notifyDataSetChanged()
    }

    /**
     * Replaces all items with the given poems. Any header, marker or ad is dropped.
     */
    fun setPoems(list: List<Poem>) {
        poems.clear()
        poems.addAll(0, list)
        notifyDataSetChanged()
    }

    fun clearItems() {
        poems.clear()
        notifyDataSetChanged()
    }

    fun setProfileHeaderEnabled(enabled : Boolean){
        profileHeaderEnabled = enabled
    }
    /**
     * Empties the feed first, so the profile header becomes the only item, at index 0. Poems or
     * markers must be added afterwards.
     */
    fun setProfileData(profileData : ProfileData) {
        poems.clear()
        notifyDataSetChanged()
        poems.add(0, profileData)
        notifyItemInserted(0)
    }

    /**
     * Removes the last item, whatever it is, so it should only be called while the loading-more
     * marker is last. After the removal, poems.size equals the old last index. For example, a size
     * of 21 removes index 20 and reports removal at 20.
     */
    fun removeLoadingMore() {
        if (poems.size > 0) {
            poems.removeAt(poems.size - 1);
            notifyItemRemoved(poems.size)
        }
    }

    /**
     * Removes whatever sits at index 1, just under the header, and only when the list has more
     * than one item.
     */
    fun removeTopLoading() {
        if (poems.size > 1) {
            poems.removeAt(1)
            notifyItemRemoved(1)
        }
    }

    /**
     * Header row for a profile. Its follow and count click handlers report to profileListeners, or
     * to the hosting ProfileActivity.
     */
    inner class ProfileViewHolder: RecyclerView.ViewHolder{
        private var profileImage : CircleImageView
        private var coverImage : ImageView
        private var userName : TextView
        private var nickname: TextView
        private var poemCount: TextView
        private var followersCount : TextView
        private var followingCount : TextView
        private var followButton : Button
        private var aboutContainer : LinearLayout
        private var aboutText : TextView
        private var joinDate : TextView

        val context : Context

        val rootView : View
            get() = itemView

        constructor(itemView: View, context : Context) : super(itemView) {
            this.context = context

            profileImage = itemView.findViewById(R.id.profile_img)
            coverImage = itemView.findViewById(R.id.cover_img)

            userName = itemView.findViewById(R.id.profile_user_name)
            nickname = itemView.findViewById(R.id.profile_nick_arroba)

            val poemCountLabel = itemView.findViewById<TextView>(R.id.profile_poem_count_label)

            followersCount = itemView.findViewById(R.id.followers_count_text_view)
            followingCount = itemView.findViewById(R.id.following_count_text_view)
            followButton = itemView.findViewById(R.id.follow_button)

            aboutContainer = itemView.findViewById(R.id.layout_about_me_container)
            aboutText = itemView.findViewById(R.id.tv_about_me_text)

            joinDate = itemView.findViewById(R.id.join_date)
            poemCount = itemView.findViewById(R.id.poem_count_text_view)
        }

        fun bindProfile(profileData: ProfileData?) {
            // A null profile leaves the views exactly as they were last bound.
            if (profileData == null) return

            GlideApp.with(context)
                .load(UserAgentProvider.toGlideUrl(profileData.getProfilePicture()))
                .override(context.resources.getInteger(R.integer.default_profile_picture_size))
                .placeholder(R.drawable.default_profile_picture)
                .error(R.drawable.default_profile_picture)
                .into(profileImage)

            GlideApp.with(context)
                .load(UserAgentProvider.toGlideUrl(profileData.getCoverPicture()))
                .placeholder(R.drawable.default_cover)
                .error(R.drawable.default_cover)
                .into(coverImage)

            // The join-date row is filled and shown only when a join date exists. This method
            // never hides the row again.
            profileData.getJoinDateMoment()?.let {
                joinDate.text = context.getString(
                    R.string.Participa_desde_,
                    profileData.getJoinDateMoment()
                )
                joinDate.visibility = View.VISIBLE
            }

            userName.text = String.format("%s", profileData.getName())
            // The nickname must be non-null here, or the !! throws. It is lower-cased with the
            // English locale and then prefixed with "@".
            val nickLower = profileData.getNickname()!!.lowercase(Locale.ENGLISH)
            nickname.text = String.format("@%s", nickLower)

            poemCount.text = NumberAbbreviator.abbreviate(profileData.poemCount)
            followingCount.text = NumberAbbreviator.abbreviate(profileData.followingCount)
            followersCount.text = NumberAbbreviator.abbreviate(profileData.followersCount)

            // The about section is shown only for a bio that is non-null and non-empty. A null or
            // empty bio hides it.
            if (profileData.getBio() != null) {
                if (profileData.getBio()!!.isNotEmpty()) {
                    aboutText.text = profileData.getBio()
                    aboutContainer.visibility = View.VISIBLE
                } else {
                    aboutContainer.visibility = View.GONE
                }
            } else {
                aboutContainer.visibility = View.GONE
            }
            // The click handler is only attached when there is at least one follower, so a zero
            // count is not clickable on a freshly bound view.
            if (profileData.followersCount > 0) {
                followersCount.setOnClickListener(object : DebouncedClickListener() {
                    override fun onDebouncedClick(v: View) {
                        profileListeners?.onFollowersClicked()
                    }
                })
            }
            if (profileData.followingCount > 0) {
                followingCount.setOnClickListener(object : DebouncedClickListener() {
                    override fun onDebouncedClick(v: View) {
                        (context as ProfileActivity).showFollowing()
                    }
                })
            }

            // Viewing your own profile (session id equals profile id) hides the follow button.
            // Otherwise it shows follow or unfollow based on the current state.
            if (sessionUserData != null && sessionUserData!!.id == profileData.id) {
                followButton.visibility = View.GONE
            } else {
                followButton.text = if (profileData.isSessionIsFollowing) "Não seguir" else "Seguir"
                followButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The flag is read from the bound profileData when the click happens, not
                        // when the row is bound. So the listener chosen follows whatever value the
                        // flag holds at that moment.
                        if (!profileData.isSessionIsFollowing) {
                            profileListeners?.onFollowClicked(followButton, followersCount)
                        } else {
                            profileListeners?.onUnfollowClicked(followButton, followersCount)
                        }
                    }
                })

                if (profileData.isSessionIsFollowing) {
                    followButton.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_remove_circle_outline_transp
                        ), null, null, null
                    )
                } else {
                    // The "seguir de volta" text replaces "Seguir" only when the profile follows
                    // the session user but the session user does not follow back.
                    if (profileData.isProfileFollowingSession) {
                        followButton.setText(R.string.seguir_de_volta)
                    }
                    followButton.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(context, R.drawable.ic_person_add_transp),
                        null,
                        null,
                        null
                    )
                }
            }



        }
    }

    /**
     * Row for a text-only poem. Click handlers are attached once, in the constructor, and each one
     * finds its poem through poems[adapterPosition] when clicked, so they always act on the item
     * currently bound.
     */
    inner class PoemViewHolder : RecyclerView.ViewHolder {
        val context : Context

        private var avatar : CircleImageView
        private var userName : TextView
        private var dateText : TextView
        private var categoryText : TextView
        private var titleText : TextView
        private var poemText : TextView
        private var likeButton : ImageView
        private var viewFullButton : TextView
        private var optionMenu : ImageView
        private var commentButton : ImageView
        private var shareButton : ImageView
        private var likeCommentResume : TextView

        constructor(itemView : View, context: Context) : super(itemView) {
            this.context = context

            avatar = itemView.findViewById(R.id.card_profile_img)
            userName = itemView.findViewById(R.id.card_user_name)
            dateText = itemView.findViewById(R.id.card_poem_date)
            categoryText = itemView.findViewById(R.id.card_category_text)
            titleText = itemView.findViewById(R.id.card_poem_title)
            poemText = itemView.findViewById(R.id.card_poem_text)
            likeButton = itemView.findViewById(R.id.card_like_button)
            viewFullButton = itemView.findViewById(R.id.card_view_complete_button)
            optionMenu = itemView.findViewById(R.id.option_menu)
            commentButton = itemView.findViewById(R.id.card_comment_button)
            shareButton = itemView.findViewById(R.id.card_share_button)
            likeCommentResume = itemView.findViewById(R.id.card_like_comment_resume)


            avatar.setOnClickListener(object :DebouncedClickListener() {
                override fun onDebouncedClick(v: View) {
                    val poem : Poem = poems[adapterPosition] as Poem
                    poemListeners.onPoemAvatarClicked(poem.ownerData!!, v)
                }
            })
            categoryText.setOnClickListener(object : DebouncedClickListener() {
                override fun onDebouncedClick(v: View) {
                    val poem : Poem = poems[adapterPosition] as Poem
                    SearchLauncher.getInstance().openCategorySearch(this@PoemViewHolder.context, poem.categoryLabel)
                }
            })
            likeButton.setOnClickListener(object : DebouncedClickListener() {
                override fun onDebouncedClick(v: View) {
                    val poem : Poem= poems[adapterPosition] as Poem
                    poemListeners.onPoemLikeClicked(poem, adapterPosition, likeButton, likeCommentResume)
                }
            })
            commentButton.setOnClickListener(object : DebouncedClickListener() {
                override fun onDebouncedClick(v: View) {
                    val poem : Poem = poems[adapterPosition] as Poem
                    // A poem with a non-empty audio URL goes to the audio handler. A null or empty
                    // URL opens the comments instead.
                    if (poem.audioUrl != null && poem.audioUrl!!.isNotEmpty()){
                        poemListeners.onAudioPoemClicked(poem, adapterPosition)
                    }
                    else
                    {
                        poemListeners.onPoemCommentsClicked(poem)
                    }
                }
            })
            shareButton.setOnClickListener(object : DebouncedClickListener() {
                override fun onDebouncedClick(v: View) {
                    val poem : Poem = poems[adapterPosition] as Poem
                    // Assumes the holder's context is an Activity, because the share options are
                    // shown from it.
                    AppUtils.showShareOptions(this@PoemViewHolder.context as Activity, fragmentManager, poem, adapterPosition, itemView)
                }
            })
            viewFullButton.setOnClickListener(object : DebouncedClickListener() {
                override fun onDebouncedClick(v: View) {
                    val poem : Poem = poems[adapterPosition] as Poem
                    togglePoemText(poem, poemText, viewFullButton)
                }
            })
            optionMenu.setOnClickListener(object : DebouncedClickListener() {
                override fun onDebouncedClick(v: View) {
                    val poem : Poem = poems[adapterPosition] as Poem
                    poemListeners.onPoemOptionsClicked(optionMenu,poem, adapterPosition)
                }
            })

            // The font size is applied only when a holder is created. Holders that already exist
            // keep the old size after the preference changes.
            titleText.textSize = AppPreferences.instance.getTextFontSize(context).toFloat()
            poemText.textSize = AppPreferences.instance.getTextFontSize(context).toFloat()
            
        }

        @SuppressLint("DefaultLocale")
        fun bindPoem(poem : Poem?) {
            // A null poem leaves every view showing its previous content.
            if (poem != null){
                val ownerData: ProfileData? = poem.ownerData

                GlideApp.with(context)
                    .load(UserAgentProvider.toGlideUrl(ownerData?.getProfilePicture()))
                    .placeholder(R.drawable.default_profile_picture)
                    .error(R.drawable.default_profile_picture)
                    .override(context.resources.getInteger(R.integer.default_card_profile_pic_thumb_size))
                    .into(avatar)
                userName.text = String.format("%s ( %s )", ownerData?.getName(), ownerData?.getNickname()?.lowercase(Locale.getDefault()))
                dateText.text = poem.timeMoment
                categoryText.text = poem.categoryLabel
                titleText.text = poem.title

                // The title and the body share one gravity, taken from the poem's alignment
                // setting.
                val mappedPoemGravity = GravityMapper.toGravity(poem.poemAlignment)
                titleText.setGravity(mappedPoemGravity)
                poemText.setGravity(mappedPoemGravity)
                poemText.visibility = View.VISIBLE

                if (poem.isFullRead) {
                    // An expanded poem allows up to 2048 characters on this view and keeps the
                    // button visible for collapsing.
                    poemText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(2048))
                    CommentTextHandler.setFormattedText(context, poem.text, poemText)
                    viewFullButton.setText(R.string.ver_menos)
                    // The button stays, now as "ver menos", so the poem can be collapsed again.
                    viewFullButton.visibility = View.VISIBLE
                }
                else {
                    // A collapsed poem is capped at 244 characters. Text longer than 144
                    // characters is cut to 144 plus "...", which makes 147. For example, a
                    // 300-character poem shows its first 144 characters with "ver mais" visible,
                    // while a 100-character poem shows all of its text and hides the button.
                    poemText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(244))
                    if (poem.text.length > 144) {
                        CommentTextHandler.setFormattedText(context, poem.text.substring(0, 144) + "...", poemText)
                        viewFullButton.visibility = View.VISIBLE
                    }
                    else {
                        CommentTextHandler.setFormattedText(context, poem.text, poemText)
                        viewFullButton.visibility = View.GONE
                    }
                    viewFullButton.setText(R.string.ver_mais)
                }

                // Reset on every bind, so a reused holder starts with a clickable like button.
                likeButton.isClickable = true

                // The heart icon is chosen from the poem's own liked flag. Counts are turned into
                // strings before being formatted into the summary line.
                likeButton.setImageDrawable(if (poem.sessionIsLiked)
                    ContextCompat.getDrawable(context,R.drawable.ic_card_like_heart_on)
                else
                    ContextCompat.getDrawable(context, R.drawable.ic_card_like_heart_off))

                likeCommentResume.text = context.getString(
                    R.string.like_and_comments_resume,poem.likeCount.toString(), poem.commentCount.toString())
            }
        }
    }

    /**
     * Static holder for the empty-profile icon row. It binds nothing.
     */
    inner class ProfileLoadingViewHolder : RecyclerView.ViewHolder {
        constructor(itemView : View, context : Context) : super(itemView)
    }
    /**
     * Static holder for the top loading row (type 1). It binds nothing.
     */
    inner class LoadingViewHolder : RecyclerView.ViewHolder {
        constructor(itemView : View, context : Context) : super(itemView)
    }

    inner class QuoteViewHolder : RecyclerView.ViewHolder {
        private var quoteText : TextView

        constructor(itemView : View, context: Context) : super(itemView) {
            quoteText = itemView.findViewById(R.id.card_text_content)
        }
        fun bindQuote(quoteOfDay: QuoteOfDay) {
            quoteText.text = quoteOfDay.text
        }
    }

    /**
     * Flips the read state stored on the Poem model, so later binds and recycled rows keep the
     * choice. It updates the row at once with plain text, using the same 2048, 244 and 144 limits
     * as bindPoem, and takes the button labels from the activity's resources.
     */
    private fun togglePoemText(poem: Poem, poemText: TextView, viewAllButton : TextView) {
        poem.isFullRead = !poem.isFullRead
        if (poem.isFullRead) {
            poemText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(2048))
            poemText.text = poem.text
            viewAllButton.text = activity.resources.getString(R.string.ver_menos)
        } else {
            poemText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(244))
            if (poem.text.length > 144) {
                poemText.text = poem.text.substring(0, 144) + "..."
            } else {
                poemText.text = poem.text
            }
            viewAllButton.text = activity.resources.getString(R.string.ver_mais)
        }
        // The full rebind runs bindPoem again, which reapplies formatted text instead of the plain
        // text set here.
        notifyDataSetChanged()
    }
}
