/*
 * Shows a paged list of poems in a RecyclerView and lets the user like, unlike, report and open
 * them. After a session check, FeedPresenter loads pages and PoemLikeController handles like
 * toggles. Both report back through the callback methods here. The poems list is shared with
 * FeedAdapter, which renders it. The callbacks change the Poem objects in place and refresh single
 * rows. A retry from the error view clears the list and reloads page 1, and onDestroy detaches
 * both presenters.
 */
package ixveria.com.br.meupoema.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import juhchamp.com.br.simple_error_view_library.SimpleErrorViewListener
import juhchamp.com.br.simple_error_view_library.SimpleErrorView
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.adapters.FeedAdapter
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.listeners.PoemItemListener
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.callbacks.PoemErrorView
import ixveria.com.br.meupoema.callbacks.PoemFeedView
import ixveria.com.br.meupoema.feed.FeedPresenter
import ixveria.com.br.meupoema.feed.interaction.PoemLikeController
import ixveria.com.br.meupoema.util.LikesSheetLauncher
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.showLongToast
import ixveria.com.br.meupoema.util.showShortToast

class ViewLikedPoemsActivity :
    AppCompatActivity(),
    PoemFeedView,
    PoemItemListener,
    PoemErrorView,
    SimpleErrorViewListener {

    /**
     * Stays null when the session check fails. The presenters and adapter then stay null too, so
     * every ?. call on them does nothing.
     */
    private var currentUser: SessionUser? = null
    private var poemsPresenter: FeedPresenter? = null
    private var likePresenter: PoemLikeController? = null
    private var adapter: FeedAdapter? = null
    /**
     * Shared with the adapter, so the adapter and the loading-row index in onFeedEndReached see the
     * same list.
     */
    private val poems = ArrayList<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view_liked_poems)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Returning here skips building the presenters and the list, so the layout shows but
        // nothing loads.
        if (!UserSession.getInstance().isLoggedIn(this)) {
            LogoutHelper.logout(this)
            return
        }
        currentUser = UserSession.getInstance().getLoggedUser(this)
        poemsPresenter = FeedPresenter(
            context = this,
            view = this,
            sessionUserData = currentUser!!
        )
        likePresenter = PoemLikeController(
            context = this,
            view = this,
            sessionUserData = currentUser!!
        )

        // Must run after the presenters exist. It hands the RecyclerView to
        // poemsPresenter.addScrollListener, and the ?. call would silently skip if the presenter
        // were still null.
        setupRecyclerView()
        // Loads page 1. Results come back through showFeedPoems or one of the showFeed* callbacks.
        poemsPresenter?.refreshFeed(1)
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.recycler_view).also {
            it.setHasFixedSize(true)
            it.layoutManager = LinearLayoutManager(this)
            adapter = FeedAdapter(
                context = this,
                poemList = poems,
                poemAdapterListeners = this,
                fragmentManager = supportFragmentManager
            )
            it.adapter = adapter

            // Gives the presenter the list to watch while scrolling, which is how paging is
            // driven.
            poemsPresenter?.addScrollListener(it)
        }

        findViewById<SimpleErrorView>(R.id.error_view)
            .setViewListeners(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both presenters were built with this activity as their view, so they are detached when
        // it is destroyed.
        poemsPresenter?.detach()
        likePresenter?.detach()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Back navigation runs, and the item is still passed to super, whose result is
            // returned.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPoemLiked(message: String, poem: Poem, position: Int) {
        // A like only clears the in-progress flag and leaves the liked state and count as they
        // are.
        poem.isLikeOrUnlikeInProgress = false
        adapter?.notifyItemChanged(position, poem)
    }

    /**
     * A failed like is undone. The poem shows as not liked, and a count shown as 5 becomes 4.
     */
    override fun onPoemFailure(error: Throwable, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        poem.likeCount--

        adapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemUpdateError(message: String, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        // A like the server rejected is rolled back, so the count drops by one.
        poem.likeCount--

        adapter?.notifyItemChanged(position, poem)

        showShortToast(this, message)
    }

    override fun onPoemRemoveEnded() {

    }

    override fun onPoemRemoving() {

    }

    /**
     * Opens the profile by the poster's id. The clicked view is not used for navigation.
     */
    override fun onPoemAvatarClicked(profileData: ProfileData, view: View) {
        Navigator.openProfile(
            this@ViewLikedPoemsActivity,
            profileData.id,
            true
        )
    }

    override fun onPoemCommentsClicked(poem: Poem) {
        Navigator.openComments(this, poem)
    }

    override fun onPoemThrowable(error: Throwable) {

    }

    override fun onPoemMessage(message: String, contextualObject: Poem) {

    }

    override fun onPoemRemoved(message: String, contextualObject: Poem) {

    }

    override fun onAudioPoemClicked(poem: Poem, position: Int) {
        Navigator.openAudioPoem(this, poem, position)
    }

    /**
     * Hides the centered progress bar.
     */
    override fun onPagingReset() {
        findViewById<ProgressBar>(R.id.centered_progress_bar).visibility =
                View.INVISIBLE
    }

    /**
     * Clears the empty text and error view and shows the centered progress bar.
     */
    override fun onPageLoaded(size: Int) {
        findViewById<TextView>(R.id.no_result_text_view).visibility =
                View.INVISIBLE
        findViewById<ProgressBar>(R.id.centered_progress_bar).visibility =
                View.VISIBLE
        findViewById<SimpleErrorView>(R.id.error_view).hide()
    }

    override fun showFeedPoems(listPoems: List<Poem>) {
        // An empty page clears the adapter and shows the no-result text. In both cases the error
        // view is hidden.
        if (listPoems.isNotEmpty()) {
            adapter?.setPoems(listPoems)
        } else {
            adapter?.clearItems()
            findViewById<TextView>(R.id.no_result_text_view).visibility =
                    View.VISIBLE
        }
        findViewById<SimpleErrorView>(R.id.error_view).hide()
    }

    override fun appendFeedPoems(listPoems: List<Poem>) {
        // The loading row is removed before the new poems are added, so it does not stay between
        // old and new items.
        adapter?.removeLoadingMore()
        adapter?.appendPoemsWithAds(listPoems, null)

        findViewById<SimpleErrorView>(R.id.error_view).hide()
    }

    override fun showFeedMessage(message: String?) {
        adapter?.removeLoadingMore()
        // A null message becomes the text "null", because Kotlin's toString on a null reference
        // returns that string.
        showLongToast(this, message.toString())
    }

    override fun showFeedError(message: String?) {
        // Shows the error view with whatever label it already has. Unlike showFeedWarning, it
        // ignores the message.
        findViewById<SimpleErrorView>(R.id.error_view).show()
    }

    override fun showFeedWarning(message: String?) {
        findViewById<SimpleErrorView>(R.id.error_view).setLabel(message.toString())
        findViewById<SimpleErrorView>(R.id.error_view).show()
    }

    override fun showFeedEmpty(message: String?) {
        adapter?.removeLoadingMore()
        showLongToast(this, message.toString())
    }

    override fun onPoemRequestSuccess(poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        adapter?.notifyItemChanged(position, poem)
    }

    /**
     * A failed unlike is undone. The poem is marked liked again, and a count shown as 4 goes back
     * to 5.
     */
    override fun onPoemRequestError(error: Throwable, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        poem.likeCount++

        adapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemUnlikeError(message: String, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        // On a failed unlike the count rises by one; callers must not have raised it already, or it
        // is counted twice.
        poem.likeCount++

        adapter?.notifyItemChanged(position, poem)

        showShortToast(this, message)
    }

    override fun onPoemRemoveError(message: String) {

    }

    override fun onFeedEndReached(feedRecyclerView: RecyclerView) {
        // Shows the loading row and requests the next page shortly after the scroll event
        feedRecyclerView.postDelayed(
            {
                val adapter = adapter
                adapter?.showLoadingMore()
                // The inserted position is poems.size, read after showLoadingMore has run on the
                // shared list.
                adapter?.notifyItemInserted(poems.size)

                // The next page arrives through appendFeedPoems or one of the showFeed* callbacks.
                poemsPresenter?.loadMoreFeed()
            },
            100
        )
    }

    override fun onRetryClicked() {
        // Clearing first means stale rows don't stay visible while page 1 is requested again.
        adapter?.clearItems()
        poemsPresenter?.refreshFeed(1)
    }

    override fun onPoemLikeClicked(
        poem: Poem, position: Int, likeImageView: ImageView, likeTextView: TextView
    ) {
        // The controller gets the row's image and text views and the adapter along with the poem
        // and its position. The position is what the request callbacks use to refresh that row.
        likePresenter?.toggleLike(
            poem, position, likeImageView, likeTextView, adapter
        )
    }

    override fun onPoemOptionsClicked(button: ImageView, poem: Poem, position: Int) {
        val popup = PopupMenu(this, button)
        popup.inflate(R.menu.poem_card_option_menu_public)
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                // The !! throws if the menu passes a null item.
                when (item!!.itemId) {
                    R.id.act_report -> Navigator.openReportPoem(
                        this@ViewLikedPoemsActivity,
                        poem
                    )

                    R.id.view_likes -> LikesSheetLauncher.showLikesSheet(
                        this@ViewLikedPoemsActivity,
                        supportFragmentManager,
                        poem
                    )
                }
                // Returning false reports the click as not consumed, even after a handled action.
                return false
            }
        })
        popup.show()
    }
}
