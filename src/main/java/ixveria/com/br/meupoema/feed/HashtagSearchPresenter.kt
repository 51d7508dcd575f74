/*
 * Runs a paged hashtag search through SearchService.searchPoems and reports each outcome to a
 * FavoritePoemsView. searchHashtag cancels any pending request, resets the shared FeedParams and
 * fetches the first page, while loadMoreHashtag fetches the next page from the offset held in
 * feedParams.feedCount. The scroll listener, installed with attach, arms loading when the user
 * drags and calls onFavoritePoemsEndReached on the view once the last item is on screen. The
 * request callbacks and the listener all read and write the same FeedParams flags, and detach
 * cancels the last request and drops the view so later callbacks reach nothing.
 */
package ixveria.com.br.meupoema.feed

import android.content.Context
import android.net.Uri
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.SearchService
import ixveria.com.br.meupoema.callbacks.FavoritePoemsView
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.FeedParams
import ixveria.com.br.meupoema.models.response.PoemListResponse

class HashtagSearchPresenter(
    private var context: Context,
    private var view: FavoritePoemsView?,
    private val sessionUserData: SessionUser
) {

    /**
     * Holds only the most recent request, and each search or load-more replaces it. It stays
     * uninitialized until the first request, which is why detach and searchHashtag check
     * isInitialized.
     */
    private lateinit var call: Call<PoemListResponse>
    private val feedParams: FeedParams = FeedParams()
    private val service = ApiClient.createService(SearchService::class.java)

    private val scrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            // Loading is armed only when a drag starts, the previous request has finished, and
            // feedCount has reached at least one page size. A successful page reaches that by
            // adding feedCountLimit to feedCount.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                if (feedParams.isLoadingMoreFinished && feedParams.feedCount >= feedParams.feedCountLimit) {
                    feedParams.isLoadingMore = true
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            if(feedParams.isRefreshing) return

            val llm = recyclerView.layoutManager as LinearLayoutManager?
            if (llm != null) {
                val visibleItemCount = llm.childCount
                val totalItemCount = llm.itemCount
                val pastVisibleItems = llm.findFirstVisibleItemPosition()

                if (feedParams.isLoadingMore && !feedParams.noMoreResults) {
                    // The end is reached when the first visible index plus the visible child count
                    // equals the item total, e.g. first visible 15 with 5 children in a 20-item
                    // list gives 20 == 20. Both flags are cleared before the view is notified, so
                    // further scroll events stay silent until a response callback sets
                    // isLoadingMoreFinished back to true.
                    if (pastVisibleItems + visibleItemCount == totalItemCount) {

                        // End has been reached
                        feedParams.isLoadingMore = false
                        feedParams.isLoadingMoreFinished = false
                        view?.onFavoritePoemsEndReached(recyclerView)
                    }
                }
            }
        }
    }

    fun detach() {
        // Cancelling makes Retrofit run onFailure with isCanceled true, and both failure callbacks
        // of this class return early in that case.
        if (::call.isInitialized) call.cancel()
        view = null
    }

    private fun addHashAtStart(searchString: String): String {
        if (!searchString.startsWith("#")) {
            return "#$searchString"
        }
        return searchString
    }

    fun searchHashtag(searchString: String?, page: Int, userFilter: Int) {
        // A page still pending for the previous search must not land in this one.
        if (::call.isInitialized) call.cancel()
        feedParams.reset()
        view?.onPageLoaded(page)

        var searchStr = searchString!!
        searchStr = addHashAtStart(searchStr)
        // Example: "#meu poema" is percent-encoded to "%23meu%20poema", and the next replace
        // restores the literal '#' to give "#meu%20poema".
        searchStr = Uri.encode(searchStr)
        searchStr = searchStr.replace("%23", "#")
        searchStr = searchStr.replace(" ".toRegex(), "%20")

        val options = HashMap<String, String>()
        options["search_string"] = searchStr
        options["filter"] = userFilter.toString()
        options["start_paging"] = feedParams.feedCount.toString()
        options["limit_paging"] = feedParams.feedCountLimit.toString()
        options["session_user_id"] = sessionUserData.id.toString()

        val jwtToken = sessionUserData.jwtToken
        call = service.searchPoems(jwtToken, options)

        call.enqueue(object : Callback<PoemListResponse> {
            override fun onResponse(call: Call<PoemListResponse>, response: Response<PoemListResponse>) {
                // The view's paging state is reset on every response, successful or not, before
                // any result or warning is shown.
                view?.onPagingReset()
                if (response.isSuccessful) {
                    val data = response.body()
                    if (data != null) {
                        val validationCode = data.validationCode

                        if (validationCode != "NO_ERROR") {
                            // A validation failure shows the response's message as a warning and
                            // leaves the offset where it was.
                            view?.showFavoritesWarning(data.message!!)
                        } else {
                            // Advancing by one page size moves the next loadMoreHashtag offset
                            // past this page, e.g. from 0 to 10 with a limit of 10.
                            feedParams.feedCount += feedParams.feedCountLimit
                            view?.showFavoritePoems(data)
                        }

                    } else {
                        val text = context.getString(R.string.unknow_error_when_loading_feed, "NULL_BODY")
                        view?.showFavoritesWarning(text)
                    }
                } else {
                    val text = context.getString(R.string.unknow_error_when_loading_feed, "RESPONSE_UNSUCCESSFUL")
                    view?.showFavoritesWarning(text)
                }

                // All three flags are cleared on every response path, so the listener can arm the
                // next load-more on the following drag.
                feedParams.isRefreshing = false
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }

            override fun onFailure(call: Call<PoemListResponse>, t: Throwable) {
                // Cancelled by a newer search or by detach: nothing to report.
                if (call.isCanceled) return
                view?.onPagingReset()
                val text = context.getString(R.string.unknow_error_when_loading_feed, "RESPONSE_FAIL")
                view?.showFavoritesError(text)

                feedParams.isRefreshing = false
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
                // feedCount is restored from tempFeedCount only when page is 2. For any other page
                // the offset keeps its current value.
                feedParams.feedCount = if (page == 2) feedParams.tempFeedCount else feedParams.feedCount
            }
        })
    }


    fun attach(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(scrollListener)
    }

    /**
     * Builds the same query as searchHashtag but does not reset FeedParams, so start_paging
     * continues from the offset advanced by earlier successful pages. The new call replaces the
     * stored one, so detach cancels this request.
     */
    fun loadMoreHashtag(searchString: String?, userFilter: Int) {
        var searchStr = searchString!!
        searchStr = addHashAtStart(searchStr)
        searchStr = Uri.encode(searchStr)
        searchStr = searchStr.replace("%23", "#")
        searchStr = searchStr.replace(" ".toRegex(), "%20")

        val options = HashMap<String, String>()
        options["search_string"] = searchStr
        options["filter"] = userFilter.toString()
        options["start_paging"] = feedParams.feedCount.toString()
        options["limit_paging"] = feedParams.feedCountLimit.toString()
        options["session_user_id"] = sessionUserData.id.toString()

        val jwtToken = sessionUserData.jwtToken
        call = service.searchPoems(jwtToken, options)

        call.enqueue(object : Callback<PoemListResponse> {
            override fun onResponse(call: Call<PoemListResponse>, response: Response<PoemListResponse>) {
                if (response.isSuccessful) {
                    val data = response.body()
                    if (data != null) {
                        val validationCode = data.validationCode

                        if (validationCode != "NO_ERROR") {
                            view?.showFavoritesEmpty(data.message!!)
                        } else {
                            val list = data.data

                            // An empty page sets noMoreResults, which stops the scroll listener
                            // from signalling the end again. feedCount still advances by one page.
                            if (list!!.isEmpty()) feedParams.noMoreResults = true

                            feedParams.feedCount += feedParams.feedCountLimit
                            view?.appendFavoritePoems(data)
                        }
                    } else {
                        val text = context.getString(R.string.unknow_error_when_loading_more, "NULL_BODY")
                        view?.showFavoritesEmpty(text)
                    }
                } else {
                    val text = context.getString(R.string.unknow_error_when_loading_more, "RESPONSE_UNSUCCESSFUL")
                    view?.showFavoritesEmpty(text)
                }
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }

            override fun onFailure(call: Call<PoemListResponse>, t: Throwable) {
                if (call.isCanceled) return
                val text = context.getString(R.string.unknow_error_when_loading_more, "RESPONSE_FAIL")
                view?.showFavoritesMessage(text)

                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }
        })
    }
}
