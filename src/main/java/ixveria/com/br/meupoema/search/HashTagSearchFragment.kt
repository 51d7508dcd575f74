/*
 * Runs a hashtag search screen. A search box and a sort-order spinner drive a presenter that
 * fetches pages of poems, and the results fill a FeedAdapter built over the fragment's poems list.
 * The presenter reports back through the FavoritePoemsView callbacks: onPageLoaded locks the
 * controls when page 1 is reported, showFavoritePoems and appendFavoritePoems fill the list, and
 * onPagingReset unlocks the controls. Item taps arrive through PoemItemListener and go to a like
 * controller, navigation helpers and popup menus. Like and removal outcomes come back as callbacks
 * that patch the poem and refresh its row. The presenter and controller are built in onCreate,
 * attached in onViewCreated and detached in onDestroy.
 */
package ixveria.com.br.meupoema.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import juhchamp.com.br.simple_error_view_library.SimpleErrorView
import juhchamp.com.br.simple_error_view_library.SimpleErrorViewListener
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.adapters.FeedAdapter
import ixveria.com.br.meupoema.dialog.MessageDialog
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.listeners.PoemItemListener
import ixveria.com.br.meupoema.listeners.ProfileLoadListener
import ixveria.com.br.meupoema.models.AdSuggestion
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.PoemSortOrder
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.PoemListResponse
import ixveria.com.br.meupoema.feed.HashtagSearchPresenter
import ixveria.com.br.meupoema.feed.interaction.PoemLikeController
import ixveria.com.br.meupoema.callbacks.FavoritePoemsView
import ixveria.com.br.meupoema.callbacks.PoemErrorView
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.type.PostType
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.LikesSheetLauncher
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.setSearchEnabled
import ixveria.com.br.meupoema.util.setVisibleOrInvisible
import ixveria.com.br.meupoema.util.showLongToast
import ixveria.com.br.meupoema.util.showShortToast
import ixveria.com.br.meupoema.util.toggleKeyboard

/**
 * Serves as the callback target for the presenter, the like controller, the adapter and the error
 * view all at once, so every callback here runs against this fragment's single poems list and
 * adapter.
 */
class HashTagSearchFragment : Fragment(), FavoritePoemsView, PoemItemListener, ProfileLoadListener, PoemErrorView, SimpleErrorViewListener {

    /**
     * Holds the last submitted search text. onRetryClicked and onFavoritePoemsEndReached send it
     * again, so later pages continue the same search.
     */
    private var query: String? = null
    private lateinit var sessionUserData: SessionUser
    private var adapter: FeedAdapter? = null
    /**
     * Holds the index of the poem sent to the edit screen, read back in onActivityResult; it stays
     * 0 until an edit is started.
     */
    private var editPosition: Int = 0
    private lateinit var searchHashTagPresenterImpl: HashtagSearchPresenter
    private lateinit var likeController: PoemLikeController
    private var loadingDialog: ProgressAlertDialog? = null
    /**
     * Stays -1 unless arguments supply a value. The automatic search in onViewCreated runs only
     * when it equals PostType.HASH_TAG.ordinal.
     */
    private var autoSearchType: Int = -1
    /**
     * This same list object is passed to FeedAdapter in onViewCreated. The fragment edits it
     * directly in onActivityResult and the removal callbacks, then notifies the adapter.
     */
    private val poems = arrayListOf<Any>()
    /**
     * Stores a PoemSortOrder ordinal. The spinner sets it from its selected position, so the
     * spinner's options must be listed in the same order as the enum values.
     */
    private var orderFilter = PoemSortOrder.ORDER_RECENT.ordinal

    /**
     * Each getter looks its view up on every access through requireView, so it throws if used
     * before onCreateView returns or after the view is destroyed.
     */
    private val emptyResultTv: TextView get() = requireView().findViewById(R.id.emptyResultTv)
    private val errorView: SimpleErrorView get() = requireView().findViewById(R.id.errorView)
    private val filterSpinner: Spinner get() = requireView().findViewById(R.id.filterSpinner)
    private val progressBar: ProgressBar get() = requireView().findViewById(R.id.progressBar)
    private val recycler_view: RecyclerView get() = requireView().findViewById(R.id.recycler_view)
    private val search_view: SearchView get() = requireView().findViewById(R.id.search_view)

    companion object {
        // Puts both values in the arguments bundle, which onCreate reads back, so they survive the
        // fragment being recreated.
        fun newInstance(query: String?, autoSearchType: Int): HashTagSearchFragment {
            val hashtagSearchFragment = HashTagSearchFragment()
            val args = Bundle()
            args.putString("query", query)
            args.putInt("auto_search_type", autoSearchType)
            hashtagSearchFragment.arguments = args
            return hashtagSearchFragment
        }
    }

    /**
     * Undoes the locking that onPageLoaded applies for page 1: it re-enables the search box and
     * spinner and hides the progress bar.
     */
    override fun onPagingReset() {

        search_view.setSearchEnabled(true)
        filterSpinner.isEnabled = true
        progressBar.setVisibleOrInvisible(false)

    }

    /**
     * Clears the shown items and reloads from page 1 with the last submitted query and the current
     * sort order.
     */
    override fun onRetryClicked() {
        adapter?.clearItems()
        searchHashTagPresenterImpl.searchHashtag(query, 1, orderFilter)
    }

    /**
     * Drops the loading footer and shows a toast; items already in the list stay on screen.
     */
    override fun showFavoritesEmpty(message: String) {
        adapter?.removeLoadingMore()
        showLongToast(message)
    }

    override fun showFavoritesMessage(message: String) {
        adapter?.removeLoadingMore()
        showLongToast(message)
    }

    /**
     * Warnings and errors both show the error view, whose retry action leads to onRetryClicked.
     */
    override fun showFavoritesWarning(message: String) {
        adapter?.removeLoadingMore()
        errorView.setLabel(message)
        errorView.show()
    }

    override fun showFavoritesError(message: String) {
        adapter?.removeLoadingMore()
        errorView.setLabel(message)
        errorView.show()
    }

    /**
     * Removes the footer even when the page has no data; a null data list adds nothing.
     */
    override fun appendFavoritePoems(poemListResponse: PoemListResponse) {
        adapter?.removeLoadingMore()
        poemListResponse.data?.let {
            adapter?.appendPoemsWithAds(it, null)
        }
    }

    override fun onAdOptionsClicked(btn: ImageView) {
        // Only the act_info item has an action: it opens an informational dialog.
        val popupMenu = PopupMenu(requireContext(), btn)
        popupMenu.inflate(R.menu.six_ads_card_option_menu)
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.act_info -> {
                    val messageDialog = MessageDialog.create(requireActivity())
                    messageDialog.setTitle(getString(R.string.ad_and_suggestions_alert_title))
                    val msg = getString(R.string.six_ads_info_msg)
                    messageDialog.setMessage(msg)
                    messageDialog.setCancelable(true)
                    messageDialog.show()
                }
            }
            // Returning false reports the click as not consumed; the dialog is already showing by
            // then.
            false
        }
        popupMenu.show()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            query = it.getString("query")
            autoSearchType = it.getInt("auto_search_type")
        }

        // Requires a logged-in user; the !! throws a NullPointerException if the session has none.
        this.sessionUserData = UserSession.getInstance().getLoggedUser(context)!!
        // Both the presenter and the controller get this fragment as their callback view, so their
        // results come back through the overrides below.
        searchHashTagPresenterImpl = HashtagSearchPresenter(requireContext(), this, sessionUserData)
        likeController = PoemLikeController(requireContext(), this, sessionUserData)
        // Creates one dialog that onPoemRemoving reuses and that onPoemRemoveEnded and onDestroy
        // dismiss.
        loadingDialog = ProgressAlertDialog(requireActivity())

    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled or failed results are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        val extras = data?.extras
        when (requestCode) {
            // 555 is the request code passed to openEditPoemForResult in onPoemOptionsClicked.
            // editPosition was saved there just before the edit screen opened.
            555 -> {
                if (poems.size <= 0) {
                    return
                }
                extras?.let {
                    // Expects the edited poem under "poemObject" and replaces the entry at
                    // editPosition in place, then refreshes only that row.
                    val updatedPoem = it.getParcelable<Poem>("poemObject")!!
                    poems[editPosition] = updatedPoem
                    adapter?.notifyItemChanged(editPosition)
                }
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {


        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hash_tag_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Routes the error view's retry action to onRetryClicked.
        errorView.setViewListeners(this)

        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                adapter?.clearItems()
                // The query field keeps the submitted text, so later pages and retries ask for the
                // same search. It always starts again from page 1 with the current sort order.
                query = s
                searchHashTagPresenterImpl.searchHashtag(query, 1, orderFilter)
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                // The search itself runs on submit.
                return false
            }
        })

        val spinnerOptions = resources.getStringArray(R.array.search_filter_context)
        val dataAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, spinnerOptions)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        filterSpinner.adapter = dataAdapter
        filterSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                // Changing the sort does not rerun the search. The new order takes effect on the
                // next submit, retry or page load.
                orderFilter = PoemSortOrder.values()[position].ordinal
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }
        })
        //Verificando se existe algum texto para realizar o filtro automaticamente.
        if (query != null && autoSearchType == PostType.HASH_TAG.ordinal) {
            // Passing true as the submit flag fires onQueryTextSubmit right away, so the search
            // starts as if the user had submitted it.
            search_view.setQuery(query, true)
        }

        toggleKeyboard(this)

        // Hands the RecyclerView to the presenter before the layout manager and adapter are set on
        // it.
        searchHashTagPresenterImpl.attach(recycler_view)
        recycler_view?.setHasFixedSize(true)
        recycler_view?.layoutManager = LinearLayoutManager(requireContext())
        // The fragment serves as both listener arguments, so item clicks and profile loads come
        // back here.
        adapter = FeedAdapter(requireActivity(), poems, parentFragmentManager, this, this)
        recycler_view?.adapter = adapter

    }

    override fun showFavoritePoems(poemListResponse: PoemListResponse) {

        // A null data list makes the !! throw. An empty list shows the empty message and leaves
        // the current items; otherwise setPoems fills the adapter. The error view is hidden in
        // both cases.
        if (poemListResponse.data!!.isEmpty()) {
            emptyResultTv.visibility = View.VISIBLE
        } else {
            emptyResultTv.visibility = View.INVISIBLE
            adapter?.setPoems(poemListResponse.data!!)
        }
        errorView.hide()

    }

    override fun onAdProductClicked(sixAdsItem: AdSuggestion) {
        AppUtils.openUrl(sixAdsItem.goLink, requireContext())
    }

    override fun onPoemLikeClicked(poem: Poem, position: Int, likeBtn: ImageView, likeCommentResumeTv: TextView) {
        // The controller receives the adapter and the row views. The callbacks below set the
        // poem's final like state once the request ends.
        likeController.toggleLike(poem, position, likeBtn, likeCommentResumeTv, adapter)
    }

    override fun onAudioPoemClicked(poem: Poem, position: Int) {
        Navigator.openAudioPoem(requireActivity(), poem, position)
    }

    override fun onPoemAvatarClicked(profileData: ProfileData, v: View) {
        Navigator.openProfile(requireActivity(), profileData.id, true)
    }

    /**
     * Owners get a menu with likes, edit and delete; other users get likes and report. The
     * listeners return false, so clicks are not reported as consumed.
     */
    override fun onPoemOptionsClicked(button: ImageView, poem: Poem, position: Int) {
        val popupMenu = PopupMenu(requireContext(), button)
        if (poem.sessionIsOwner) {
            popupMenu.inflate(R.menu.poem_card_option_menu)
            popupMenu.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.view_likes -> {
                        LikesSheetLauncher.showLikesSheet(requireContext(), parentFragmentManager, poem)
                    }
                    R.id.act_edit -> {
                        // Saved before the edit screen opens so onActivityResult knows which row
                        // to replace.
                        editPosition = position
                        Navigator.openEditPoemForResult(this, poem, 555)
                    }
                    R.id.act_delete -> {
                        // Deletion goes through the like controller, whose removal outcomes arrive
                        // in onPoemRemoving, onPoemRemoved, onPoemMessage, onPoemRemoveError and
                        // onPoemRemoveEnded.
                        Navigator.confirmPoemDeletion(requireContext(), poem, likeController)
                    }
                }
                false
            }
        } else {
            popupMenu.inflate(R.menu.poem_card_option_menu_public)
            popupMenu.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.view_likes -> {
                        LikesSheetLauncher.showLikesSheet(requireContext(), parentFragmentManager, poem)
                    }
                    R.id.act_report -> {
                        Navigator.openReportPoem(requireContext(), poem)
                    }
                }
                false
            }
        }

        popupMenu.show()

    }

    override fun onPoemCommentsClicked(poem: Poem) {
        Navigator.openComments(requireContext(), poem)
    }

    override fun onPoemUpdateError(message: String, poem: Poem, position: Int) {
        // A failed like is rolled back: the poem is marked not liked and its count drops by one,
        // so 5 becomes 4, and the row is refreshed with the poem as payload.
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        poem.likeCount--
        adapter?.notifyItemChanged(position, poem)
        showShortToast(message)
    }

    override fun onPoemLiked(message: String, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        adapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemUnlikeError(message: String, poem: Poem, position: Int) {
        // An unlike failed, so the item is marked as liked again and the count goes up by one.
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        poem.likeCount++
        adapter?.notifyItemChanged(position, poem)
        showShortToast(message)
    }

    override fun onPoemRequestSuccess(poem: Poem, position: Int) {
        // On success only the in-progress flag clears; the like state and count stay as they are.
        poem.isLikeOrUnlikeInProgress = false
        adapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemRequestError(error: Throwable, poem: Poem, position: Int) {
        // Applies the same rollback as onPoemUnlikeError, marking the poem liked again and adding
        // one to the count, but shows no toast.
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        poem.likeCount++
        adapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemFailure(error: Throwable, poem: Poem, position: Int) {
        // Applies the same rollback as onPoemUpdateError, marking the poem not liked and
        // subtracting one, but shows no toast.
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        poem.likeCount--
        adapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemRemoved(message: String, poem: Poem) {
        // Removes the poem by equality because no index is passed, so the whole list is refreshed
        // rather than one row.
        poems.remove(poem)
        adapter?.notifyDataSetChanged()
        showShortToast(message)
    }

    override fun onPoemThrowable(error: Throwable) {
        // Shows the same fixed message whatever the error was.
        val message = getString(R.string.error_when_removing_poem_message)
        showShortToast(message)
    }

    override fun onPoemMessage(message: String, poem: Poem) {
        // Same removal as onPoemRemoved, used for the message outcome.
        poems.remove(poem)
        adapter?.notifyDataSetChanged()
        showShortToast(message)
    }

    override fun onPoemRemoveEnded() {
        // Closes the "removing" dialog that onPoemRemoving opened.
        loadingDialog?.dismiss()
    }

    override fun onPoemRemoving() {
        // The title is set on every call because the same dialog instance is reused.
        loadingDialog?.setTitle(getString(R.string.removing_label))
        loadingDialog?.show()
    }

    override fun onPoemRemoveError(message: String) {
        showShortToast(message)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the presenter and the controller so their late callbacks do not reach this
        // fragment, closes any open dialog and forgets the query.
        searchHashTagPresenterImpl.detach()
        likeController.detach()
        loadingDialog?.dismiss()
        query = null
    }

    override fun onPageLoaded(page: Int) {
        emptyResultTv.visibility = View.INVISIBLE
        // Only page 1 locks the search box and spinner and shows the progress bar, so a new search
        // cannot start while the first page loads; later pages leave the controls alone.
        if (page == 1) {
            errorView.hide()
            search_view.setSearchEnabled(false)
            filterSpinner.isEnabled = false
            progressBar.setVisibleOrInvisible(true)
        }
    }

    override fun onFavoritePoemsEndReached(recyclerView: RecyclerView) {
        adapter?.showLoadingMore()
        // Posting delays the insert notice at position poems.size, one past the last item, and the
        // next-page request until after the current scroll callback returns, so the adapter is not
        // changed while the RecyclerView is still handling that scroll.
        recyclerView.post {
            adapter?.notifyItemInserted(poems.size)
            searchHashTagPresenterImpl.loadMoreHashtag(query, orderFilter)
        }

    }

}
