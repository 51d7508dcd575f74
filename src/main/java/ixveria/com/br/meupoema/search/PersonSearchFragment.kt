/*
 * Fragment for searching user profiles by text, with a sort order picked from a spinner and
 * results shown in a paged RecyclerView. Submitting a query, or pressing retry, clears the adapter
 * and asks the presenter for page 1; reaching the end of the list adds a loading row and asks the
 * presenter for more with the stored query and order. The presenter answers through the
 * ProfileListView callbacks: showProfileList replaces the items, appendProfileList adds to them,
 * and the other callbacks show toasts or the error view. onPageLoaded(1) locks the search field
 * and spinner and shows the progress bar until onPagingReset unlocks them.
 */
package ixveria.com.br.meupoema.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import juhchamp.com.br.simple_error_view_library.SimpleErrorView
import juhchamp.com.br.simple_error_view_library.SimpleErrorViewListener

import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.adapters.ProfileListAdapter
import ixveria.com.br.meupoema.callbacks.ProfileListView
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.feed.ProfileFeedPresenter
import ixveria.com.br.meupoema.listeners.PoemImageListener
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.PoemSortOrder
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.ProfileListResponse
import ixveria.com.br.meupoema.type.PostType
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.setSearchEnabled
import ixveria.com.br.meupoema.util.setVisibleOrInvisible
import ixveria.com.br.meupoema.util.showLongToast
import ixveria.com.br.meupoema.util.toggleKeyboard

class PersonSearchFragment : Fragment(), ProfileListView, SimpleErrorViewListener, PoemImageListener {
    private lateinit var searchPresenterImpl: ProfileFeedPresenter
    private var progressDialog: ProgressAlertDialog? = null
    private var adapter: ProfileListAdapter? = null
    private lateinit var sessionUserData: SessionUser
    private var queryText: String? = null
    /**
     * Holds an ordinal of PoemSortOrder, not a spinner position. It starts at ORDER_RECENT, is
     * changed by the spinner and is sent with every search and loadMore call.
     */
    private var orderType = PoemSortOrder.ORDER_RECENT.ordinal
    /**
     * Stays -1 when the fragment has no arguments, so it then never equals PostType.PERSON.ordinal
     * and no auto-search runs.
     */
    private var searchType = -1
    /**
     * This list is passed to the adapter, and its size is read in onProfileListEndReached.
     */
    private val profiles: ArrayList<Any> = ArrayList()

    companion object {
        // Query and type go into the arguments bundle so they survive recreation, and onCreate
        // reads them back under the same two keys.
        fun newInstance(query: String?, type: Int): PersonSearchFragment {
            val fragment = PersonSearchFragment()
            val args = Bundle()
            args.putString("query", query)
            args.putInt("auto_search_type", type)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            queryText = it.getString("query")
            searchType = it.getInt("auto_search_type")
        }
        // The !! throws if no user is logged in, because the presenter is built with the session
        // user.
        sessionUserData = UserSession.getInstance().getLoggedUser(context)!!
        searchPresenterImpl = ProfileFeedPresenter(requireContext(), this, sessionUserData)
        progressDialog = ProgressAlertDialog(requireActivity())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_person_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SimpleErrorView>(ViewIds.errorView).setViewListeners(this)
        view.findViewById<SearchView>(ViewIds.search_view).apply {
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    adapter?.clearProfiles()
                    // queryText keeps the submitted text, so later pages and retries ask for the
                    // same search even after the field is edited. The existing items are cleared
                    // first so page 1 replaces the old results instead of being appended to them.
                    queryText = query
                    searchPresenterImpl.search(queryText, 1, orderType)
                    // Returning false lets the SearchView also run its default submit action after
                    // this listener.
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    // Returning false makes typing alone start no search; only a submit does.
                    return false
                }
            })
        }
        // Each position in this string array is later used as an index into
        // PoemSortOrder.values(), so the array may hold no more entries than the enum has
        // constants.
        val search_filter_context = resources.getStringArray(R.array.search_filter_context)
        val search_filter_adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, search_filter_context)
        search_filter_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        view.findViewById<Spinner>(ViewIds.filterSpinner).apply {
            adapter = search_filter_adapter
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // spinner positions follow the declaration order of the sort options
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    orderType = PoemSortOrder.values()[position].ordinal
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        }
        // This auto-search runs only when the fragment was opened for the person search type with
        // a query. setQuery with submit = true fires onQueryTextChange and then onQueryTextSubmit,
        // so queryText is reassigned and the search starts through the listener. The adapter is
        // created further down, so the clearProfiles call in the listener does nothing on this first
        // pass.
        if (queryText != null && searchType == PostType.PERSON.ordinal) {
            view.findViewById<SearchView>(ViewIds.search_view).setQuery(queryText, true)
        }
        toggleKeyboard()
        // The presenter gets the recycler view together with the PERSON type before the layout
        // manager and adapter are set on that view.
        searchPresenterImpl.attach(view.findViewById(ViewIds.recycler_view), PostType.PERSON)

        //setup recycler view
        view.findViewById<RecyclerView>(ViewIds.recycler_view)?.setHasFixedSize(true)
        view.findViewById<RecyclerView>(ViewIds.recycler_view)?.layoutManager = LinearLayoutManager(requireContext())
        // The adapter is created fresh on each view creation over the same profiles list kept by
        // the fragment.
        adapter = ProfileListAdapter(requireActivity(), profiles, this)
        view.findViewById<RecyclerView>(ViewIds.recycler_view)?.adapter = adapter
    }

    override fun onProfileListEndReached(recyclerView: RecyclerView) {
        adapter?.showLoadingMore()
        // post queues the work on the view's message queue, so the insert notification and the
        // request run after this callback has returned rather than inside it.
        recyclerView.post(object : Runnable {
            override fun run() {
                // This runs after showLoadingMore, so profiles.size here points one past the
                // loading row. The position passed depends on how the adapter stores that row.
                adapter?.notifyItemInserted(profiles.size)
                // No page number is passed here, unlike the explicit page 1 in search.
                searchPresenterImpl.loadMore(queryText, orderType)
            }
        })
    }

    override fun appendProfileList(profileListResponse: ProfileListResponse) {
        // The loading row is removed before the new profiles are added so they follow the last
        // real item. This also happens when data is null, in which case nothing is appended.
        adapter?.removeLoadingMore()
        profileListResponse.data?.let {
            adapter?.addProfiles(it as ArrayList<ProfileData>)
        }
    }

    override fun showProfileList(profileListResponse: ProfileListResponse) {
        // Page-one results arrive here and replace the list through setProfiles. An empty page
        // shows the empty-result text and leaves the current items untouched. A null data field
        // throws on the !! operator.
        if (profileListResponse.data!!.isEmpty())
            requireView().findViewById<TextView>(ViewIds.emptyResultTv).visibility = View.VISIBLE
        else {
            requireView().findViewById<TextView>(ViewIds.emptyResultTv).visibility = View.INVISIBLE
            adapter?.setProfiles(profileListResponse.data!! as ArrayList<ProfileData>)
        }

        // The error view is hidden for empty and non-empty pages alike.
        requireView().findViewById<SimpleErrorView>(ViewIds.errorView).hide()
    }

    override fun showProfileListMessage(message: String) {
        // Removing the loading row here keeps a failed next-page request from leaving that row at
        // the end of the list.
        adapter?.removeLoadingMore()
        showLongToast(message)
    }

    override fun showProfileListWarning(message: String) {
        adapter?.removeLoadingMore()
        showLongToast(message)
    }

    /**
     * Shows the message in the error view, whose retry button leads to onRetryClicked. Neither the
     * list nor the loading row is touched.
     */
    override fun showProfileListEmpty(message: String) {
        with(requireView().findViewById<SimpleErrorView>(ViewIds.errorView)) {
            label = message
            show()
        }
    }

    override fun showProfileListError(message: String) {
        with(requireView().findViewById<SimpleErrorView>(ViewIds.errorView)) {
            label = message
            show()
        }
    }

    /**
     * Detaching stops the presenter from calling back into this fragment after it is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        searchPresenterImpl.detach()
        if (progressDialog != null) {
            progressDialog?.dismiss()
        }
        queryText = null
    }

    override fun onErrorViewHidden() {

    }

    /**
     * Every loaded page hides the empty-result text, but only page 1 locks the search field and
     * spinner and shows the progress bar. For example, loadedPage 2 only hides the text and relies
     * on the adapter's loading row.
     */
    override fun onPageLoaded(loadedPage: Int) {
        requireView().findViewById<TextView>(ViewIds.emptyResultTv).visibility = View.INVISIBLE
        if (loadedPage == 1) {
            requireView().findViewById<SimpleErrorView>(ViewIds.errorView).hide()
            requireView().findViewById<SearchView>(ViewIds.search_view).setSearchEnabled(false)
            requireView().findViewById<Spinner>(ViewIds.filterSpinner).isEnabled = false
            requireView().findViewById<ProgressBar>(ViewIds.progressBar).setVisibleOrInvisible(true)
        }
    }

    /**
     * Reverses the page-1 locking in onPageLoaded so a new search or sort order can be chosen.
     */
    override fun onPagingReset() {
        requireView().findViewById<SearchView>(ViewIds.search_view).setSearchEnabled(true)
        requireView().findViewById<Spinner>(ViewIds.filterSpinner).isEnabled = true
        requireView().findViewById<ProgressBar>(ViewIds.progressBar).setVisibleOrInvisible(false)
    }

    /**
     * Retries the last submitted query, or the one from the arguments, from page 1 with the
     * current order. queryText is null if nothing was ever submitted.
     */
    override fun onRetryClicked() {
        adapter?.clearProfiles()
        searchPresenterImpl.search(queryText, 1, orderType)
    }

    override fun onProfileClicked(data: ProfileData, v: View) {
        // The clicked profile is opened by its id through Navigator.
        Navigator.openProfile(requireActivity(), data.id, true)
    }
}
