/*
 * Shows a three-column grid of the newest member profiles, loaded page by page from a REST
 * endpoint, with pull-to-refresh, scroll paging and an error view with a retry button. The first
 * page comes from onResume through loadInitial into fetchProfiles, which replaces the adapter's
 * rows. Scrolling to the bottom first arms and then fires loadNextPage, which appends rows behind
 * a temporary loading row. Both loaders share pagingOffset, pageLimit, the requesting flag and one
 * request tag. The flags canFetchNext, pendingScrollLoad and reachedEnd gate scroll paging and are
 * reset by resetList, resetLoadFlags and refreshList. A missing token or a SESSION_EXPIRED answer
 * logs the user out.
 */
package ixveria.com.br.meupoema.hotpoems

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.toolbox.JsonObjectRequest

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.Gson

import juhchamp.com.br.simple_error_view_library.SimpleErrorViewListener
import juhchamp.com.br.simple_error_view_library.SimpleErrorView

import org.json.JSONException
import org.json.JSONObject

import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.adapters.ProfileGridAdapter
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.listeners.PoemImageListener
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.network.NetworkManager
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.UserAgentProvider

class NewersMembersFragment : Fragment(), PoemImageListener, SimpleErrorViewListener {

    /**
     * Set in onAttach and used for the network manager, the session lookup and every toast.
     */
    private var mContext: Context? = null

    private var sessionUserData: SessionUser? = null

    private var profilesAdapter: ProfileGridAdapter? = null
    private var scrollListener: RecyclerView.OnScrollListener? = null

    /**
     * True while a swipe refresh is in flight; onScrolled ignores scroll events meanwhile, and
     * stopRefreshing or resetList clears it.
     */
    private var refreshing = false
    /**
     * Set by a scroll-state change and consumed by onScrolled once the bottom is reached, so a
     * load needs both a scroll gesture and the end of the list.
     */
    private var pendingScrollLoad = false
    /**
     * Set when a next page comes back empty and blocks loadNextPage until refreshList or resetList
     * clears it.
     */
    private var reachedEnd = false
    /**
     * Start index sent to the server, advanced by pageLimit after each non-empty page: 0, then 15,
     * then 30.
     */
    private var pagingOffset = 0

    private var requestQueue: RequestQueue? = null
    /**
     * True from enqueue until a listener finishes; onResume and loadInitial skip starting a
     * first-page load while it is set.
     */
    private var requesting = false

    private val items = ArrayList<Any>()

    /**
     * Cleared when a next-page load starts, so paging cannot re-arm until resetLoadFlags runs
     * after that response.
     */
    private var canFetchNext = true
    /**
     * Page size sent to the server and the row count needed to arm paging; fetchProfiles sets it
     * back to 15.
     */
    private var pageLimit = 15
    /**
     * Both loaders tag their requests with this, so cancelAll in refreshList and onDestroy drops
     * first-page and next-page requests together.
     */
    private val requestTag = "NEWERS_MEMBERS_REQUESTS"

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * Must run before onViewCreated, because initViews attaches the scroll listener built here
     * with a non-null assertion.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestQueue = NetworkManager.getInstance(mContext).requestQueue
        sessionUserData = UserSession.getInstance().getLoggedUser(mContext)
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Paging is only armed once at least a full page is shown
                if (canFetchNext && items.size >= pageLimit) {
                    pendingScrollLoad = true
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // GridLayoutManager extends LinearLayoutManager, so the grid set in initViews
                // passes this cast; with no layout manager the callback returns.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager? ?: return
                if (refreshing) {
                    return
                }
                // Example: 15 rows, first visible position 6 and 9 children on screen give 6 + 9 =
                // 15, so the last row is showing and the load fires.
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                // Load the next page once the end of the list is reached
                if (pendingScrollLoad && !reachedEnd && visibleItemCount + firstVisibleItemPosition == totalItemCount) {
                    // Clearing both flags stops further scroll events of the same gesture from
                    // starting a second load.
                    pendingScrollLoad = false
                    canFetchNext = false
                    if (sessionUserData!!.jwtToken != null && sessionUserData!!.jwtToken!!.isNotEmpty()) {
                        profilesAdapter?.addLoadingItem()
                        // RecyclerView rejects adapter change notifications from inside a scroll
                        // callback, so the notify and the request run in a posted task.
                        recyclerView.post {
                            profilesAdapter?.notifyItemInserted(items.size)
                            loadNextPage()
                        }
                    } else {
                        Toast.makeText(mContext, getString(R.string.invalid_session_token_alert), Toast.LENGTH_SHORT).show()
                        // activity is force-unwrapped here, so this branch throws if it returns null.
                        LogoutHelper.logout(activity!!)
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_newersmembers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    /**
     * Loads only when visible, empty and idle, so returning to this screen keeps the rows already
     * loaded.
     */
    override fun onResume() {
        super.onResume()
        if (isVisible && items.isEmpty() && !requesting) {
            loadInitial()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Cancelling by tag keeps Volley from delivering pending responses after destruction; the
     * flags and rows are then reset.
     */
    override fun onDestroy() {
        super.onDestroy()
        requestQueue?.cancelAll(requestTag)
        stopRefreshing()

        resetLoadFlags()
        items.clear()
        requesting = false
    }

    /**
     * Needs the view, so it runs from onViewCreated; the adapter gets the same items list that the
     * paging checks read.
     */
    private fun initViews() {
        view!!.findViewById<SimpleErrorView>(ViewIds.simple_error_view).setViewListeners(this)
        view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipe_to_refresh_layout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshList()
            }
        })
        view!!.findViewById<RecyclerView>(ViewIds.recycler_view).setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(ViewIds.recycler_view).layoutManager = GridLayoutManager(mContext, 3)
        view!!.findViewById<RecyclerView>(ViewIds.recycler_view).addOnScrollListener(scrollListener!!)
        profilesAdapter = ProfileGridAdapter(items, this)
        view!!.findViewById<RecyclerView>(ViewIds.recycler_view).setAdapter(profilesAdapter)
    }

    private fun loadInitial() {
        if (requesting) {
            return
        }
        fetchProfiles(resetFirst = true, isRefreshing = false)
    }

    /**
     * Loads the first page at pagingOffset. resetFirst clears rows and offsets first, as the
     * initial load and retry do. Refresh passes false because refreshList already reset the
     * offsets, and old rows stay visible until replaceItems. isRefreshing hides the centered
     * progress bar in favour of the swipe spinner.
     */
    private fun fetchProfiles(resetFirst: Boolean, isRefreshing: Boolean) {
        if (sessionUserData!!.jwtToken == null || sessionUserData!!.jwtToken!!.isEmpty()) {
            Toast.makeText(mContext, getString(R.string.invalid_session_token_alert), Toast.LENGTH_SHORT).show()
            LogoutHelper.logout(requireActivity())
            return
        }
        if (resetFirst) {
            resetList()
        }

        pageLimit = 15
        view!!.findViewById<SimpleErrorView>(ViewIds.simple_error_view).hide()

        view!!.findViewById<ProgressBar>(ViewIds.centered_progress_bar)
                .setVisibility(if (isRefreshing) View.GONE else View.VISIBLE)

        if (view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_to_refresh_layout) != null)
            // Pull-to-refresh stays enabled only for a refresh; during an initial or retry load it
            // is disabled, so no second first-page request starts, and stopRefreshing re-enables
            // it.
            view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipe_to_refresh_layout).isEnabled = isRefreshing
        requesting = true
        // The first call sends start_paging=0&limit_paging=15 plus the session user's id.
        val url = ("https://www.app.example/api/rest/v1/users/read_latest.php?&start_paging=" + pagingOffset
                + "&limit_paging=" + pageLimit
                + "&session_user_id=" + sessionUserData!!.id)
        val request = object : JsonObjectRequest(Request.Method.GET, url, null, object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                view!!.findViewById<ProgressBar>(ViewIds.centered_progress_bar).visibility = View.GONE
                try {
                    val payload = response.getString("message")
                    val responseCode = response.getString("validationCode")
                    // validationCode picks the branch; message is only shown, as a toast, for
                    // unknown codes.
                    when (responseCode) {
                        "NO_ERROR" -> {
                            val collectionType = ProfilePageTypeToken().type
                            // The data field holds a JSON string that Gson parses into a list; a
                            // null result is treated as no results.
                            val list = Gson().fromJson<ArrayList<ProfileData>>(response.getString("data"), collectionType)
                            if (list == null) {
                                view!!.findViewById<TextView>(ViewIds.no_result_text_view).visibility = View.VISIBLE
                                stopRefreshing()
                                requesting = false
                                return
                            }
                            if (list.size > 0) {
                                view!!.findViewById<TextView>(ViewIds.no_result_text_view).visibility = View.GONE
                                profilesAdapter?.replaceItems(list)
                                // Only a non-empty page advances the offset, so the next scroll
                                // load asks for the rows after these.
                                pagingOffset += pageLimit
                            } else {
                                // An empty first page clears any old rows kept during a refresh
                                // and shows the no-result text.
                                profilesAdapter?.clearItems()
                                view!!.findViewById<TextView>(ViewIds.no_result_text_view).visibility = View.VISIBLE
                            }
                        }
                        "SESSION_EXPIRED" -> {
                            Toast.makeText(mContext, getString(R.string.invalid_session_token_alert), Toast.LENGTH_LONG).show()
                            // Returns before the shared cleanup below, leaving the logout to take
                            // over the screen.
                            LogoutHelper.logout(requireActivity())
                            return
                        }
                        else -> {
                            // During a refresh that still has old rows, the error view stays
                            // hidden so the list remains usable; otherwise it shows with its retry
                            // button.
                            if (items.isNotEmpty() && isRefreshing) {
                                view!!.findViewById<SimpleErrorView>(ViewIds.simple_error_view).hide()
                            } else {
                                view!!.findViewById<SimpleErrorView>(ViewIds.simple_error_view).show()
                            }
                            Toast.makeText(mContext, payload, Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                stopRefreshing()
                requesting = false
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                // Transport errors follow the same error-view rule as unknown codes, and also hide
                // the centered progress bar.
                NetworkManager.getInstance(mContext).showError(mContext, error)

                stopRefreshing()
                view!!.findViewById<ProgressBar>(ViewIds.centered_progress_bar).visibility = View.GONE
                if (items.isNotEmpty() && isRefreshing) {
                    view!!.findViewById<SimpleErrorView>(ViewIds.simple_error_view).hide()
                } else {
                    view!!.findViewById<SimpleErrorView>(ViewIds.simple_error_view).show()
                }

                requesting = false
            }
        }) {
            // The token is read when Volley sends the request and is sent in a header named Token.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Token"] = sessionUserData!!.jwtToken!!
                headers["User-Agent"] = UserAgentProvider.userAgent()
                return headers
            }
        }
        request.setTag(requestTag)
        // The first attempt times out after 27 s; Volley retries once, growing the timeout by
        // 27000 × 1.0 to 54 s.
        val retryPolicy = DefaultRetryPolicy(27000, 1, 1.0f)
        request.setRetryPolicy(retryPolicy)
        requestQueue!!.add(request)
    }

    /**
     * Uses the same URL, offset and page size as fetchProfiles but appends rows; the loading row
     * was added by the scroll listener.
     */
    private fun loadNextPage() {
        if (reachedEnd) {
            return
        }
        requesting = true
        val url = ("https://www.app.example/api/rest/v1/users/read_latest.php?&start_paging=" + pagingOffset
                + "&limit_paging=" + pageLimit
                + "&session_user_id=" + sessionUserData!!.id)
        val request = object : JsonObjectRequest(Request.Method.GET, url, null, object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                // Removed before any branch, so the loading row goes away whatever the server
                // answers.
                profilesAdapter?.removeLoadingItem()
                try {
                    val payload = response.getString("message")
                    val responseCode = response.getString("validationCode")
                    when (responseCode) {
                        "NO_ERROR" -> {
                            val collectionType = ProfileRefreshTypeToken().type
                            val list = Gson().fromJson<ArrayList<ProfileData>>(response.getString("data"), collectionType)
                            if (list == null) {
                                resetLoadFlags()
                                return
                            }
                            if (list.size > 0) {
                                profilesAdapter?.appendItems(list)
                                pagingOffset += pageLimit
                            } else {
                                // An empty page ends paging until a refresh or reset clears
                                // reachedEnd.
                                reachedEnd = true
                            }
                        }
                        "SESSION_EXPIRED" -> {
                            Toast.makeText(mContext, getString(R.string.invalid_session_token_alert), Toast.LENGTH_LONG).show()
                            LogoutHelper.logout(requireActivity())
                            return
                        }
                        else -> {
                            Toast.makeText(mContext, payload, Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // Re-enables arming for the next scroll, whatever the outcome.
                resetLoadFlags()
                requesting = false
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                NetworkManager.getInstance(mContext).showError(mContext, error)

                resetLoadFlags()
                profilesAdapter?.removeLoadingItem()

                requesting = false
            }
        }) {
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Token"] = sessionUserData!!.jwtToken!!
                headers["User-Agent"] = UserAgentProvider.userAgent()
                return headers
            }
        }
        request.setTag(requestTag)
        val retryPolicy = DefaultRetryPolicy(27000, 1, 1.0f)
        request.setRetryPolicy(retryPolicy)
        requestQueue!!.add(request)
    }

    /**
     * Runs on a swipe. refreshing blocks scroll paging, and the old rows stay until fetchProfiles
     * replaces them.
     */
    private fun refreshList() {
        if (!view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipe_to_refresh_layout).isRefreshing) {
            view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipe_to_refresh_layout).setRefreshing(true)
        }
        refreshing = true
        // A next page still pending would append rows of the old list after the reset.
        requestQueue?.cancelAll(requestTag)
        canFetchNext = true
        pendingScrollLoad = false
        reachedEnd = false
        pagingOffset = 0
        fetchProfiles(resetFirst = false, isRefreshing = true)
    }

    /**
     * Full reset of paging state and rows, used before an initial or retry load; the adapter is
     * notified only if rows were present.
     */
    private fun resetList() {
        refreshing = false
        pendingScrollLoad = false
        canFetchNext = true
        reachedEnd = false
        pagingOffset = 0
        if (items.size > 0) {
            items.clear()
            profilesAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Leaves reachedEnd and pagingOffset alone, so only arming is restored and paging continues
     * from where it stopped.
     */
    private fun resetLoadFlags() {
        pendingScrollLoad = false
        canFetchNext = true
    }

    /**
     * Checks for a view first, since responses may arrive without one, then re-enables the swipe
     * layout that fetchProfiles disabled.
     */
    private fun stopRefreshing() {
        refreshing = false
        if (view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_to_refresh_layout) != null) {
            view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipe_to_refresh_layout).setRefreshing(false)
            if (!view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipe_to_refresh_layout).isEnabled) {
                view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipe_to_refresh_layout).isEnabled = true
            }
        }
    }

    override fun onErrorViewShown() {
    }

    override fun onErrorViewHidden() {
    }

    /**
     * Retry does the same full reset and reload as the initial load.
     */
    override fun onRetryClicked() {
        fetchProfiles(resetFirst = true, isRefreshing = false)
    }

    override fun onProfileClicked(profileData: ProfileData, v: View) {
        // Opens the tapped member's profile by its id.
        Navigator.openProfile(requireActivity(), profileData.id, true)
    }
}
