/*
 * Lets a user search the poems of one profile by text, optionally limited to a date range, and act
 * on the results in a feed list. onCreate reads the profile id, builds a PoemSearchLoader for
 * searches and paging and a PoemLikeController for likes, and binds the FeedAdapter to the poems
 * list. Searches start from a SearchView submit, from applying a date filter, from the error
 * view's retry, or from reaching the list end. Each of them passes profileId, the stored
 * searchQuery and the startDate and endDate fields. The like and removal callbacks patch the
 * affected Poem in place and rebind its row or refresh the list, and an edit done on another
 * screen replaces the row at editPosition.
 */
package ixveria.com.br.meupoema.activities.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import juhchamp.com.br.simple_error_view_library.SimpleErrorView
import juhchamp.com.br.simple_error_view_library.SimpleErrorViewListener
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.adapters.FeedAdapter
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.dialog.MessageDialog
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.bottomsheet.SearchConfigSheet as OwnUserPoemSearchConfigBottomSheet
import ixveria.com.br.meupoema.listeners.PoemItemListener
import ixveria.com.br.meupoema.listeners.ProfileLoadListener
import ixveria.com.br.meupoema.models.AdSuggestion
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.callbacks.PoemErrorView
import ixveria.com.br.meupoema.callbacks.ProfileView
import ixveria.com.br.meupoema.feed.PoemSearchLoader
import ixveria.com.br.meupoema.feed.interaction.PoemLikeController
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.LikesSheetLauncher
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.setSearchEnabled
import ixveria.com.br.meupoema.util.setVisibleOrInvisible
import ixveria.com.br.meupoema.util.showLongToast
import ixveria.com.br.meupoema.util.showShortToast

/**Tela de busca dos poemas de um perfil, com filtro por intervalo de datas*/
class OwnUserPoemSearchActivity : AppCompatActivity(), ProfileView, SimpleErrorViewListener, PoemItemListener, ProfileLoadListener, PoemErrorView {

    /**
     * Backing list handed to FeedAdapter. onActivityResult, onPoemMessage and onPoemRemoved change
     * it directly, and onProfileEndReached uses its size as the insert position.
     */
    private val poems: ArrayList<Any> = ArrayList()
    private var feedPresenter: PoemSearchLoader? = null
    private var feedAdapter: FeedAdapter? = null
    private var userData: SessionUser? = null
    private var progressDialog: ProgressAlertDialog? = null
    private var likePresenter: PoemLikeController? =null
    /**
     * Set from the "profileId" intent extra; onCreate finishes the screen when it is missing or
     * not above zero, so every search request carries a positive id.
     */
    private var profileId: Int = 0
    /**
     * Date bounds sent with every search request; they hold the ...En values from the filter sheet
     * and are null when no range is set.
     */
    private var startDate: String? = null
    private var endDate: String? = null
    /**
     * Kept in step with the SearchView text by onQueryTextChange; submit, retry and paging all
     * read this field rather than the submitted string.
     */
    private var searchQuery: String? = null
    /**
     * Row index saved when an edit begins and read back in onActivityResult; it stays 0 until an
     * edit is started.
     */
    private var editPosition: Int = 0
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recyclerView) }
    private val simpleErrorView by lazy { findViewById<SimpleErrorView>(R.id.simpleErrorView) }
    private val searchView by lazy { findViewById<SearchView>(R.id.searchView) }
    private val searchByDateButton by lazy { findViewById<View>(R.id.searchByDateButton) }
    private val contextBadge by lazy { findViewById<View>(R.id.contextBadge) }
    private val clearFilterButton by lazy { findViewById<View>(R.id.clearFilterButton) }
    private val searchBetweenInfoLabel by lazy { findViewById<TextView>(R.id.searchBetweenInfoLabel) }
    private val emptyResultTv by lazy { findViewById<TextView>(R.id.emptyResultTv) }
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progressBar) }

    companion object {
        /**
         * Request code passed to the edit screen; onActivityResult only handles results that carry
         * it.
         */
        private const val EDIT_POEM_REQUEST = 555
    }


    override fun onPause() {
        super.onPause()
        // Uses the same tag that both filter click listeners pass to showSafely, so an open sheet
        // is closed whenever the screen pauses.
        val dateFilterSheet = supportFragmentManager.findFragmentByTag("OwnUserPoemSearchConfigBottomSheet")
        dateFilterSheet?.run {
            (dateFilterSheet as OwnUserPoemSearchConfigBottomSheet).dismissSheet()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed edits leave the list untouched.
        if (resultCode != Activity.RESULT_OK) return
        val extras = data?.extras

        when(requestCode){
            // editPosition was set when editing began. A list that no longer reaches it has no row
            // to replace, for example after a reload cleared it.
            EDIT_POEM_REQUEST->{ if(poems.size<=editPosition) return
                // When the result has no extras, nothing is replaced.
                extras?.run {
                    val poem = getParcelable<Poem>("poemObject")
                    // The edited poem overwrites the row in place at the position saved in
                    // onPoemOptionsClicked, so only that item is rebound.
                    poems[editPosition] = poem!!
                    feedAdapter?.notifyItemChanged(editPosition)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the loader's pending request, detaches the like controller and closes any open
        // progress dialog as the screen is torn down.
        feedPresenter?.cancelRequest()
        likePresenter?.detach()
        progressDialog?.dismiss()
        searchQuery = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow enabled in onCreate acts like Back, but the item still goes to super, and
        // its return value is what this method returns.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    /**
     * A single sheet instance is created in onCreate and serves both the date button and the
     * filter badge.
     */
    private var filterSheet: OwnUserPoemSearchConfigBottomSheet? = null

    //Events Listener
    private val searchQueryListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            feedAdapter?.clearItems()
            // Reads searchQuery, filled by onQueryTextChange, instead of the query argument, and
            // clears the old rows first so results start from an empty list.
            feedPresenter?.searchPoems(profileId, searchQuery!!, startDate, endDate)
            // Returning false leaves the SearchView free to run its default action after the
            // search starts.
            return false
        }

        override fun onQueryTextChange(newText: String): Boolean {
            searchQuery = newText
            return false
        }
    }

    private val openSearchFilterListener = View.OnClickListener {
        filterSheet!!.showSafely(supportFragmentManager, "OwnUserPoemSearchConfigBottomSheet")
    }

    private val cardFilterListener = View.OnClickListener {
        filterSheet!!.showSafely(supportFragmentManager, "OwnUserPoemSearchConfigBottomSheet")
    }

    private val filterCallbacks = object : OwnUserPoemSearchConfigBottomSheet.OnFilterApplyListener {
        override fun onFilterApply(initialDate: String?, endDate: String?, initialDateEn: String?, endDateEn: String?) {
            // The ...En dates go into the request, while the other pair only appears in the badge
            // label; for example, initialDate A and endDate B give "intervalo A até B".
            this@OwnUserPoemSearchActivity.startDate = initialDateEn
            this@OwnUserPoemSearchActivity.endDate = endDateEn

            val label = "intervalo $initialDate até $endDate"

            searchBetweenInfoLabel.text = label
            contextBadge.visibility = View.VISIBLE

            // With a non-empty query the search reruns at once with the new range. With a null or
            // empty query the range is only stored for the next submit, because the return leaves
            // onFilterApply.
            searchQuery?.run {
                if (searchQuery!!.isEmpty()) return
                feedAdapter?.clearItems()

                // The endDate parameter shadows the field here, hence the explicit activity
                // qualifier, while startDate already names the field just set.
                feedPresenter?.searchPoems(profileId, searchQuery!!, startDate, this@OwnUserPoemSearchActivity.endDate)

                // Focus leaves the search box once the new search has started.
                searchView.clearFocus()
            }
        }
    }

    /**
     * Only the stored range and the badge are reset. The listed results stay until the next
     * search, which then runs without dates.
     */
    private val clearFilterListener = View.OnClickListener {
        startDate = null
        endDate = null

        contextBadge.visibility = View.GONE
    }

    //Overrides Activity Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_own_user_poem_search)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // apply returns the non-null Bundle, so the run branch fires only when the intent has no
        // extras; an extras bundle without the key yields -1.
        intent.extras?.apply { profileId = getInt("profileId", -1) }
                ?: run { finish(); return }

        // Catches both the -1 default and zero.
        if (profileId <= 0) {
            showShortToast(this, getString(R.string.unspected_error_fetching_profile))
            finish()
            return
        }

        userData = UserSession.getInstance().getLoggedUser(this)

        // Both controllers receive the logged-in session user read just above.
        feedPresenter = PoemSearchLoader(this, this, userData!!)

        likePresenter = PoemLikeController(this, this, userData!!)

        feedPresenter?.attachScrollListener(recyclerView)

        progressDialog = ProgressAlertDialog(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter receives the poems list, with this activity passed twice as a listener.
        feedAdapter = FeedAdapter(this, poems, supportFragmentManager, this, this)
        recyclerView.adapter = feedAdapter

        simpleErrorView.setViewListeners(this)

        searchView.setOnQueryTextListener(searchQueryListener)

        searchByDateButton.setOnClickListener(openSearchFilterListener)

        contextBadge.setOnClickListener(cardFilterListener)

        // The sheet reports each applied range through filterCallbacks.
        filterSheet = OwnUserPoemSearchConfigBottomSheet.getInstance()
        filterSheet?.setOnFilterApplyListener(filterCallbacks)

        clearFilterButton.setOnClickListener(clearFilterListener)

    }

    /**
     * On a failed unlike, the optimistic state is undone and the count goes up by one.
     */
    override fun onPoemUnlikeError(message: String, poem: Poem, itemPosition: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        poem.likeCount++
        feedAdapter?.notifyItemChanged(itemPosition, poem)
        showShortToast(this, message)
    }

    /**
     * Success only clears the in-progress flag and leaves the liked state and count as they are.
     */
    override fun onPoemLiked(message: String, poem: Poem, itemPosition: Int) {
        poem.isLikeOrUnlikeInProgress = false
        feedAdapter?.notifyItemChanged(itemPosition, poem)
    }

    /**
     * A failed like is rolled back to unliked with one like fewer; for example, a count of 5
     * becomes 4.
     */
    override fun onPoemUpdateError(message: String, poem: Poem, itemPosition: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        poem.likeCount--
        feedAdapter?.notifyItemChanged(itemPosition, poem)
        showShortToast(this, message)
    }

    /**
     * The same rollback as onPoemUnlikeError, without a toast: the poem is liked again and the
     * count goes up by one.
     */
    override fun onPoemRequestError(error: Throwable, poem: Poem, itemPosition: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        poem.likeCount++
        feedAdapter?.notifyItemChanged(itemPosition, poem)
    }

    override fun onPoemRequestSuccess(poem: Poem, itemPosition: Int) {
        poem.isLikeOrUnlikeInProgress = false
        feedAdapter?.notifyItemChanged(itemPosition, poem)
    }

    /**
     * This mirrors onPoemUpdateError without the toast, marking the poem unliked and lowering
     * the count by one.
     */
    override fun onPoemFailure(error: Throwable, poem: Poem, itemPosition: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        poem.likeCount--
        feedAdapter?.notifyItemChanged(itemPosition, poem)
    }

    override fun onPoemMessage(message: String, poem: Poem) {
        // Both this and onPoemRemoved drop the poem from poems by equality, refresh the whole list
        // and then show the message.
        poems.remove(poem)
        feedAdapter?.notifyDataSetChanged()
        showShortToast(this, message)
    }

    override fun onPoemRemoved(message: String, poem: Poem) {
        poems.remove(poem)
        feedAdapter?.notifyDataSetChanged()
        showShortToast(this, message)
    }

    /**
     * The progress dialog created in onCreate is reused with a removal title, and
     * onPoemRemoveEnded dismisses it.
     */
    override fun onPoemRemoving() {
        progressDialog?.apply {
            setTitle(getString(R.string.removing_label))
            show()
        }
    }

    override fun onPoemRemoveEnded() {
        progressDialog?.dismiss()
    }

    /**
     * The throwable is not shown; a fixed removal error text is used instead.
     */
    override fun onPoemThrowable(throwable: Throwable) {
        showShortToast(this, getString(R.string.error_when_removing_poem_message))
    }

    override fun showProfileLoadError(message: String) {
        // The loading-more row added in onProfileEndReached is removed before the long toast, and
        // showProfileError does the same.
        feedAdapter?.removeLoadingMore()
        showLongToast(this, message)
    }

    override fun showProfilePoems(feed: List<Poem>) {
        // An empty result only shows the empty label; the adapter keeps whatever rows it already
        // holds.
        if (feed.isEmpty()) {
            emptyResultTv.visibility = View.VISIBLE
        } else {
            emptyResultTv.visibility = View.INVISIBLE
            feedAdapter?.setPoems(feed)
        }
    }

    override fun appendProfilePoems(feed: List<Poem>) {
        feedAdapter?.removeLoadingMore()
        feedAdapter?.appendPoemsWithAds(feed, null)
    }

    /**
     * Re-enables the search box and the date button and calls setVisibleOrInvisible(false) on the
     * progress bar, reversing the control changes made in hideProfileLoading.
     */
    override fun clearProfile() {
        searchView.setSearchEnabled(true)
        progressBar.setVisibleOrInvisible(false)
        searchByDateButton.isEnabled = true
    }

    override fun onErrorViewHidden() {}

    override fun showProfileError(message: String) {
        feedAdapter?.removeLoadingMore()
        showLongToast(this, message)
    }

    override fun showProfileWarning(message: String) {
        // Warnings and messages both reuse the error view, whose retry action leads to
        // onRetryClicked.
        simpleErrorView.setLabel(message)
        simpleErrorView.showError()
    }

    override fun showProfileMessage(message: String) {
        simpleErrorView.setLabel(message)
        simpleErrorView.showError()
    }

    /**
     * Locks the search box and the date button, calls setVisibleOrInvisible(true) on the progress
     * bar, and clears both the empty label and the error view.
     */
    override fun hideProfileLoading() {
        searchView.setSearchEnabled(false)
        progressBar.setVisibleOrInvisible(true)
        searchByDateButton.isEnabled = false
        emptyResultTv.visibility = View.INVISIBLE

        simpleErrorView.hideError()
    }

    //Outros Overrides
    override fun onProfileEndReached(recyclerView: RecyclerView) {
        // Shows the loading row, then posts the insert notification and the next-page request so
        // they run after the current scroll callback; RecyclerView rejects adapter notifications
        // made while it is scrolling or computing a layout.
        feedAdapter?.showLoadingMore()
        recyclerView.post {
            // The notified position is poems.size, one past the last entry of poems.
            feedAdapter?.notifyItemInserted(poems.size)
            feedPresenter?.loadMoreSearchResults(profileId, searchQuery!!, startDate, endDate)
        }
    }


    override fun onAdProductClicked(sixAdsItem: AdSuggestion) {
        AppUtils.openUrl(sixAdsItem.goLink, this)
    }

    override fun onPoemRemoveError(message: String) {
        showShortToast(this, message)
    }

    override fun onRetryClicked() {
        // Reruns the search with the current query and date range, starting from an empty list.
        feedAdapter?.clearItems()
        feedPresenter?.searchPoems(profileId, searchQuery!!, startDate, endDate)
    }

    override fun onAdOptionsClicked(avatarIv: ImageView) {
        // The only handled item, act_info, opens an explanatory dialog, and returning false
        // reports the click as not consumed.
        PopupMenu(this, avatarIv).apply {
            inflate(R.menu.six_ads_card_option_menu)
            setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    when (item.itemId) {
                        R.id.act_info -> {
                            MessageDialog.create(this@OwnUserPoemSearchActivity).apply {
                                setTitle(getString(R.string.ad_and_suggestions_alert_title))
                                setMessage(getString(R.string.six_ads_info_msg))
                                setCancelable(true)
                                show()
                            }
                        }
                    }
                    return false
                }
            })
            show()
        }
    }

    override fun onPoemCommentsClicked(poem: Poem) {
        Navigator.openComments(this, poem)
    }

    override fun onAudioPoemClicked(poem: Poem, position: Int) {
        Navigator.openAudioPoem(this, poem, position)
    }

    override fun onPoemAvatarClicked(profileData: ProfileData, avatarView: View) {
        Navigator.openProfile(this, profileData.id, true)
    }

    override fun onPoemOptionsClicked(button: ImageView, poem: Poem, position: Int) {
        PopupMenu(this, button).apply {
            // Only poems owned by the session user get the menu items and their handler.
            if (poem.sessionIsOwner) {
                inflate(R.menu.poem_card_option_menu)
                setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        when (item.itemId) {
                            R.id.view_likes -> {
                                LikesSheetLauncher.showLikesSheet(this@OwnUserPoemSearchActivity, supportFragmentManager, poem)
                            }
                            R.id.act_delete -> {
                                Navigator.confirmPoemDeletion(this@OwnUserPoemSearchActivity, poem, likePresenter)
                            }
                            R.id.act_edit -> {
                                // Saved so that onActivityResult knows which row the edited poem
                                // replaces.
                                editPosition = position
                                Navigator.openEditPoem(this@OwnUserPoemSearchActivity, poem, EDIT_POEM_REQUEST)
                            }
                        }
                        return false
                    }
                })
            }
            show()
        }
    }

    override fun onPoemLikeClicked(poem: Poem, position: Int, imageView: ImageView, textView: TextView) {
        // Delegates the toggle with the row's position, icon, counter and the adapter; each like
        // callback above clears isLikeOrUnlikeInProgress and rebinds the row at that position.
        likePresenter?.toggleLike(poem, position, imageView, textView, feedAdapter)
    }

}
