/*
 * Shows a paged, pull-to-refresh list of poems mixed with ad items, and handles what the user does
 * on each card. A PoemPagingPresenter is attached to the RecyclerView in setupViews and fetches
 * pages. It reports back through the pager and error callbacks, which toggle the swipe layout, the
 * centered progress bar, the error view and the empty-result text, and push items into the
 * PoemAdapter. Removals and edit results are written into the fragment's own poems list and then
 * announced to the adapter, while like callbacks change a poem's like flag and count and refresh
 * only that row. onAttach must store the context before onCreate builds the presenter and
 * controller, and both assert that a logged-in user exists.
 */
package ixveria.com.br.meupoema.hotpoems

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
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
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.adapters.PoemAdapter
import ixveria.com.br.meupoema.dialog.MessageDialog
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.listeners.PoemItemListener
import ixveria.com.br.meupoema.listeners.ProfileLoadListener
import ixveria.com.br.meupoema.models.AdSuggestion
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.callbacks.PoemErrorView
import ixveria.com.br.meupoema.callbacks.PoemsPagerView
import ixveria.com.br.meupoema.feed.PoemPagingPresenter
import ixveria.com.br.meupoema.feed.interaction.PoemLikeController
import ixveria.com.br.meupoema.network.NetworkManager
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.LikesSheetLauncher
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.showShortToast

class HotPoemsFragment: Fragment(),
        PoemErrorView,
        PoemItemListener,
        ProfileLoadListener,
        PoemsPagerView,
        SimpleErrorViewListener {

    /**
     * Set in onAttach; onCreate reads it with non-null assertions, which relies on Android calling
     * onAttach before onCreate.
     */
    private var context: Context? = null
    private var session: SessionUser? = null

    /**
     * Passed to the PoemAdapter in setupViews and edited directly by this fragment, followed by a
     * notify call. It holds both Poem objects and ad items, so indexes such as editPosition refer
     * to this mixed list.
     */
    private val poems: ArrayList<Any> = ArrayList()
    private var adapter: PoemAdapter? = null
    private var presenter: PoemPagingPresenter? = null
    /**
     * Position of the card whose edit screen was opened. If edit is chosen on position 3, a
     * successful result replaces poems[3].
     */
    private var editPosition: Int = 0
    private var progressDialog: ProgressAlertDialog? = null
    private var likeController: PoemLikeController? = null
    /**
     * Passed when opening the edit screen and matched again in onActivityResult.
     */
    private val requestCodeEdit = 555

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both objects built below assert that this session is non-null, so creating the fragment
        // throws when no user is logged in.
        session = UserSession.getInstance().getLoggedUser(context)
        presenter = PoemPagingPresenter(context!!, this, session!!)
        likeController = PoemLikeController(context!!, this, session!!)
        progressDialog = ProgressAlertDialog(requireActivity())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View{
        return inflater.inflate(R.layout.fragment_hotpoems, container, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK changes the list, so a cancelled edit leaves it untouched; data!! asserts
        // that a successful result carries an Intent.
        if(resultCode == Activity.RESULT_OK){
            when(requestCode){
                requestCodeEdit -> {
                    val bundle = data!!.extras
                    bundle?.let {
                        val poem = it.getParcelable<Poem>("poemObject")
                        // The returned "poemObject" is asserted non-null and written at
                        // editPosition, and a full refresh then redraws the list.
                        poems[editPosition] = poem!!
                        adapter?.notifyDataSetChanged()
                    }
                }
                else -> {}
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }

    override fun onPoemRemoveError(message: String) {
        showShortToast(this, message)
    }

    override fun onAdProductClicked(sixAdsItem: AdSuggestion) {
        AppUtils.openUrl(sixAdsItem.goLink, requireContext())
    }

    override fun onResume() {
        super.onResume()
        // Page 1 is requested only when the list is empty and the presenter has no request
        // running. Returning to this screen therefore keeps already loaded items and does not
        // start a second request.
        if(isAdded) {
            if(poems.isEmpty()) {
                if (!presenter!!.requestStarted) {
                    presenter?.loadPage(1)
                }
            }
        }
    }

    private fun setupViews() {
        val errorView = requireView().findViewById<SimpleErrorView>(R.id.errorView)
        errorView.setViewListeners(this)

        val swipe = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe)
        // A swipe requests page type 2, which onPoemsPageChanged does not treat as 1, so the
        // centered progress bar stays hidden and only the swipe spinner shows.
        swipe.setOnRefreshListener {
            presenter?.loadPage(2)
        }

        val homeRv = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        homeRv.setHasFixedSize(true)
        homeRv.layoutManager = LinearLayoutManager(context)

        // The presenter is given this RecyclerView together with the endpoint string it pages
        // through.
        presenter?.attach(homeRv, "https://www.poetry-app.example/api/rest/v1/poems/read_latest_audio.php?")

        adapter = PoemAdapter(poems, this, parentFragmentManager, this)
        homeRv.adapter = adapter
    }

    override fun onPoemsPageChanged(pageType: Int) {
        // Swipe is disabled while a page loads so a second refresh cannot start. The error,
        // load-failure and clearPoemsPager callbacks enable it again, but showPoemsPage does not.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isEnabled = false
        requireView().findViewById<SimpleErrorView>(R.id.errorView).hide()
        if(pageType == 1) {
            view?.findViewById<ProgressBar>(R.id.centered_progress_bar)?.visibility = View.VISIBLE
        }
    }

    override fun hidePoemsPageLoading() {
        // Empties the adapter and shows the no-result text, so this path gives the empty state
        // rather than only hiding a spinner.
        adapter?.clearItems()
        requireView().findViewById<TextView>(R.id.no_result_text_view).visibility =
            View.VISIBLE
    }

    override fun appendPoemsPage(poems: List<Any>, adsItems: ArrayList<Any>) {
        // The loading placeholder is removed before the new page is appended, so it does not stay
        // between old and new items.
        adapter?.removeLoadingItem()
        adapter?.appendPoems(poems.toMutableList(), adsItems)
    }

    override fun onPoemsPagerEndReached(recyclerView: RecyclerView) {
        adapter?.addLoadingItem()
        // Posting defers the insert notification and the next-page request until the RecyclerView
        // leaves its current scroll pass, during which structural change notifications are not
        // allowed.
        recyclerView.post {
            adapter?.notifyItemInserted(poems.size)
            presenter?.loadNextPage()
        }
    }

    override fun showPoemsPageError(message: String, errorCode: Int) {
        // Ends any swipe refresh and hides the centered bar before the error view is chosen.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isEnabled = true
        if(view?.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing == true) view?.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = false
        view?.findViewById<ProgressBar>(R.id.centered_progress_bar)?.visibility = View.GONE
        // A positive errorCode hides the error view; zero or a negative code shows it.
        if(errorCode > 0){
            requireView().findViewById<SimpleErrorView>(R.id.errorView).hide()
        } else {
            requireView().findViewById<SimpleErrorView>(R.id.errorView).show()
        }
        showShortToast(this, message)
    }

    override fun showPoemsPagerError(message: String) {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isEnabled = true
        // Only the trailing loading placeholder is dropped; items already shown stay, unlike in
        // hidePoemsPageLoading, which clears them.
        adapter?.removeLoadingItem()
        showShortToast(this, message)
    }

    override fun clearPoemsPager() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isEnabled = true
        view?.findViewById<ProgressBar>(R.id.centered_progress_bar)?.visibility = View.GONE
    }

    override fun showPoemsPageLoading() {
        // Stops the swipe spinner only; whether the swipe is enabled is left unchanged.
        if(view?.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing == true) view?.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = false
    }

    override fun showPoemsPage(poems: List<Any>, adsItems: ArrayList<Any>) {
        requireView().findViewById<TextView>(R.id.no_result_text_view).visibility =
            View.GONE
        // Replaces the whole list, unlike appendPoemsPage, after hiding the empty-state text that
        // hidePoemsPageLoading may have shown.
        adapter?.replaceItems(poems.toMutableList(), adsItems)
    }

    override fun onRetryClicked() {
        // Retry reloads with page type 1, so the centered progress bar appears again.
        presenter?.loadPage(1)
    }

    override fun onPoemOptionsClicked(button: ImageView, poem: Poem, position: Int) {
        val popup = PopupMenu(requireContext(), button)
        // In the owner menu the handled entries are edit, delete and view likes; in the public
        // menu they are report and view likes. Both listeners return false.
        if(poem.sessionIsOwner){
            popup.inflate(R.menu.poem_card_option_menu)
            popup.setOnMenuItemClickListener { item: MenuItem ->
                when(item.itemId){
                    R.id.act_edit -> {
                        // The position is stored before launching so onActivityResult knows which
                        // entry to replace.
                        editPosition = position
                        Navigator.openEditPoemForResult(this, poem, requestCodeEdit)
                    }
                    R.id.act_delete ->
                        Navigator.confirmPoemDeletion(requireContext(), poem, likeController)
                    R.id.view_likes -> LikesSheetLauncher.showLikesSheet(requireContext(), parentFragmentManager, poem)
                    else -> {}
                }
                false
            }
        } else {
            popup.inflate(R.menu.poem_card_option_menu_public)
            popup.setOnMenuItemClickListener { item ->
                when(item.itemId){
                    R.id.act_report ->
                        Navigator.openReportPoem(requireContext(), poem)
                    R.id.view_likes -> LikesSheetLauncher.showLikesSheet(requireContext(), parentFragmentManager, poem)
                }
                false
            }
        }
        popup.show()
    }

    override fun onErrorViewHidden() {
    }

    override fun onDestroy() {
        super.onDestroy()
        poems.clear()
        likeController?.detach()
        presenter?.destroy()
        progressDialog?.dismiss()
    }

    override fun onErrorViewShown() {
    }

    override fun onPoemThrowable(error: Throwable) {
        // The same removal error string is shown for any Throwable; the error itself is not
        // displayed.
        showShortToast(this, getString(R.string.error_when_removing_poem_message))
    }

    override fun onPoemsLoadFailed(error: VolleyError) {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isEnabled = true
        adapter?.removeLoadingItem()
        // Volley errors go through NetworkManager.showError rather than a toast.
        NetworkManager.getInstance(context).showError(context, error)
    }

    override fun onPoemMessage(message: String, poem: Poem) {
        // remove(poem) finds the entry through Poem equality. A full refresh follows because the
        // removed index is not known here.
        poems.remove(poem)
        adapter?.notifyDataSetChanged()
        showShortToast(this, message)
    }

    override fun onPoemRequestSuccess(poem: Poem, position: Int) {
        // Clears the in-progress flag and refreshes only this row, with the poem as payload; the
        // like flag and count stay as they are.
        poem.isLikeOrUnlikeInProgress = false
        adapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemsPageLoadFailed(error: VolleyError, position: Int) {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isEnabled = true
        if(view?.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing == true) view?.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = false
        requireView().findViewById<ProgressBar>(R.id.centered_progress_bar).visibility = View.GONE
        // A positive position hides the error view; zero or a negative position shows it.
        if(position > 0){
            requireView().findViewById<SimpleErrorView>(R.id.errorView).hide()
        } else {
            requireView().findViewById<SimpleErrorView>(R.id.errorView).show()
        }
        NetworkManager.getInstance(context).showError(context, error)
    }

    /**
     * This callback marks the poem as liked and adds one to likeCount, for example 10 becomes 11.
     * onPoemUnlikeError makes the same change.
     */
    override fun onPoemRequestError(error: Throwable, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        poem.likeCount++
        adapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemLiked(message: String, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        adapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemRemoving() {
        // This progress dialog is shown for a removal and dismissed in onPoemRemoveEnded or onDestroy.
        progressDialog?.setTitle(getString(R.string.removing_label))
        progressDialog?.show()
    }

    override fun onPoemRemoved(message: String, poem: Poem) {
        poems.remove(poem)
        adapter?.notifyDataSetChanged()
        showShortToast(this, message)
    }

    override fun onPoemUpdateError(message: String, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        // Marks the poem as not liked and subtracts one, so a count of 11 becomes 10.
        // onPoemFailure makes the same change without a toast.
        poem.likeCount--
        adapter?.notifyItemChanged(position, poem)
        showShortToast(this, message)
    }

    override fun onPoemFailure(error: Throwable, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        poem.likeCount--
        adapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemUnlikeError(message: String, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        poem.likeCount++
        adapter?.notifyItemChanged(position, poem)
        showShortToast(this, message)
    }

    override fun onPoemAvatarClicked(profileData: ProfileData, view: View) {
        // The profile is opened by profileData.id; the clicked view is not used.
        Navigator.openProfile(requireActivity(), profileData.id, true)
    }

    override fun onAdOptionsClicked(btn: ImageView) {
        val popupMenu = PopupMenu(requireContext(), btn)
        popupMenu.inflate(R.menu.six_ads_card_option_menu)
        popupMenu.setOnMenuItemClickListener {
            when (it.itemId) {
                // The info entry is the only handled item and opens a cancelable dialog with the
                // ad-and-suggestions title and info message.
                R.id.act_info -> {
                    val dialogBuilder = MessageDialog.create(requireActivity())
                    dialogBuilder.setTitle(getString(R.string.ad_and_suggestions_alert_title))
                    dialogBuilder.setMessage(getString(R.string.six_ads_info_msg))
                    dialogBuilder.setCancelable(true)
                    dialogBuilder.show()
                }
            }
            false
        }
        popupMenu.show()
    }

    override fun onPoemLikeClicked(
        poem: Poem,
        position: Int,
        likeBtn: ImageView,
        likeCommentResumeTv: TextView
    ) {
        likeController?.toggleLike(poem, position, likeBtn, likeCommentResumeTv, adapter)
    }

    override fun onAudioPoemClicked(poem: Poem, position: Int) {
        Navigator.openAudioPoem(requireActivity(), poem, position)
    }

    override fun onPoemCommentsClicked(poem: Poem) {
        Navigator.openComments(requireContext(), poem)
    }

    override fun onPoemRemoveEnded() {
        progressDialog?.dismiss()
    }
}
