/*
 * Runs a poem text search and shows the results in a paged feed, with like, edit, delete, report
 * and ad actions on each card. Searching and paging go through PoemFeedPresenter, and likes go
 * through PoemLikeController. The fragment is the listener for both, so their results come back
 * through its overridden callbacks. Those callbacks change Poem objects or the shared poems list
 * and then notify the FeedAdapter. onCreate must build the presenter, controller and dialog before
 * onViewCreated uses them, and onDestroy detaches them.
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
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.adapters.FeedAdapter
import ixveria.com.br.meupoema.login.UserSession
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
import ixveria.com.br.meupoema.callbacks.PoemErrorView
import ixveria.com.br.meupoema.callbacks.PoemSearchView
import ixveria.com.br.meupoema.feed.PoemFeedPresenter
import ixveria.com.br.meupoema.feed.interaction.PoemLikeController
import ixveria.com.br.meupoema.type.PostType
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.LikesSheetLauncher
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.setSearchEnabled
import ixveria.com.br.meupoema.util.setVisibleOrInvisible
import ixveria.com.br.meupoema.util.showLongToast
import ixveria.com.br.meupoema.util.showShortToast
import ixveria.com.br.meupoema.util.toggleKeyboard

class PoemSearchFragment : Fragment(), PoemSearchView, PoemItemListener, ProfileLoadListener,
    PoemErrorView, SimpleErrorViewListener {

    /**
     * Last query sent to the presenter, or the query taken from the arguments in onCreate.
     * loadMore and retry reuse it, and onDestroy clears it.
     */
    private var searchQuery: String? = null
    /**
     * Stays -1 unless arguments supply a value, and only PostType.TEXT.ordinal starts a search
     * automatically in onViewCreated. Bundle.getInt returns 0 for a missing key, so arguments
     * without this key give 0 instead of -1.
     */
    private var autoSearchType = -1
    private lateinit var sessionUserData: SessionUser

    private lateinit var searchPresenterImpl: PoemFeedPresenter
    private lateinit var likeController: PoemLikeController
    private var loadingDialog: ProgressAlertDialog? = null

    private var adapter: FeedAdapter? = null
    /**
     * FeedAdapter wraps this same list, so removals done here show after a notify call. The
     * element type is Any, so entries that are not Poem objects may sit in it.
     */
    private val poems = ArrayList<Any>()
    /**
     * Adapter position saved when Edit is chosen, and read back when the 555 result arrives so the
     * right entry is replaced.
     */
    private var editPosition: Int = 0
    /**
     * Ordinal of PoemSortOrder, set from the spinner position. The entries in
     * R.array.search_filter_context must follow the enum's order and must not outnumber its
     * values, or values()[position] picks the wrong order or throws.
     */
    private var sortOrder = PoemSortOrder.ORDER_RECENT.ordinal

    /**
     * These getters call findViewById on each access. requireView throws IllegalStateException
     * before onCreateView returns a view or after that view is destroyed.
     */
    private val filterSpinner: Spinner get() = requireView().findViewById(ViewIds.filterSpinner)

    private val search_view: SearchView get() = requireView().findViewById(ViewIds.search_view)

    private val progressBar: ProgressBar get() = requireView().findViewById(ViewIds.progressBar)

    private val emptyResultTv: TextView get() = requireView().findViewById(
        ViewIds.emptyResultTv)

    private val errorView: SimpleErrorView get() = requireView().findViewById(ViewIds.errorView)

    private val recycler_view: RecyclerView get() = requireView().findViewById(ViewIds.recycler_view)


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val extras = data?.extras
            when (requestCode) {
                // Result of the poem edit screen
                555 -> {
                    // With an empty list there is nothing to replace, so the result is ignored.
                    if (poems.size <= 0) return
                    extras?.let {
                        // The edited poem overwrites the entry in place and only that row is
                        // redrawn. The !! throws if the extras lack "poemObject".
                        poems[editPosition] = it.getParcelable<Poem>("poemObject")!!
                        adapter?.notifyItemChanged(editPosition)
                    }
                    return
                }
            }

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        errorView.setViewListeners(this)

        // onQueryTextChange returns false, so typing alone starts no request, and only a submit
        // searches.
        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
            override fun onQueryTextSubmit(query: String): Boolean {
                adapter?.clearItems()
                // searchQuery keeps the submitted text, so later pages and retries ask for the
                // same search even after the field is edited. The search always restarts at page 1
                // with the current spinner order.
                searchQuery = query
                searchPresenterImpl.search(searchQuery,1, sortOrder)
                return false
            }
        })

        val stringArray = resources.getStringArray(R.array.search_filter_context)
        val spinnerAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, stringArray)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        filterSpinner.setAdapter(spinnerAdapter)
        // Choosing a filter only stores the order. It takes effect on the next submit, retry or
        // loadMore and does not re-run the current search.
        filterSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?,
                                        view: View?, position: Int, id: Long) {
                sortOrder = PoemSortOrder.values()[position].ordinal
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })

        // setQuery with submit set to true calls onQueryTextSubmit, so the query listener must be
        // registered before this block. The presenter already exists because onCreate builds it.
        searchQuery?.let {

            when(autoSearchType) {
                PostType.TEXT.ordinal -> {
                    search_view.setQuery(it, true)
                }
            }

        }

        toggleKeyboard()

        searchPresenterImpl.attach(recycler_view)

        recycler_view.setHasFixedSize(true)
        recycler_view.layoutManager = LinearLayoutManager(requireContext())
        // Passing this as both listener arguments sends every card and profile event to this
        // fragment.
        adapter = FeedAdapter(requireActivity(), poems,
            parentFragmentManager, this, this)
        recycler_view.adapter = adapter
    }

    override fun appendPoemSearchResults(poemListResponse: PoemListResponse) {
        // The loading-more row is dropped before new items are added. A page with null data only
        // removes that row.
        adapter?.removeLoadingMore()
        if (poemListResponse.data != null) {
            adapter?.appendPoemsWithAds(poemListResponse.data!!, null)
        }
    }

    /**
     * Both the error and the message callbacks end the loading-more row and show a long toast.
     * They leave the list unchanged.
     */
    override fun showPoemSearchError(message: String) {
        adapter?.removeLoadingMore()
        showLongToast(message)
    }

    override fun showPoemSearchMessage(message: String) {
        adapter?.removeLoadingMore()
        showLongToast(message)
    }

    override fun showPoemSearchWarning(message: String) {
        // Warnings and empty results share the error view, whose retry button calls
        // onRetryClicked.
        errorView.setLabel(message)
        errorView.show()
    }

    override fun showPoemSearchEmpty(message: String) {
        errorView.setLabel(message)
        errorView.show()
    }

    override fun onAdOptionsClicked(btn: ImageView) {
        val popup = PopupMenu(requireContext(), btn)
        popup.inflate(R.menu.six_ads_card_option_menu)

        // Only act_info has an action, and the listener returns false for every item.
        popup.setOnMenuItemClickListener { menuItem -> when (menuItem.itemId) {
            R.id.act_info -> MessageDialog.create(requireActivity()).apply {
                setTitle(getString(R.string.ad_and_suggestions_alert_title))
                setMessage(getString(R.string.six_ads_info_msg))
                setCancelable(true)
                show()
            }


            else -> {}
        }
            false
        }
        popup.show()
    }

    override fun onPoemOptionsClicked(button: ImageView, poem: Poem, position: Int) {
        val popup = PopupMenu(requireContext(), button)

        // The owner gets edit, delete and likes actions, while others get report and likes.
        if(poem.sessionIsOwner) {
            popup.inflate(R.menu.poem_card_option_menu)
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.act_edit -> {
                        // Must be saved before the edit screen opens, because onActivityResult
                        // reads it when the result comes back.
                        editPosition = position
                        Navigator.openEditPoemForResult(this, poem, 555)
                    }
                    // Deletion runs through likeController, whose progress and result reach
                    // onPoemRemoving, onPoemRemoved and onPoemRemoveEnded here.
                    R.id.act_delete -> Navigator.confirmPoemDeletion(requireContext(), poem, likeController)
                    R.id.view_likes -> LikesSheetLauncher
                        .showLikesSheet(requireContext(), parentFragmentManager, poem)
                }
                false
            }
        } else {
            popup.inflate(R.menu.poem_card_option_menu_public)
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.act_report -> Navigator.openReportPoem(requireContext(), poem)
                    R.id.view_likes -> LikesSheetLauncher
                        .showLikesSheet(requireContext(), parentFragmentManager, poem)
                }
                false
            }
        }
        popup.show()
    }

    override fun onPoemLikeClicked(poem: Poem, position: Int,
                                    likeBtn: ImageView, likeCommentResumeTv: TextView) {
        // Gets the adapter so the controller can refresh the tapped row.
        likeController.toggleLike(poem, position, likeBtn, likeCommentResumeTv, adapter)
    }

    override fun onAudioPoemClicked(poem: Poem, position: Int) {
        Navigator.openAudioPoem(requireActivity(), poem, position)
    }

    override fun onPoemLiked(message: String, poem: Poem, position: Int) {
        // The in-progress flag is cleared on every like outcome. The rollback callbacks below move
        // sessionIsLiked and likeCount in opposite directions: an unlike error sets liked and
        // adds 1, while update error or failure clears it and subtracts 1.
        poem.isLikeOrUnlikeInProgress = false
        adapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemUnlikeError(message: String, poem: Poem, position: Int) {
        // Unlike failed, so the poem is shown as liked again and the count goes back up by one.
        // For example, 4 becomes 5.
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        poem.likeCount ++
        adapter?.notifyItemChanged(position, poem)
        showShortToast(message)
    }

    override fun onPoemAvatarClicked(profileData: ProfileData, v: View) {
        Navigator.openProfile(requireActivity(), profileData.id, true)
    }

    override fun onPoemRemoveError(message: String) {
        showShortToast(message)
    }

    override fun onPoemCommentsClicked(poem: Poem) {
        Navigator.openComments(requireContext(), poem)
    }

    override fun onAdProductClicked(sixAdsItem: AdSuggestion) {
        AppUtils.openUrl(sixAdsItem.goLink, requireContext())
    }

    override fun onPoemMessage(message: String, poem: Poem) {
        // Removal uses the poem's equality, not its position. The whole list is redrawn because
        // the positions after it shift.
        poems.remove(poem)
        adapter?.notifyDataSetChanged()
        showShortToast(message)
    }

    override fun onPoemRemoved(message: String, poem: Poem) {
        // Same handling as onPoemMessage: remove the poem, redraw and toast.
        poems.remove(poem)
        adapter?.notifyDataSetChanged()
        showShortToast(message)
    }

    override fun onPoemUpdateError(message: String, poem: Poem, position: Int) {
        // Like failed, so the poem is shown as not liked and the count goes back down by one. For
        // example, 5 becomes 4.
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        poem.likeCount --
        adapter?.notifyItemChanged(position, poem)
        showShortToast(message)
    }

    override fun onPoemThrowable(error: Throwable) {
        // Any throwable reported here shows the removal error text, whatever its cause.
        showShortToast(getString(R.string.error_when_removing_poem_message))
    }

    override fun onPoemRemoveEnded() {
        loadingDialog?.dismiss()
    }

    override fun onPoemFailure(error: Throwable, poem: Poem, position: Int) {
        // Same rollback as onPoemUpdateError but with no toast.
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        poem.likeCount --
        adapter?.notifyItemChanged(position, poem)
    }

    /**
     * Reuses one progress dialog for removal. onPoemRemoveEnded dismisses it.
     */
    override fun onPoemRemoving() {
        // The dialog is built once in onCreate, and onPoemRemoveEnded dismisses it.
        loadingDialog?.setTitle(getString(R.string.removing_label))
        loadingDialog?.show()
    }

    override fun onPoemRequestSuccess(poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        adapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemRequestError(error: Throwable, poem: Poem, position: Int) {
        // Request error restores the liked state and adds one back, the same as onPoemUnlikeError.
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        poem.likeCount ++
        adapter?.notifyItemChanged(position, poem)
    }

    /**
     * showLoadingMore() runs right away. The insert notice and loadMore are posted, so they run after
     * the recycler view's current layout pass. notifyItemInserted receives the list size at the
     * moment the post runs.
     */
    override fun onPoemSearchEndReached(recyclerView: RecyclerView) {
        adapter?.showLoadingMore()
        recyclerView.post {
            adapter?.notifyItemInserted(poems.size)
            searchPresenterImpl.loadMore(searchQuery, sortOrder)
        }
    }

    override fun onRetryClicked() {
        // Retry clears the list and restarts at page 1 with the stored query and the current
        // spinner order.
        adapter?.clearItems()
        searchPresenterImpl.search(searchQuery, 1, sortOrder)
    }

    override fun onErrorViewHidden() {}

    override fun onPageLoaded(page: Int) {
        // Each page hides the empty-result text. Only page 1 hides the error view, disables the
        // search field and filter, and shows the progress bar. For example, page 2 leaves the
        // controls as they were.
        emptyResultTv.visibility = View.INVISIBLE
        if (page == 1) {
            errorView.hide()

            search_view.setSearchEnabled(false)

            filterSpinner.setEnabled(false)

            progressBar.setVisibleOrInvisible(true)
        }
    }

    /**
     * Ends the page-1 lock from onPageLoaded: input is enabled again and the progress bar hidden.
     */
    override fun onPagingReset() {
        search_view.setSearchEnabled(true)

        filterSpinner.setEnabled(true)

        progressBar.setVisibleOrInvisible(false)
    }

    override fun showPoemSearchResults(poemListResponse: PoemListResponse, position: Int) {
        // A non-empty page replaces the adapter contents through setPoems. An empty page only
        // shows the empty text, and null data changes neither. The error view is hidden in every
        // case.
        poemListResponse.data?.let {
            if (it.isEmpty()) {
                emptyResultTv.visibility = View.VISIBLE
            } else {
                emptyResultTv.visibility = View.INVISIBLE
                adapter?.setPoems(it)
            }
        }
        errorView.hide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the keys written by newInstance, which must match them.
        arguments?.let {
            searchQuery = it.getString("query")
            autoSearchType = it.getInt("auto_search_type")
        }
        // The !! throws if no user is logged in, so this screen needs a session.
        sessionUserData = UserSession.getInstance().getLoggedUser(context)!!
        searchPresenterImpl = PoemFeedPresenter(requireContext(), this, sessionUserData)
        likeController = PoemLikeController(requireContext(), this, sessionUserData)
        loadingDialog = ProgressAlertDialog(requireActivity())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_poem_search, container, false)
    }

    /**
     * Detaching stops the presenter and controller from calling back into a destroyed fragment,
     * and the dialog is dismissed.
     */
    override fun onDestroy() {
        super.onDestroy()
        searchPresenterImpl.detach()
        likeController.detach()
        loadingDialog?.dismiss()
        searchQuery = null
    }

    companion object {
        /**
         * A null query leaves searchQuery null, so onViewCreated starts no automatic search.
         */
        fun newInstance(query: String?, autoSearchType: Int): PoemSearchFragment {
            val fragment = PoemSearchFragment()
            val args = Bundle()
            args.putString("query", query)
            args.putInt("auto_search_type", autoSearchType)

            fragment.arguments = args
            return fragment
        }
    }
}
