/*
 * Loads a feed of poems mixed with ad suggestions page by page from a Volley GET endpoint and
 * feeds them to a PoemsPagerView, with a scroll listener that signals when the bottom of the list
 * is reached. attach must run first to store the base endpoint and hook the listener. The listener
 * and loadPage share state through flags: loading arms an end-of-list check, pagingEnabled blocks
 * repeats until a response arrives, refreshing suppresses scroll checks, and endReached stops
 * paging after an empty page. offset moves forward by pageLimit after each non-empty page.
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
import ixveria.com.br.meupoema.callbacks.PoemsPagerView
import ixveria.com.br.meupoema.models.AdSuggestion
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.network.NetworkManager
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.UserAgentProvider

class PoemPagingPresenter(private val context: Context, private var view: PoemsPagerView?, private val sessionUserData: SessionUser) {

    private val TAG = PoemPagingPresenter::class.java.simpleName

    private val requestQueue: RequestQueue? = NetworkManager.getInstance(context).requestQueue

    private var loading: Boolean = false

    private var endReached: Boolean = false

    var refreshing = false
        private set

    var requestStarted = false
        private set

    private var endPoint: String? = null

    /**
     * This is the start index sent as start_paging; with pageLimit 12 it goes 0, 12, 24 as
     * non-empty pages arrive.
     */
    var offset: Int = 0

    var previousOffset: Int = 0
        private set

    val pageLimit = 12

    var pagingEnabled = true
        private set

    init {
        previousOffset = offset
    }

    private val scrollListener = object: RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            // Paging is armed only after at least one non-empty page has moved offset to pageLimit
            // or beyond, and not while a triggered request is pending, since pagingEnabled is
            // false then.
            if(pagingEnabled && offset >= pageLimit) {
                loading = true
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
            layoutManager?.let {
                if(refreshing) return
                val visibleItemCount = it.childCount
                val totalItemCount = it.itemCount

                val pastVisibleItems = it.findFirstVisibleItemPosition()

                if (loading && !endReached) {
                    // The last item is on screen when the first visible position plus the visible
                    // count equals the total, e.g. position 5 with 7 children in a list of 12.
                    // Paging then stays off until loadPage's response or error resets it, so
                    // further scrolling does not fire onPoemsPagerEndReached again.
                    if ((visibleItemCount + pastVisibleItems) == totalItemCount) {
                        loading = false
                        pagingEnabled = false
                        view?.onPoemsPagerEndReached(recyclerView)
                    }
                }
            }
        }
    }

    fun destroy(){
        requestQueue?.cancelAll(TAG)
        view = null
    }

    /**
     * Type 1 shares the page error and success paths with refresh, and on response the pager is
     * cleared for it as for type 3.
     */
    fun loadPage(loadType: Int){
        // Loading Type:
        // 2 - Refresh page
        // 3 - Load next page

        if(loadType == 2) {
            refreshing = true
            loading = false
            endReached = false
            // The current offset is saved so a failed refresh can restore it; for example, offset
            // 36 becomes 0 for the request and returns to 36 if the server or network reports an
            // error.
            previousOffset = offset
            offset = 0
        } else {
            view?.onPoemsPageChanged(loadType)
        }

        requestStarted = true

        // The stored endpoint is followed directly by &-joined parameters, so it must already
        // carry a query part.
        val endPoint = this.endPoint + "&start_paging=" + this.offset + "&limit_paging=" + pageLimit +
                "&session_user_id=" + sessionUserData.id + "&app_version_code=" + AppUtils.getVersionCode(context)

        val poemsReq: Request<JSONObject> = object : JsonObjectRequest(Request.Method.GET, endPoint, null, Response.Listener<JSONObject> { response ->

            when(loadType){
                1,3 -> view?.clearPoemsPager()
                2 -> view?.showPoemsPageLoading()
            }

            try{
                val message = response.getString("message")
                val valCode = response.getString("validationCode")

                if(valCode != "NO_ERROR") {
                    offset = if (loadType == 2) previousOffset else offset
                    when(loadType){
                        1, 2 -> view?.showPoemsPageError(message, offset)
                        3 -> view?.showPoemsPagerError(message)
                    }
                } else {
                    // The data field is read as a string and parsed to a MixedFeed, whose poems
                    // and adsList are then decoded again into lists with TypeTokens.
                    val mixedFeedJson = response.getString("data")

                    val mixedFeed = Gson().fromJson(mixedFeedJson, AdSuggestion.MixedFeed::class.java)


                    val poemListType = object : TypeToken<List<Poem?>?>() {}.type

                    val gson = Gson()

                    val poems: ArrayList<Poem>? = gson.fromJson<ArrayList<Poem>>(mixedFeed.poems, poemListType)

                    val adsListType = object : TypeToken<List<AdSuggestion?>?>() {}.type

                    val adSuggestionList = Gson().fromJson<ArrayList<Any>>(mixedFeed.adsList, adsListType)

                    when(loadType) {
                        1,2 -> if (poems == null) {
                            view?.showPoemsPageError("Erro inesperado! Lista de poemas vazia...", offset)
                        } else {
                            if (poems.size > 0) {
                                view?.showPoemsPage(poems, adSuggestionList)
                                this.offset += this.pageLimit
                            } else {
                                view?.hidePoemsPageLoading()
                            }
                        }
                        3 -> {
                            if (poems == null) {
                                loading = false
                                pagingEnabled = true
                                view?.showPoemsPagerError("Erro inesperado! Lista de poemas vazia...")
                            } else {
                                // An empty next page is still passed to appendPoemsPage, then
                                // marks endReached so loadNextPage and the scroll listener stop
                                // until a refresh clears it.
                                view?.appendPoemsPage(poems, adSuggestionList)
                                if(poems.size > 0) {
                                    this.offset += this.pageLimit
                                } else {
                                    endReached = true
                                }
                            }
                        }
                    }
                }

            }catch (e: JSONException){
                e.printStackTrace()
            }

            // These resets sit after the try, so they also run when a JSONException is caught and
            // the page is left unhandled.
            refreshing = false
            loading = false
            pagingEnabled = true

            requestStarted = false
        }, Response.ErrorListener { error ->
            offset = if(loadType == 2) previousOffset else offset
            when(loadType){
                1, 2 -> view?.onPoemsPageLoadFailed(error, offset)
                3 -> view?.onPoemsLoadFailed(error)
            }
            refreshing = false
            loading = false
            pagingEnabled = true

            requestStarted = false
        }){
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Token"] = sessionUserData.jwtToken
                headers["User-Agent"] = UserAgentProvider.userAgent()
                return headers
            }
        }

        // The tag lets destroy cancel every queued request tagged with this class name.
        poemsReq.tag = TAG
        // Each attempt gets a 27000 ms timeout with Volley's default retry count and backoff
        // multiplier.
        poemsReq.retryPolicy = DefaultRetryPolicy(27000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue?.add(poemsReq)
    }

    fun loadNextPage(){
        if(endReached) return
        loadPage(3)
    }

    fun attach(recyclerView: RecyclerView, endPoint: String){
        this.endPoint = endPoint
        recyclerView.addOnScrollListener(scrollListener)
    }
}
