/*
 * Shows a searchable, sortable feed of poems and keeps it in step with a search presenter, which
 * loads pages, and a like controller, which handles likes and removals. onCreate reads the query
 * and type arguments and builds both helpers and a progress dialog. onViewCreated wires the search
 * box, the sort spinner and the RecyclerView, and submits the stored query on its own when the
 * type is the category type. A submitted query clears the adapter and asks for page 1, and
 * reaching the end of the list asks for the next page with the same query and sort order. The
 * poems list is shared with FeedAdapter, so every change made to it here is followed by an adapter
 * notification.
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
import ixveria.com.br.meupoema.callbacks.MyPoemsView
import ixveria.com.br.meupoema.callbacks.PoemErrorView
import ixveria.com.br.meupoema.feed.PoemSearchPresenter
import ixveria.com.br.meupoema.feed.interaction.PoemLikeController
import ixveria.com.br.meupoema.listeners.PoemItemListener
import ixveria.com.br.meupoema.listeners.ProfileLoadListener
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.AdSuggestion
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.PoemSortOrder
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.PoemListResponse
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
 * The presenter, the like controller, the adapter and the error view are all given this fragment,
 * so their events come back through the overrides below.
 */
class CategorySearchFragment : Fragment(),
    MyPoemsView,
    PoemItemListener,
    ProfileLoadListener,
    PoemErrorView,
    SimpleErrorViewListener {

    /**
     * Null until onViewCreated builds it; every use is null-safe, so a callback that arrives
     * earlier leaves the list untouched.
     */
    private var adapter: FeedAdapter? = null
    private var searchQuery: String? = null
    /**
     * Set when the editor is opened from the options menu; onActivityResult writes the edited poem
     * back at this index.
     */
    private var editPosition: Int = 0
    /**
     * These three are assigned in onCreate; reading them before that throws.
     */
    private lateinit var sessionUserData: SessionUser
    private lateinit var searchCategoryPresenterImpl:PoemSearchPresenter
    private lateinit var likeController: PoemLikeController
    private var loadingDialog: ProgressAlertDialog? = null
    /**
     * This same list object is passed to FeedAdapter, and it is typed Any so it can hold more than
     * poems.
     */
    private val poems: ArrayList<Any> = arrayListOf()
    /**
     * Stays -1 unless arguments supply a type; only the PostType.CATEGORY ordinal triggers the
     * automatic search.
     */
    private var searchType:Int = -1
    /**
     * Changing the spinner only updates this value; it takes effect on the next search, retry or
     * loadMore and does not reload the list.
     */
    private var orderType = PoemSortOrder.ORDER_RECENT.ordinal

    /**
     * Each access looks the view up again through requireView, so these throw if read while the
     * fragment has no view.
     */
    private val emptyResultTv: TextView get() = requireView().findViewById(R.id.emptyResultTv)
    private val filterSpinner: Spinner get() = requireView().findViewById(R.id.filterSpinner)
    private val progressBar: ProgressBar get() = requireView().findViewById(R.id.progressBar)
    private val recycler_view: RecyclerView get() = requireView().findViewById(R.id.recycler_view)
    private val search_view: SearchView get() = requireView().findViewById(R.id.search_view)
    private val simple_error: SimpleErrorView get() = requireView().findViewById(R.id.simple_error)

    /**
     * Undoes a like: the poem is marked not liked and its count drops by one, for example from 6
     * back to 5.
     */
    override fun onPoemFailure(error: Throwable, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        poem.likeCount  -= 1
        adapter?.notifyItemChanged(position, poem)
    }

    /**
     * Every page hides the empty label. Page 1 also locks the search box and the spinner and shows
     * the spinner bar until onPagingReset unlocks them, so the query and order cannot change
     * during a first load.
     */
    override fun onPageLoaded(page: Int) {
        emptyResultTv.visibility = View.INVISIBLE
        if(page == 1) {
            simple_error.hide()
            setSearchEnabled(search_view,false)
            filterSpinner.isEnabled = false
            setVisibleOrInvisible(progressBar, true)
        }
    }

    override fun onPagingReset() {
        setSearchEnabled(search_view,true)
        filterSpinner.isEnabled = true
        setVisibleOrInvisible(progressBar, false)
    }

    /**
     * A successful like only clears the in-progress flag; the liked state and the count are left
     * as they are.
     */
    override fun onPoemLiked(message: String, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        adapter?.notifyItemChanged(position, poem)
    }

    override fun onPoemRequestSuccess(poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        adapter?.notifyItemChanged(position, poem)
    }

    /**
     * Undoes an unlike without a message: liked again and the count goes up by one, for example
     * from 4 to 5.
     */
    override fun onPoemRequestError(error: Throwable, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        poem.likeCount  += 1
        adapter?.notifyItemChanged(position, poem)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        simple_error.setViewListeners(this)
        // Returning false from both methods lets SearchView carry out its default handling.
        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                adapter?.clearItems()
                // searchQuery keeps the submitted text, so later pages and retries ask for the same
                // search. Paging always restarts at page 1 with the current sort order.
                searchQuery = query
                searchCategoryPresenterImpl.search(searchQuery,1, orderType)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })

        // Spinner positions are mapped onto PoemSortOrder by index, so the string array must not
        // have more entries than the enum has constants.
        val spinnerArray = this.resources.getStringArray(R.array.search_filter_context)
        val spinnerAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, spinnerArray)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        filterSpinner.adapter = spinnerAdapter
        filterSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // values()[position].ordinal equals position itself. A position past the last
                // constant throws, for example position 3 when there are three constants.
                orderType = PoemSortOrder.values()[position].ordinal
            }
        }

        // setQuery with submit true runs onQueryTextSubmit, so the listener has to be set first.
        // searchQuery also holds the last submitted text, so a recreated view reruns that search
        // rather than the argument. On this first run the adapter does not exist yet, so
        // clearItems does nothing.
        if(searchQuery != null && searchType == PostType.CATEGORY.ordinal){
            search_view.setQuery(searchQuery, true)
        }

        toggleKeyboard()
        recycler_view.apply {
            searchCategoryPresenterImpl.attach(this)
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(requireContext())
            // The fragment is passed twice, once for each of the adapter's listener parameters.
            this@CategorySearchFragment.adapter = FeedAdapter(requireActivity(), poems, parentFragmentManager, this@CategorySearchFragment,
                this@CategorySearchFragment)
            adapter = this@CategorySearchFragment.adapter
        }
    }

    override fun onAdProductClicked(sixAdsItem: AdSuggestion) {
        AppUtils.openUrl(sixAdsItem.goLink, requireContext())
    }

    /**
     * Only a successful editor result replaces a poem; any other request code or result is
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val extras = data?.extras
            // 555 is the request code used when opening the poem editor
            if (555 == requestCode) {
                // Nothing is replaced when the list is empty or the result carries no extras.
                // poem!! throws if the extras lack "poemObject".
                if (poems.size <= 0 || extras == null) return
                val poem = extras.getParcelable<Poem>("poemObject")
                poems[editPosition] = poem!!
                adapter?.notifyItemChanged(editPosition)
            }
        }

    }

    /**
     * The controller receives the adapter so that it can redraw the row itself.
     */
    override fun onPoemLikeClicked(poem: Poem, position: Int, likeBtn: ImageView, likeCommentResumeTv: TextView) {
        likeController.toggleLike(poem, position, likeBtn, likeCommentResumeTv, adapter)
    }

    /**
     * Removes the loading row added by onMyPoemsEndReached, then reports the error.
     */
    override fun showMyPoemsError(message: String) {
        adapter?.removeLoadingMore()
        showLongToast(message)

    }

    /**
     * The failed unlike is rolled back here: the poem is liked again and the count goes up by
     * one.
     */
    override fun onPoemUnlikeError(message: String, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = true
        poem.likeCount  += 1
        adapter?.notifyItemChanged(position, poem)
        showShortToast(message)
    }

    override fun onPoemRemoveError(message: String) {
        showShortToast(message)
    }

    /**
     * The same dialog, created in onCreate, is shown while a removal runs and is dismissed in
     * onPoemRemoveEnded.
     */
    override fun onPoemRemoving() {
        loadingDialog?.setTitle(getString(R.string.removing_label))
        loadingDialog?.show()
    }

    override fun onAudioPoemClicked(poem: Poem, position: Int) {
        Navigator.openAudioPoem(requireActivity(), poem, position)
    }

    /**
     * Reuses the full-screen error view for a message; the retry button on that view leads to
     * onRetryClicked.
     */
    override fun showMyPoemsMessage(message: String) {
        simple_error.setLabel(message)
        simple_error.show()
    }

    /**
     * Both removal outcomes drop the poem by equality and redraw the whole list, because its
     * position is unknown.
     */
    override fun onPoemRemoved(message: String, poem: Poem) {
        // remove drops only the first equal item. If none matches, the list stays the same but is
        // still redrawn and the toast still shows.
        poems.remove(poem)
        adapter?.notifyDataSetChanged()
        showShortToast(message)
    }

    override fun onPoemMessage(message: String, poem: Poem) {
        poems.remove(poem)
        adapter?.notifyDataSetChanged()
        showShortToast(message)
    }

    /**
     * Only the info item does anything; the listener returns false for every item.
     */
    override fun onAdOptionsClicked(btn: ImageView) {
        val popup = PopupMenu(requireContext(), btn)
        popup.inflate(R.menu.six_ads_card_option_menu)

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.act_info -> showInfoDialog()
                else -> { }
            }
            false
        }
        popup.show()
    }

    private fun showInfoDialog() {
        MessageDialog.create(requireActivity()).apply {
            setTitle(getString(R.string.ad_and_suggestions_alert_title))
            setMessage(getString(R.string.six_ads_info_msg))
            setCancelable(true)
        }.show()
    }

    /**
     * Undoes a like and shows the message: not liked, and the count goes down by one.
     */
    override fun onPoemUpdateError(message: String, poem: Poem, position: Int) {
        poem.isLikeOrUnlikeInProgress = false
        poem.sessionIsLiked = false
        poem.likeCount  -= 1
        adapter?.notifyItemChanged(position, poem)
        showShortToast(message)
    }

    override fun onPoemThrowable(error: Throwable) {
        showShortToast(getString(R.string.error_when_removing_poem_message))
    }

    override fun onPoemCommentsClicked(poem: Poem) {
        Navigator.openComments(requireContext(), poem)
    }

    /**
     * Both helpers are detached and the dialog is closed. The query is cleared, so it is not used
     * again after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        searchCategoryPresenterImpl.detach()
        likeController.detach()
        loadingDialog?.dismiss()
        searchQuery = null
    }

    /**
     * data!! throws if the response has no list. An empty list shows the empty label and leaves
     * the adapter's items as they were.
     */
    override fun showMyPoems(poemListResponse: PoemListResponse) {
        val items = poemListResponse.data!!
        if (items.isEmpty()) {
            emptyResultTv.visibility = View.VISIBLE
        } else {
            emptyResultTv.visibility = View.INVISIBLE
            adapter?.setPoems(items)
        }
        simple_error.hide()
    }

    /**
     * A response with null data only removes the loading row.
     */
    override fun appendMyPoems(poemListResponse: PoemListResponse) {
        adapter?.removeLoadingMore()
        poemListResponse.data?.let { newPoems ->
            adapter?.appendPoemsWithAds(newPoems, null)
        }
    }

    override fun showMyPoemsEmpty(message: String) {
        simple_error.setLabel(message)
        simple_error.show()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Owners get the edit, likes and delete menu; everyone else gets report and likes. Both
     * listeners return false.
     */
    override fun onPoemOptionsClicked(button: ImageView, poem: Poem, position: Int) {
        val popup = PopupMenu(requireContext(), button)
        if (poem.sessionIsOwner) {
            popup.inflate(R.menu.poem_card_option_menu)
            popup.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.act_edit -> {
                        // The position is saved before the editor opens, so the result can be
                        // written back to the same row.
                        editPosition = position
                        Navigator.openEditPoemForResult(this, poem, 555)
                    }
                    R.id.view_likes ->  LikesSheetLauncher.showLikesSheet(requireContext(), parentFragmentManager, poem)
                    R.id.act_delete -> Navigator.confirmPoemDeletion(requireContext(), poem, likeController)
                }
                false
            }
        } else {
            popup.inflate(R.menu.poem_card_option_menu_public)
            popup.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.act_report -> Navigator.openReportPoem(requireContext(), poem)
                    R.id.view_likes -> LikesSheetLauncher.showLikesSheet(requireContext(), parentFragmentManager, poem)
                }
                false
            }
        }
        popup.show()
    }

    override fun onPoemRemoveEnded() {
        loadingDialog?.dismiss()
    }

    /**
     * Without arguments the query stays null and the type stays -1. getLoggedUser(context)!!
     * throws when no user is logged in.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            searchQuery = it.getString("query")
            searchType = it.getInt("auto_search_type")
        }
        sessionUserData = UserSession.getInstance().getLoggedUser(context)!!
        searchCategoryPresenterImpl = PoemSearchPresenter(requireContext(), this, sessionUserData)
        likeController = PoemLikeController(requireContext(), this, sessionUserData)
        loadingDialog = ProgressAlertDialog(requireActivity())
    }

    /**
     * The loading row is shown first. Posting moves the insert notification and the next-page
     * request out of the current RecyclerView callback, because the adapter must not be changed
     * during a scroll or layout pass.
     */
    override fun onMyPoemsEndReached(recyclerView: RecyclerView) {
        adapter?.showLoadingMore()
        recyclerView.post {
            // Notifies an insertion at index poems.size, the slot just past the last item in the
            // list.
            adapter?.notifyItemInserted(poems.size)
            searchCategoryPresenterImpl.loadMore(searchQuery, orderType)
        }
    }

    /**
     * Retrying repeats page 1 with the last submitted query and the current order; a null query is
     * passed on unchanged.
     */
    override fun onRetryClicked() {
        adapter?.clearItems()
        searchCategoryPresenterImpl.search(searchQuery, 1, orderType)
    }

    override fun onPoemAvatarClicked(profileData: ProfileData, v: View) {
        Navigator.openProfile(requireActivity(), profileData.id, true)
    }

    override fun showMyPoemsWarning(message: String) {
        adapter?.removeLoadingMore()
        showLongToast(message)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_category_search, container, false)
    }

    companion object{

        /**
         * Both keys are always written, so onCreate finds them; the query itself may be null.
         */
        fun newInstance(query:String?, autoSearchType:Int)
                = CategorySearchFragment().apply {
            arguments = Bundle().apply {
                putString("query", query)
                putInt("auto_search_type", autoSearchType)
            }
        }
    }
}
