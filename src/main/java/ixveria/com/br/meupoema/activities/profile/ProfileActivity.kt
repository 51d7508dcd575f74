/*
 * Shows one user's profile screen: a header card followed by that user's poems in a list, with
 * follow, like, edit, delete, report and share actions. onCreate reads a profile id or a ready
 * ProfileData from the intent, checks the login, builds the presenters and then calls initViews,
 * which either loads poems at once or first fetches the profile. The presenters report back
 * through the listener and view callbacks implemented here, which update the shared poems list,
 * the adapter, the error view, the refresh control and the options menu. Once set,
 * loadedProfileData is the state that follow counts, menu groups, sharing, editing and the
 * follower sheets read.
 */
package ixveria.com.br.meupoema.activities.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import juhchamp.com.br.simple_error_view_library.SimpleErrorView
import juhchamp.com.br.simple_error_view_library.SimpleErrorViewListener

import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.adapters.FeedAdapter
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.bottomsheet.ProfileListBottomSheet
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.callbacks.ContentCallbacks
import ixveria.com.br.meupoema.callbacks.PoemErrorView
import ixveria.com.br.meupoema.callbacks.PoemInteractionView
import ixveria.com.br.meupoema.feed.ProfilePresenter
import ixveria.com.br.meupoema.feed.ShareCardPresenter
import ixveria.com.br.meupoema.feed.interaction.PoemLikeController
import ixveria.com.br.meupoema.listeners.FollowButtonListener
import ixveria.com.br.meupoema.listeners.PoemItemListener
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.LikesSheetLauncher
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.NumberAbbreviator
import ixveria.com.br.meupoema.util.showLongToast
import ixveria.com.br.meupoema.util.showShortToast

/**
 * Acts as the view for ProfilePresenter, ShareCardPresenter and PoemLikeController, and as the
 * item and follow listener for FeedAdapter, so every callback below runs in response to one of
 * those objects.
 */
class ProfileActivity : AppCompatActivity(),
    PoemItemListener,
    FollowButtonListener,
    ContentCallbacks,
    PoemInteractionView,
    SimpleErrorViewListener,
    PoemErrorView {
    /**
     * Starts as the intent's "profileId" extra and is replaced by the id of ProfileData when that
     * was passed in; every profile, poem and follower request reads this field.
     */
    private var profileId: Int = 0
    private var session: SessionUser? = null
    private var feedAdapter: FeedAdapter? = null
    private var optionsMenu: Menu? = null
    /**
     * The same list instance is handed to FeedAdapter, so direct writes here (set, remove) must be
     * followed by a notify call to keep the list and the rows in step.
     */
    private val poems: ArrayList<Any> = ArrayList()
    private var loadedProfileData: ProfileData? = null
    private var feedPresenter: ProfilePresenter? = null
    private var loadingDialog: ProgressAlertDialog? = null
    private var shareHelper: ShareCardPresenter? = null
    private var likePresenter: PoemLikeController? = null
    /**
     * Set when the edit menu item is chosen and read in onActivityResult for request 555, so the
     * edited poem replaces the row it came from.
     */
    private var editPosition: Int = 0
    /**
     * Lazy lookups resolve on first use, so none of these views may be touched before
     * setContentView; initViews is only reached after it.
     */
    private val errorView by lazy { findViewById<SimpleErrorView>(R.id.errorView) }
    private val loadingView by lazy { findViewById<View>(R.id.loadingView) }
    private val profileRecyclerView by lazy { findViewById<RecyclerView>(R.id.profileRecyclerView) }
    private val swipeToRefreshLayout by lazy { findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshLayout) }

    private fun initViews() {
        // Refresh stays off until poems are appended or an empty profile is shown, and
        // showInteractionLoadFailure turns it off again.
        setRefreshEnabled(false)

        errorView.setViewListeners(this)
        profileRecyclerView.setHasFixedSize(true)
        profileRecyclerView.layoutManager = LinearLayoutManager(this)
        // Needs session to be set, which onCreate guarantees by returning early for a logged-out
        // user before calling this.
        feedAdapter = FeedAdapter(this, session!!, poems, supportFragmentManager, this, this)
        feedAdapter!!.setProfileHeaderEnabled(true)
        profileRecyclerView.adapter = feedAdapter

        feedPresenter?.bindRecyclerView(profileRecyclerView, supportActionBar)

        // With ProfileData from the intent there is no profile fetch: the header is filled at
        // once, poems are requested and the loading view is hidden; otherwise showPoemInteraction
        // does this work once loadProfile answers.
        if (loadedProfileData != null) {
            profileId = loadedProfileData!!.id

            feedAdapter?.setProfileData(loadedProfileData!!)

            feedPresenter?.loadPoems(profileId)

            loadingView.visibility = View.INVISIBLE
        } else {
            feedPresenter?.loadProfile(profileId)
        }

        swipeToRefreshLayout.setOnRefreshListener {
            // Marks the presenter's params as refreshing before the call, so the refresh request
            // runs with that flag already set.
            feedPresenter!!.feedParams.isRefreshing = true
            feedPresenter?.refreshProfile(profileId)
        }
    }

    private fun setRefreshEnabled(enabled: Boolean) {
        // Returns early when the state already matches, so repeated calls with the same value do
        // nothing.
        if (swipeToRefreshLayout.isEnabled == enabled) return

        if (swipeToRefreshLayout != null) {
            swipeToRefreshLayout.isEnabled = enabled
        }
    }

    private fun shareProfile() {
        // Without write-storage permission nothing happens; otherwise the share flow goes on
        // through the save-directory callbacks.
        if (!AppUtils.checkWriteStoragePermission(this)) return
        shareHelper?.ensureSaveDirectory()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requested before setContentView, as window features must be, so the transparent action
        // bar lies over the profile header.
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY)

        setContentView(R.layout.activity_profile)

        if (supportActionBar != null) {
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            supportActionBar!!.setElevation(0.0f)
            supportActionBar!!.setTitle("")
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // An intent with no extras cannot name a profile, so the screen closes at once.
        val params = intent.extras ?: run {
            finish()
            return
        }

        // A missing id reads as -1; for example -1 with no "profileData" extra fails the check
        // below, while -1 with ProfileData present goes on, because initViews then takes the id
        // from that data.
        profileId = params.getInt("profileId", -1)
        // Bundle.get returns an untyped value, so it is cast to a nullable ProfileData and stays
        // null when the extra is absent.
        loadedProfileData = params.get("profileData") as ProfileData?

        if (profileId <= 0 && loadedProfileData == null) {
            showShortToast(this, getString(R.string.unspected_error_fetching_profile))
            finish()
            return
        }

        // A logged-out user is sent through LogoutHelper and the method returns before session is
        // set, which keeps the session!! uses below from being reached.
        if (!UserSession.getInstance().isLoggedIn(this)) {
            LogoutHelper.logout(this)
            return
        }

        session = UserSession.getInstance().getLoggedUser(this)

        // All presenters take the session and this activity as their view, and they must exist
        // before initViews, which calls into feedPresenter.
        feedPresenter = ProfilePresenter(this, this, session!!)
        shareHelper = ShareCardPresenter(this, this)
        likePresenter = PoemLikeController(this, this, session!!)
        loadingDialog = ProgressAlertDialog(this)

        initViews()
    }

    public override fun onResume() {
        super.onResume()
    }

    public override fun onPause() {
        super.onPause()
    }

    override fun onSaveDirectoryError() {
        Toast.makeText(this, R.string.error_when_create_image_dir_msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Each presenter is detached and the dialog dismissed when the screen goes away; the safe
     * calls cover an onCreate that returned before they were built.
     */
    public override fun onDestroy() {
        super.onDestroy()
        feedPresenter?.detach()
        shareHelper?.detach()
        likePresenter?.detach()

        loadingDialog?.dismiss()
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.profile_menu, menu)
        // Kept so that showOwnerMenuGroups can change group visibility when a profile arrives
        // after the menu exists.
        optionsMenu = menu
        // A profile that arrived before the menu was created gets its owner groups now.
        loadedProfileData?.let { showOwnerMenuGroups(it) }
        return true
    }

    /**
     * The edit group follows isSessionIsOwner on every call.
     */
    private fun showOwnerMenuGroups(profileData: ProfileData) {
        optionsMenu?.setGroupVisible(R.id.editProfileGroup, profileData.isSessionIsOwner)
        // The search group is only touched at 30 or more poems: with 45 poems an owner sees it and
        // a visitor does not, while with 12 poems this call leaves it as it was.
        if (profileData.poemCount >= 30) {
            optionsMenu?.setGroupVisible(R.id.searchOwnProfilePoemsGroup, profileData.isSessionIsOwner)
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_edit_profile -> {
                // Request code 554 is the one onActivityResult matches to reload the profile after
                // an edit.
                Navigator.openEditProfile(this, loadedProfileData?.id!!,
                    554
                )
            }
            R.id.action_share_profile -> {
                shareProfile()
            }
            R.id.action_search_in_profile -> {
                Navigator.openOwnPoemSearch(this, loadedProfileData?.id!!)
            }
            android.R.id.home -> supportFinishAfterTransition()
        }
        // The super result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK) return

        val params = data?.extras

        when (requestCode) {
            554 -> {
                // Only reloads when the edit screen reports "profileUpdated" as true; the reload
                // goes through showPoemInteraction like the first load.
                if (params?.getBoolean("profileUpdated") == true) {
                    feedPresenter?.loadProfile(profileId)
                }
            }
            555 -> {
                // On an empty list there is no row to replace, so the result is dropped.
                if (poems.size <= 0) return
                params?.run {
                    val poem = params.getParcelable<Poem>("poemObject")!!
                    // Writes into the shared list at the position saved when editing began, then
                    // redraws just that row.
                    poems[editPosition] = poem

                    feedAdapter?.notifyItemChanged(editPosition)
                }
            }
        }
    }

    /**
     * The header holder is only found while position 0 is laid out; if it has been scrolled off,
     * findViewHolderForAdapterPosition returns null and no image is saved.
     */
    override fun onSaveDirectoryReady() {
        // the profile header card sits at position 0
        val holder = profileRecyclerView
            .findViewHolderForAdapterPosition(0) as FeedAdapter.ProfileViewHolder?

        if (holder != null) {
            shareHelper?.saveCardImageWithInfo(holder.rootView as CardView)
        }
    }

    override fun onSaveProfileCardImageError() {

    }

    override fun showInteractionLoadError(message: String) {
        // Drops the loading-more row so a failed page does not leave a spinner at the end of the
        // list.
        feedAdapter?.removeLoadingMore()
        showShortToast(this, message)
    }

    override fun showInteractionWarning(message: String) {
        // Removes the top loading row before the error view takes over with the given message.
        feedAdapter?.removeTopLoading()
        errorView.setLabel(message)
        errorView.show()
    }

    override fun showInteractionPoems(feed: List<Poem>) {
        feedAdapter?.removeLoadingMore()
        // Appends with ads, passing null as the second argument, after the loading-more row is
        // removed.
        feedAdapter?.appendPoemsWithAds(feed, null)
    }

    override fun clearInteraction() {
        // Shows the generic error label rather than a server message.
        errorView.setLabel(getString(R.string.ops_something_wrong_try_again_later))
        errorView.show()
    }

    override fun hideInteractionLoading() {
        feedAdapter?.removeTopLoading()
        // Ends both the adapter's top loading row and the swipe spinner.
        swipeToRefreshLayout.isRefreshing = false
    }

    override fun showInteractionMessage(message: String) {
        feedAdapter?.removeLoadingMore()
        showShortToast(this, message)
    }

    override fun onRetryClicked() {
        // Empties the adapter before loading the profile again from scratch.
        feedAdapter?.clearItems()
        feedPresenter?.loadProfile(profileId)
    }

    override fun showInteractionEmpty() {
        feedAdapter?.removeTopLoading()
        errorView.show()
    }

    override fun appendInteractionPoems(feed: List<Poem>) {
        // An empty batch adds nothing and shows the empty-poems icon instead; in both cases
        // refresh is turned on.
        feedAdapter?.addFeed(feed)
        if (feed.size <= 0) {
            feedAdapter?.showEmptyPoemsIcon()
        }

        this.setRefreshEnabled(true)
    }

    override fun showInteractionLoadFailure() {
        setRefreshEnabled(false)
    }

    override fun onCardImageSaving() {
        // The same dialog serves image saving and poem removal, with a different title for each.
        loadingDialog?.setTitle(R.string.saving_image_alert_title)
        loadingDialog?.show()
    }

    override fun onCardImageSaved() {

    }

    override fun onSaveCardImageError() {

    }

    override fun onProfileCardImageSaved() {
        // Shares the saved card using the profile name as its label.
        shareHelper?.shareCardImageDirect(loadedProfileData!!.name)
    }

    override fun onPoemRemoveEnded() {
        loadingDialog?.dismiss()
    }

    override fun onCardImageSaveEnded() {
        loadingDialog?.dismiss()
    }

    override fun showPoemInteraction(profileData: ProfileData) {
        // optionsMenu may still be null if the profile arrives before the menu is created;
        // onCreateOptionsMenu then applies the groups.
        showOwnerMenuGroups(profileData)

        // The header is updated first; then a profile with no poems shows the empty icon and ends
        // refresh, while any other count asks for its poems by the profile's own id.
        feedAdapter?.setProfileData(profileData)

        when {
            profileData.poemCount <= 0 -> {
                feedAdapter?.showEmptyPoemsIcon()
                setRefreshEnabled(true)
                swipeToRefreshLayout.isRefreshing = false
            }
            else -> feedPresenter?.loadPoems(profileData.id)
        }

        // Stored only after the adapter update, and every follow, share and sheet handler later
        // reads this value.
        this.loadedProfileData = profileData

        // Hiding both views here makes this the point where a first load or a retry leaves the
        // loading and error states.
        errorView.hide()
        loadingView.visibility = View.INVISIBLE
    }

    override fun showInteractionError(message: String) {
        showShortToast(this, message)
    }

    override fun onFollowClicked(followUnFollowButton: Button, followersCountTv: TextView) {
        // Disabled to block repeated taps while the request runs; each follow and unfollow result
        // callback below enables it again.
        followUnFollowButton.isEnabled = false

        feedPresenter?.followUser(loadedProfileData!!,
            followUnFollowButton,
            followersCountTv
        )
    }

    override fun onUnfollowClicked(followUnFollowButton: Button, followersCountTv: TextView) {
        followUnFollowButton.isEnabled = false

        feedPresenter?.unfollowUser(loadedProfileData!!.id,
            followUnFollowButton,
            followersCountTv
        )
    }

    override fun showFollowState(followUnFollowButton: Button, followersCountTv: TextView) {
        followUnFollowButton.isEnabled = true
    }

    override fun showFollowError(message: String, followUnFollowButton: Button, followersCountTv: TextView) {
        followUnFollowButton.isEnabled = true
        showLongToast(this, message)
    }

    override fun showFollowed(message: String, followUnFollowButton: Button, followersCountTv: TextView) {
        // The count is changed locally rather than reloaded; for example 999 becomes 1000, and the
        // text shows NumberAbbreviator's form of 1000.
        loadedProfileData!!.followersCount = loadedProfileData!!.followersCount + 1
        loadedProfileData!!.isSessionIsFollowing = true

        // The button switches to its unfollow text and icon once the follow has gone through.
        followUnFollowButton.setText(R.string.nao_seguir)
        followUnFollowButton.setCompoundDrawablesWithIntrinsicBounds(
            ContextCompat.getDrawable(
                this,
                R.drawable.ic_remove_circle_outline_transp
            ),
            null, null, null
        )
        followersCountTv.text = NumberAbbreviator.abbreviate(loadedProfileData!!.followersCount)

        followUnFollowButton.isEnabled = true
    }

    override fun showFollowFailure(message: String, followUnFollowButton: Button, followersCountTv: TextView) {
        followUnFollowButton.isEnabled = true
        showLongToast(this, message)
    }

    override fun showUnfollowState(followUnFollowButton: Button, followersCountTv: TextView) {
        followUnFollowButton.isEnabled = true
    }

    override fun showUnfollowed(message: String, followUnFollowButton: Button, followersCountTv: TextView) {
        // Lowers the local count by one, then picks the "follow back" text when the profile
        // already follows the session user, or plain "follow" otherwise.
        loadedProfileData!!.followersCount = loadedProfileData!!.followersCount - 1
        loadedProfileData!!.isSessionIsFollowing = false

        if (loadedProfileData!!.isProfileFollowingSession) {
            followUnFollowButton.setText(R.string.seguir_de_volta)
        } else {
            followUnFollowButton.setText(R.string.seguir)
        }
        followUnFollowButton.setCompoundDrawablesWithIntrinsicBounds(
            ContextCompat.getDrawable(
                this,
                R.drawable.ic_person_add_transp
            ),
            null, null, null
        )
        followersCountTv.text = NumberAbbreviator.abbreviate(loadedProfileData!!.followersCount)

        followUnFollowButton.isEnabled = true
    }

    fun showFollowing() {
        val bundle = Bundle()
        // The sheet reads the title, profileId and the "read_following" flag from its arguments;
        // the title is built from the profile nickname.
        bundle.putString("title", loadedProfileData!!.nickname + " está seguindo")
        bundle.putInt("profileId", profileId)
        bundle.putBoolean("read_following", true)

        val bottomSheetDialogFragment = ProfileListBottomSheet()

        bottomSheetDialogFragment.arguments = bundle

        bottomSheetDialogFragment.show(supportFragmentManager, "ViewFollowingBottomSheet")
    }

    /**
     * A tap on the header's followers count opens the followers sheet.
     */
    override fun onFollowersClicked() = showFollowers()

    override fun onErrorViewHidden() {

    }

    private fun showFollowers() {
        val bundle = Bundle()
        // Same arguments as showFollowing, but with the "read_followers" flag and a title built
        // from the followers label and the nickname.
        bundle.putString("title", resources.getString(R.string.seguidores) + " de " + loadedProfileData!!.nickname)
        bundle.putInt("profileId", profileId)
        bundle.putBoolean("read_followers", true)

        val bottomSheetDialogFragment = ProfileListBottomSheet()

        bottomSheetDialogFragment.arguments = bundle

        bottomSheetDialogFragment.show(supportFragmentManager, "ViewFollowersBottomSheet")
    }

    override fun onInteractionEndReached(recyclerView: RecyclerView) {
        // After a 100 ms delay a loading-more row is added at the index just past the current
        // poems, and the next page is requested for the same profile.
        recyclerView.postDelayed({
            feedAdapter?.showLoadingMore()
            feedAdapter?.notifyItemInserted(poems.size)

            feedPresenter?.loadMorePoems(profileId)
        }, 100)
    }

    override fun showInteractionLoading() {
        // Showing the poem loading row also hides any earlier error view.
        feedAdapter?.showPoemLoading()

        errorView.hide()
    }

    override fun onPoemAvatarClicked(profileData: ProfileData, v: View) {

    }

    override fun onPoemOptionsClicked(button: ImageView, poem: Poem, position: Int) {
        val popup = PopupMenu(this, button)

        // Owners get edit, delete and likes; others get report and likes, each from its own menu
        // resource.
        if (poem.sessionIsOwner) {
            popup.inflate(R.menu.poem_card_option_menu)

            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.act_edit -> {
                        // Saved before the edit screen opens so that result 555 can write the
                        // edited poem back to this row.
                        editPosition = position

                        Navigator.openEditPoem(this,
                                poem,
                                555)
                    }
                    R.id.act_delete -> {
                        Navigator.confirmPoemDeletion(this, poem, likePresenter)
                    }
                    R.id.view_likes -> {
                        LikesSheetLauncher.showLikesSheet(this, supportFragmentManager, poem)
                    }
                }
                // Returns false for every item, so the click is reported as not consumed.
                false
            }
        } else {
            popup.inflate(R.menu.poem_card_option_menu_public)

            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.act_report -> {
                        Navigator.openReportPoem(this, poem)
                    }
                    R.id.view_likes -> {
                        LikesSheetLauncher.showLikesSheet(this, supportFragmentManager, poem)
                    }
                }
                false
            }
        }

        popup.show()
    }

    override fun onPoemLikeClicked(poem: Poem, position: Int, likeBtn: ImageView, likeCommentResumeTv: TextView) {
        // The like controller receives the row views and the adapter, and answers through the
        // onPoem callbacks below.
        likePresenter?.toggleLike(
            poem,
            position,
            likeBtn,
            likeCommentResumeTv,
            feedAdapter
        )
    }

    override fun onAudioPoemClicked(poem: Poem, position: Int) {
        Navigator.openAudioPoem(this, poem, position)
    }

    override fun onPoemCommentsClicked(poem: Poem) {
        Navigator.openComments(this, poem)
    }

    override fun onPoemRemoving() {
        loadingDialog?.setTitle(getString(R.string.removing_label))
        loadingDialog?.show()
    }

    override fun onPoemRequestSuccess(poem: Poem, position: Int) {
        // Clears the in-progress flag and redraws the row with the poem as payload.
        poem.isLikeOrUnlikeInProgress = false

        feedAdapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemRequestError(error: Throwable, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        // Sets the poem back to liked and adds one to its count before redrawing the row; for
        // example 4 likes become 5.
        poem.sessionIsLiked = true
        poem.likeCount++

        feedAdapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemUnlikeError(message: String, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        // Same change as onPoemRequestError, plus a toast with the message.
        poem.sessionIsLiked = true
        poem.likeCount++

        feedAdapter?.notifyItemChanged(position, poem)
        showShortToast(this, message)
    }

    override fun onPoemLiked(message: String, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false

        feedAdapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemMessage(message: String, poem: Poem) {
        // Removes the poem from the shared list by equality and redraws the whole list, since no
        // position is passed.
        poems.remove(poem)

        feedAdapter?.notifyDataSetChanged()

        showShortToast(this, message)
    }

    override fun onPoemRemoved(message: String, poem: Poem) {
        poems.remove(poem)

        feedAdapter?.notifyDataSetChanged()

        showShortToast(this, message)
    }

    override fun onPoemUpdateError(message: String, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        // Sets the poem to not liked and takes one from its count; for example 5 likes become 4,
        // then the row is redrawn and the message shown.
        poem.sessionIsLiked = false
        poem.likeCount--

        feedAdapter?.notifyItemChanged(position, poem)

        showShortToast(this, message)
    }

    override fun onPoemThrowable(error: Throwable) {
        // Shows a fixed removal error text, whatever the throwable holds.
        showShortToast(this, getString(R.string.error_when_removing_poem_message))
    }

    override fun onPoemFailure(error: Throwable, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        // Same change as onPoemUpdateError, with no message shown.
        poem.sessionIsLiked = false
        poem.likeCount--

        feedAdapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemRemoveError(message: String) {
        // Removal errors go to the error view with the given label instead of a toast.
        errorView.setLabel(message)
        errorView.show()
    }
}
