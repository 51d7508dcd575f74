/*
 * Shows a paged, pull-to-refresh feed of poems mixed with ad items, and handles the callbacks sent
 * back by the paging presenter and the like controller. onAttach keeps the context, onCreate
 * builds the presenter, like controller and progress dialog from the logged-in user, onViewCreated
 * wires the list and adapter, and onResume asks for page 1 only while the list is empty and no
 * request has started. The paging callbacks switch the swipe layout, centered spinner, error view
 * and empty-state text around each load. The like callbacks set a poem's liked state and count and
 * redraw only its row.
 */
package ixveria.com.br.meupoema.hotpoems

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.VolleyError
import juhchamp.com.br.simple_error_view_library.SimpleErrorView
import juhchamp.com.br.simple_error_view_library.SimpleErrorViewListener
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.adapters.FeedAdapter
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.dialog.MessageDialog
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.callbacks.PoemErrorView
import ixveria.com.br.meupoema.callbacks.PoemsPagerView
import ixveria.com.br.meupoema.feed.PoemPagingPresenter
import ixveria.com.br.meupoema.feed.interaction.PoemLikeController
import ixveria.com.br.meupoema.listeners.PoemItemListener
import ixveria.com.br.meupoema.listeners.ProfileLoadListener
import ixveria.com.br.meupoema.models.AdSuggestion
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.network.NetworkManager
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.LikesSheetLauncher
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.showShortToast

/**
 * A simple [Fragment] subclass.
 */
class LatestPoemsFragment : Fragment(), PoemErrorView, PoemItemListener, ProfileLoadListener, PoemsPagerView, SimpleErrorViewListener {
    /**
     * Created in onCreate and attached to the list in initViews, so initViews depends on onCreate
     * having run first; destroyed in onDestroy.
     */
    private var presenter: PoemPagingPresenter? = null

    /**
     * Read once in onCreate; the presenter and the like controller are both built with it, and the
     * !! there requires a logged-in user.
     */
    private var userSession: SessionUser? = null

    /**
     * Shown by onPoemRemoving and dismissed by onPoemRemoveEnded and again in onDestroy.
     */
    private var progressDialog: ProgressAlertDialog? = null
    /**
     * Typed Any and passed to the adapter at creation. The fragment removes poems from it and
     * replaces edited ones by index, then notifies the adapter. onResume uses its emptiness to
     * decide whether to load page 1, and onDestroy clears it.
     */
    private val poems = ArrayList<Any>()
    private var adapter: FeedAdapter? = null
    /**
     * Set in onAttach, which runs before onCreate, so the !! uses in onCreate find it set.
     */
    private var mContext: Context? = null

    /**
     * Like toggles and deletions go through this controller, and their results come back through
     * the onPoem callbacks below; it is detached in onDestroy.
     */
    private var likeController: PoemLikeController? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_hotpoems, container, false)
    }

    /**
     * Called from onViewCreated, because every lookup here goes through view!!. The layout manager
     * is set before the adapter, and the presenter receives the list and the request address it
     * pages through.
     */
    private fun initViews() {
        view!!.findViewById<SimpleErrorView>(ViewIds.error_view).setViewListeners(this)

        view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout).setOnRefreshListener {
            presenter?.loadPage(2)
        }

        view!!.findViewById<RecyclerView>(ViewIds.recycler_view).setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(ViewIds.recycler_view).setLayoutManager(LinearLayoutManager(mContext))

        presenter?.attach(view!!.findViewById<RecyclerView>(ViewIds.recycler_view), "https://www.verses-site.example/api/rest/v1/poems/read_latest.php?")

        // The fragment is passed twice, serving as both listener arguments the adapter takes.
        adapter = FeedAdapter(requireActivity(), poems, parentFragmentManager, this, this)
        view!!.findViewById<RecyclerView>(ViewIds.recycler_view).setAdapter(adapter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userSession = UserSession.getInstance().getLoggedUser(mContext)

        // Both objects need an attached context and a logged-in user here.
        presenter = PoemPagingPresenter(mContext!!, this, userSession!!)

        likeController = PoemLikeController(mContext!!, this, userSession!!)
        progressDialog = ProgressAlertDialog(requireActivity())
    }

    override fun onResume() {
        super.onResume()

        // The first page is requested only when the fragment is added, holds no items and the
        // presenter reports no started request, so coming back to an already filled feed does not
        // fetch it again.
        if (isAdded && poems.isEmpty() && !presenter?.requestStarted!!)
            presenter?.loadPage(1)
    }

    // Replaces the edited poem with the one returned by the editor.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code must match the one given to openEditPoemForResult. editingPosition
        // holds the row chosen when Edit was tapped.
        if (resultCode == Activity.RESULT_OK && requestCode == editRequestCode) {
            val extras = data!!.extras
            if (extras != null) {
                val poem = extras.getParcelable<Poem>("poemObject")
                // The list is updated by index. For example, editing the third row stores 2, so
                // poems[2] is replaced with the returned poem.
                poems[editingPosition] = poem!!
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Empties the adapter and shows the no-result text.
     */
    override fun hidePoemsPageLoading() {
        adapter?.clearItems()
        view!!.findViewById<TextView>(ViewIds.no_result_text_view).visibility = View.VISIBLE
    }

    override fun showPoemsPage(poems: List<Any>, adsItems: ArrayList<Any>) {
        view!!.findViewById<TextView>(ViewIds.no_result_text_view).visibility = View.GONE
        // The page and its ads replace every current item; the copy turns the read-only list into
        // the MutableList the adapter expects.
        adapter?.replaceItemsWithAds(poems.toMutableList(), adsItems)
    }

    override fun appendPoemsPage(poems: List<Any>, adsItems: ArrayList<Any>) {
        // The loading-more row is removed before the page is appended.
        adapter?.removeLoadingMore()
        adapter?.appendPageWithAd(poems.toMutableList(), adsItems)
    }

    /**
     * Tracks a single pending edit between opening the editor and receiving its result.
     */
    private var editingPosition: Int = 0
    private val editRequestCode = 555

    override fun onPoemOptionsClicked(img: ImageView, poem: Poem, position: Int) {
        val popup = PopupMenu(requireContext(), img)

        // Owners get a menu with likes, delete and edit. Everyone else gets likes and report.
        if (poem.sessionIsOwner) {
            popup.inflate(R.menu.poem_card_option_menu)
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.view_likes -> LikesSheetLauncher.showLikesSheet(requireContext(), parentFragmentManager, poem)
                    R.id.act_delete -> Navigator.confirmPoemDeletion(requireContext(), poem, likeController)
                    R.id.act_edit -> {
                        editingPosition = position
                        Navigator.openEditPoemForResult(this, poem, editRequestCode)
                    }
                }
                // Returning false reports the click as not consumed by this listener.
                false
            }
        } else {
            popup.inflate(R.menu.poem_card_option_menu_public)
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.view_likes -> LikesSheetLauncher.showLikesSheet(requireContext(), parentFragmentManager, poem)
                    R.id.act_report -> Navigator.openReportPoem(requireContext(), poem)
                }
                false
            }
        }
        popup.show()
    }

    override fun onAudioPoemClicked(poem: Poem, position: Int) {
        Navigator.openAudioPoem(requireActivity(), poem, position)
    }

    override fun onPoemsPagerEndReached(recyclerView: RecyclerView) {
        // The footer is shown first. The insert notice and the next-page request are posted, so
        // they run after the current scroll callback rather than while the list is being scrolled.
        adapter?.showLoadingMore()
        recyclerView.post {
            // The footer is reported at index poems.size. With 10 items loaded, it is inserted at
            // index 10.
            adapter?.notifyItemInserted(poems.size)
            presenter?.loadNextPage()
        }
    }


    override fun onPoemLikeClicked(poem: Poem, position: Int, likeBtn: ImageView, likeCommentResumeTv: TextView) {
        // The controller receives the button, the summary text and the adapter so it can update
        // the row; the outcome arrives through onPoemLiked or one of the revert callbacks below.
        likeController?.toggleLike(poem, position, likeBtn, likeCommentResumeTv, adapter)
    }

    override fun onPoemCommentsClicked(poem: Poem) {
        Navigator.openComments(requireContext(), poem)
    }

    override fun onAdProductClicked(sixAdsItem: AdSuggestion) {
        AppUtils.openUrl(sixAdsItem.goLink, requireContext())
    }

    /**
     * Marks the end of a load: swipe is allowed again and the centered spinner is hidden.
     */
    override fun clearPoemsPager() {
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)?.setEnabled(true)
        view?.findViewById<ProgressBar>(ViewIds.centered_progress_bar)?.visibility = View.GONE
    }

    override fun onPoemRemoved(message: String, poem: Poem) {
        // Removal matches by equality and does nothing if the poem is not in the list.
        poems.remove(poem)
        adapter?.notifyDataSetChanged()
        showShortToast(this, message)
    }

    /**
     * The progress dialog is titled as a removal and stays open until onPoemRemoveEnded dismisses it.
     */
    override fun onPoemRemoving() {
        progressDialog?.setTitle(getString(R.string.removing_label))
        progressDialog?.show()
    }

    override fun onPoemRemoveEnded() {
        progressDialog?.dismiss()
    }

    /**
     * Handled exactly like onPoemRemoved.
     */
    override fun onPoemMessage(message: String, poem: Poem) {
        poems.remove(poem)
        adapter?.notifyDataSetChanged()
        showShortToast(this, message)
    }

    override fun onPoemThrowable(error: Throwable) {
        // The throwable itself is not shown; the user always sees the generic removal error text.
        val message = getString(R.string.error_when_removing_poem_message)
        showShortToast(this, message)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the like controller, the presenter and the dialog so none of them outlives the
        // fragment.
        this.poems.clear()
        likeController?.detach()
        presenter?.destroy()
        progressDialog?.dismiss()
    }

    override fun onRetryClicked() {
        // Retrying from the error view always restarts at page 1.
        presenter?.loadPage(1)
    }

    /**
     * A next-page failure drops the footer and allows swipe again, but leaves the loaded items in
     * place.
     */
    override fun showPoemsPagerError(message: String) {
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)?.setEnabled(true)
        adapter?.removeLoadingMore()
        showShortToast(this, message)
    }

    override fun onPoemsLoadFailed(error: VolleyError) {
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)?.setEnabled(true)
        adapter?.removeLoadingMore()
        // NetworkManager shows the Volley error to the user.
        NetworkManager.getInstance(mContext).showError(mContext, error)
    }

    override fun showPoemsPageLoading() {
        // Only stops the swipe indicator; the centered spinner is handled by onPoemsPageChanged.
        if (view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout).isRefreshing())
            view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)?.setRefreshing(false)
    }

    override fun onPoemLiked(message: String, poem: Poem, position: Int) {
        // On success the server state already matches the row, so only the in-progress flag is
        // cleared before the redraw.
        poem.isLikeOrUnlikeInProgress = false
        adapter?.notifyItemChanged(position, poem)
    }

    /**
     * A failed unlike sets the liked state and adds one to the count, and the notify call with
     * the poem as payload redraws only that row. For example, a count of 4 becomes 5.
     */
    override fun onPoemUnlikeError(message: String, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        poem.likeCount = poem.likeCount + 1
        adapter?.notifyItemChanged(position, poem)
        showShortToast(this, message)
    }

    override fun onPoemsPageChanged(state: Int) {
        // Swipe is disabled and the error view hidden while a page loads.
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)?.setEnabled(false)
        view!!.findViewById<SimpleErrorView>(ViewIds.error_view).hide()

        // The centered spinner is shown only for state 1; any other value leaves it as it is.
        if (state == 1)
            view?.findViewById<ProgressBar>(ViewIds.centered_progress_bar)?.visibility = View.VISIBLE
    }

    override fun showPoemsPageError(message: String, totalPages: Int) {
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)?.setEnabled(true)

        if (view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout).isRefreshing())
            view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)?.setRefreshing(false)
        view?.findViewById<ProgressBar>(ViewIds.centered_progress_bar)?.visibility = View.GONE

        // With at least one page already loaded, the error view stays hidden and only the toast
        // appears. With 0 pages, for example when page 1 fails, the full error view with its retry
        // button is shown.
        if (totalPages > 0)
            view!!.findViewById<SimpleErrorView>(ViewIds.error_view).hide()
        else
            view!!.findViewById<SimpleErrorView>(ViewIds.error_view).show()

        showShortToast(this, message)
    }

    override fun onPoemsPageLoadFailed(error: VolleyError, totalPages: Int) {
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)?.setEnabled(true)

        if (view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout).isRefreshing())
            view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)?.setRefreshing(false)
        view!!.findViewById<ProgressBar>(ViewIds.centered_progress_bar).visibility = View.GONE

        // Same rule as showPoemsPageError: the error view appears only when no page has loaded.
        if (totalPages > 0)
            view!!.findViewById<SimpleErrorView>(ViewIds.error_view).hide()
        else
            view!!.findViewById<SimpleErrorView>(ViewIds.error_view).show()

        NetworkManager.getInstance(mContext).showError(mContext, error)
    }

    override fun onPoemRemoveError(message: String) {
        showShortToast(this, message)
    }

    override fun onPoemAvatarClicked(profileData: ProfileData, v: View) {
        // Opens the profile by the id from profileData, passing the true flag unchanged.
        Navigator.openProfile(requireActivity(), profileData.id, true)
    }

    override fun onAdOptionsClicked(btn: ImageView) {
        val popup = PopupMenu(requireContext(), btn)
        popup.inflate(R.menu.six_ads_card_option_menu)
        popup.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.act_info) {
                val dialog = MessageDialog.create(requireActivity())
                dialog.setTitle(getString(R.string.ad_and_suggestions_alert_title))
                dialog.setMessage(getString(R.string.six_ads_info_msg))
                dialog.setCancelable(true)
                dialog.show()
            }
            false
        }
        popup.show()
    }

    /**
     * Required by SimpleErrorViewListener; nothing needs to happen when the error view changes
     * visibility.
     */
    override fun onErrorViewHidden() {}
    override fun onErrorViewShown() {}

    /**
     * Reverts the row to liked and adds one, as onPoemUnlikeError does, but without a toast. For
     * example, a count of 4 becomes 5.
     */
    override fun onPoemRequestError(error: Throwable, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        poem.likeCount = poem.likeCount + 1
        adapter?.notifyItemChanged(position, poem)
    }

    /**
     * Reverts the row to not liked and subtracts one. For example, a count of 5 becomes 4, and
     * only that row is redrawn.
     */
    override fun onPoemFailure(error: Throwable, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        poem.likeCount = poem.likeCount - 1
        adapter?.notifyItemChanged(position, poem)
    }

    /**
     * Same revert as onPoemFailure, plus a toast with the message.
     */
    override fun onPoemUpdateError(message: String, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        poem.likeCount = poem.likeCount - 1
        adapter?.notifyItemChanged(position, poem)
        showShortToast(this, message)
    }

    override fun onPoemRequestSuccess(poem: Poem, position: Int) {
        // The row keeps its current liked state and count; only the in-progress flag is cleared.
        poem.isLikeOrUnlikeInProgress = false
        adapter?.notifyItemChanged(position, poem)
    }
}
