/*
 * Loads a poem feed page by page from an HTTP endpoint through Volley. attachTo stores the URL
 * prefix and installs a scroll listener, and it must run before loadFeed. When the last item
 * becomes visible, the listener tells the view the end was reached. loadMore then requests the
 * next page as mode 3. The scroll listener and the response callbacks share the flags refreshing,
 * loadMorePending, ready and endReached. Every response or error path clears refreshing and
 * loadMorePending and sets ready at its end. detach cancels this pager's queued requests and drops
 * the view.
 */
package ixveria.com.br.meupoema.feed

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import ixveria.com.br.meupoema.models.AdSuggestion
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.AdSuggestion.MixedFeed
import ixveria.com.br.meupoema.network.NetworkManager
import ixveria.com.br.meupoema.callbacks.PoemListView
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.UserAgentProvider

class PoemFeedPager(
    private val context: Context,
    private var feedView: PoemListView?,
    private val sessionUserData: SessionUser
) {
    /**
     * Start index sent with the next request; it grows by pageSize after each non-empty page (0,
     * 12, 24…) and is zeroed by a refresh.
     */
    var pagingOffset = 0
    /**
     * Set by a scroll-state change and consumed by onScrolled when the last item is visible, so
     * one scroll gesture triggers at most one end-reached call.
     */
    private var loadMorePending = false
    var refreshing = false
        private set

    /**
     * Cleared when the end is reached and set again only when a response or error arrives, so
     * scroll-state changes cannot re-arm loading while a page is in flight.
     */
    var ready = true
        private set
    /**
     * Running sum of vertical scroll deltas, counted only while not refreshing; nothing here
     * resets it.
     */
    var scrollDistance = 0

    val pageSize = 12
    /**
     * Shared queue; every request is tagged with `tag` so that detach can cancel them together.
     */
    private val requestQueue: RequestQueue? = NetworkManager.getInstance(context).requestQueue
    private var endPoint: String? = null

    private val tag: String = PoemFeedPager::class.java.simpleName
    private var endReached = false
    /**
     * Holds the offset a refresh replaced, so a failed refresh can put it back.
     */
    var previousOffset = pagingOffset
        private set

    private val scrollListener: RecyclerView.OnScrollListener = object: RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (ready) {
                // Arms paging only after at least one full page was counted: with pageSize 12 the
                // offset must already be 12 or more.
                if (pagingOffset >= pageSize) loadMorePending = true
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Scroll events during a refresh neither add distance nor trigger paging.
            if (refreshing) return
            scrollDistance += dy
            (recyclerView.layoutManager as LinearLayoutManager?)?.let {
                val pastVisibleItems = it.findFirstVisibleItemPosition()
                val totalItemCount = it.getItemCount()
                val visibleItemCount =  it.getChildCount()
                if (loadMorePending && !endReached) {
                    // End test, e.g. first visible position 8 plus 4 attached children equals 12
                    // items in total.
                    if ((pastVisibleItems + visibleItemCount) == totalItemCount) {
                        loadMorePending = false
                        ready = false
                        feedView?.onPoemListEndReached(recyclerView)
                    }
                }
            }
        }
    }

    fun detach() {
        // Cancels every request carrying this pager's tag, so no callback from them runs.
        requestQueue?.cancelAll(tag)
        feedView = null
    }

    fun attachTo(recyclerView: RecyclerView, endPoint: String) {
        this.endPoint = endPoint
        recyclerView.addOnScrollListener(scrollListener)
    }

    fun loadMore() {
        // endReached is set once a mode-3 page comes back empty, so no further page is requested.
        if (endReached) return
        loadFeed(3)
    }

    // mode 2 restarts paging from the first page, mode 3 loads the next page
    fun loadFeed(mode: Int) {
        // Refresh resets the end and pending flags and saves the old offset before zeroing it.
        if (mode == 2) {
            refreshing = true
            loadMorePending = false
            endReached = false
            previousOffset = pagingOffset
            pagingOffset = 0
        } else {
            // Modes other than 2 require a non-null view here, so loadFeed must not run after
            // detach.
            feedView!!.onPoemListPageChanged(mode)
        }
        // endPoint is concatenated as is, so it must end where a query parameter can follow; with
        // offset 24 the query reads "start_paging=24&limit_paging=12&…".
        val url = endPoint + "start_paging=" + pagingOffset + "&limit_paging=" + pageSize + "&session_user_id=" + sessionUserData.id + "&app_version_code=" + AppUtils.getVersionCode(context)
        val request = object : JsonObjectRequest(
            Request.Method.GET, url, null,
            Response.Listener { response: JSONObject ->
                if (mode == 1 || mode == 3) {
                    feedView!!.clearPoemList()
                } else if (mode == 2) {
                    feedView!!.showPoemListLoading()
                }
                try {
                    val message = response.getString("message")
                    // The service reports its outcome in validationCode; any code other than the
                    // two handled ones shows the service's message.
                    when(response.getString("validationCode")) {
                        "SESSION_EXPIRED" -> {
                            feedView!!.onPoemListSessionExpired()
                        }
                        "NO_ERROR" -> {
                            // "data" is itself a JSON string, and its poems, ads and
                            // profile-suggestion fields are parsed again as separate lists.
                            val mixedFeed = Gson().fromJson(
                                response.getString("data"), MixedFeed::class.java)
                            val type = object: TypeToken<List<Poem?>?>(){}.type
                            val poems = Gson().fromJson<ArrayList<Poem>>(mixedFeed.poems, type)
                            val adType = object: TypeToken<List<AdSuggestion?>?>(){}.type
                            val adSuggestions = Gson().fromJson<ArrayList<Any>>(mixedFeed.adsList, adType)

                            val profileSuggestionListType = object : TypeToken<List<ProfileData?>?>() {}.type
                            val profileSuggestions = Gson().fromJson<ArrayList<ProfileData>>(
                                mixedFeed.profileSuggestions,
                                profileSuggestionListType
                            )
                            val latestPoemId = mixedFeed.latestPoemId
                            when(mode) {
                                // For a first load or refresh, a non-empty page is shown and
                                // advances the offset. An empty list shows profile suggestions
                                // instead, and a null list shows a fixed message.
                                1, 2 -> {
                                    if (poems == null) {
                                        feedView!!.showPoemListMessage("Erro inesperado! Lista de poemas vazia...")
                                    } else if (poems.isNotEmpty()) {
                                        feedView!!.showPoemListPage(poems, adSuggestions, latestPoemId)
                                        pagingOffset += pageSize
                                    } else {
                                        feedView!!.showPoemList(profileSuggestions)
                                    }
                                }
                                3 -> {
                                    if (poems == null) {
                                        loadMorePending = false
                                        ready = true
                                        feedView?.showPoemListError("Erro inesperado! Lista de poemas vazia...")
                                    } else {
                                        // Even an empty page is appended; emptiness then marks the
                                        // end of the feed.
                                        feedView!!.appendPoemListPage(
                                            poems, adSuggestions, latestPoemId
                                        )
                                        if (poems.isNotEmpty()) {
                                            pagingOffset += pageSize
                                        } else {
                                            endReached = true
                                        }
                                    }
                                }
                            }
                        }
                        else -> {
                            // a failed refresh restores the offset it replaced
                            pagingOffset = if (mode == 2) previousOffset else pagingOffset
                            when(mode) {
                                1, 2 -> {
                                    feedView!!.showPoemListMessage(message)
                                }
                                3 -> {
                                    feedView!!.showPoemListError(message)
                                }
                            }
                        }
                    }
                } catch (e: JSONException) {
                    // A malformed response is only logged; the flags below are still reset.
                    e.printStackTrace()
                }
                refreshing = false
                loadMorePending = false
                ready = true
            },
            Response.ErrorListener { error ->
                pagingOffset = if (mode == 2) previousOffset else pagingOffset
                when (mode) {
                    1, 2 -> {
                        feedView!!.onPoemListFailed(error)
                    }
                    3 -> {
                        feedView!!.onPoemListRequestFailed(error)
                    }
                }
                refreshing = false
                loadMorePending = false
                ready = true
            }) {
            // Each attempt sends the session's JWT in a "Token" header along with the app's user
            // agent.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                val token = sessionUserData.jwtToken
                headers["Token"] = token
                headers["User-Agent"] = UserAgentProvider.userAgent()
                return headers
            }
        }
        request.tag = tag
        // Allows 27 seconds per attempt, with Volley's default retry count and backoff multiplier.
        request.retryPolicy = DefaultRetryPolicy(
            27000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue!!.add(request)
    }
}
