/*
 * Runs a paged poem search against SearchService and hands each page to a PoemSearchView. search()
 * resets the shared FeedParams, requests the first page and replaces the list. The scroll listener
 * that attach() adds watches the RecyclerView and tells the view when the list end is reached.
 * loadMore() then fetches the next slice at the offset held in feedParams.feedCount. Both requests
 * store their Call in one field, so detach() can cancel the latest one and drop the view, after
 * which every view call is a no-op.
 */
package ixveria.com.br.meupoema.feed

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.SearchService
import ixveria.com.br.meupoema.callbacks.PoemSearchView
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.FeedParams
import ixveria.com.br.meupoema.models.response.PoemListResponse

class PoemFeedPresenter(private val context: Context, private var view: PoemSearchView?,
                        private val sessionUserData: SessionUser) {

    /**
     * Holds only the most recently enqueued request, because search and loadMore both overwrite
     * it, so detach and the next search cancel just that one.
     */
    private var call: Call<PoemListResponse>? = null
    private val api = ApiClient.createService(SearchService::class.java)
    /**
     * Paging state shared by the request callbacks and the scroll listener: feedCount is the next
     * offset, and the isLoadingMore / isLoadingMoreFinished pair lets the listener re-arm only
     * after the previous load-more has finished.
     */
    private val feedParams: FeedParams = FeedParams()

    /**
     * With view null, callbacks still pending show nothing, and a cancelled call's onFailure
     * returns early.
     */
    fun detach() {
        call?.cancel()
        view = null
    }

    fun search(searchString: String?, page: Int, filter: Int) {
        // A page still pending for the previous search must not land in this one.
        call?.cancel()
        // Reset comes before the params are built, so start_paging is taken from the fresh state
        // rather than from the offset left by earlier pages.
        feedParams.reset()
        view?.onPageLoaded(page)

        val params = HashMap<String, String>()
        // searchString must be non-null here, or the !! throws before any request is made.
        params["search_string"] = searchString!!
        params["filter"] = filter.toString()
        params["start_paging"] = feedParams.feedCount.toString()
        params["limit_paging"] = feedParams.feedCountLimit.toString()
        params["session_user_id"] = sessionUserData.id.toString()
        val jwtToken = sessionUserData.jwtToken

        call = api.searchPoemList(jwtToken, params)
        // Retrofit on Android delivers these callbacks on the main thread, the same thread the
        // scroll listener runs on, so feedParams is never touched from two threads at once.
        call!!.enqueue(object : Callback<PoemListResponse> {
            override fun onResponse(call: Call<PoemListResponse>, response: Response<PoemListResponse>) {
                view?.onPagingReset()

                if (response.isSuccessful) {
                    val responseBody = response.body()

                    if (responseBody != null) {
                        when (responseBody.validationCode) {
                            "NO_ERROR" -> {
                                // Advances the offset by one page: for example, feedCount 0 with
                                // feedCountLimit 10 becomes 10, so the next loadMore starts at
                                // item 10.
                                feedParams.feedCount += feedParams.feedCountLimit
                                view?.showPoemSearchResults(response.body()!!, page)
                            }

                            else -> view?.showPoemSearchWarning(responseBody.message
                                ?: context.getString(R.string.unknow_error_when_loading_feed, responseBody.validationCode))
                        }

                    } else {
                        val errorMessage =
                            context.getString(R.string.unknow_error_when_loading_feed, "NULL_BODY")
                        view?.showPoemSearchWarning(errorMessage)
                    }

                } else {
                    val errorMessage =
                        context.getString(R.string.unknow_error_when_loading_feed, "RESPONSE_UNSUCCESSFUL")
                    view?.showPoemSearchWarning(errorMessage)
                }

                // Cleared for every response outcome, so the scroll listener stops ignoring events
                // and a later drag can re-arm load-more.
                feedParams.isRefreshing = false
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }

            override fun onFailure(call: Call<PoemListResponse>, t: Throwable) {
                // Cancelled by a newer search or by detach: nothing to report.
                if (call.isCanceled) return
                view?.onPagingReset()
                val errorMessage = context.getString(R.string.unknow_error_when_loading_feed, "RESPONSE_FAIL")
                view?.showPoemSearchEmpty(errorMessage)

                feedParams.isRefreshing = false
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true

                // When page is 2 the offset falls back to tempFeedCount; any other page keeps the
                // current feedCount.
                feedParams.feedCount = if (page == 2) {
                    feedParams.tempFeedCount
                } else {
                    feedParams.feedCount
                }
            }
        })
    }

    /**
     * Without this registration onPoemSearchEndReached is never sent, and paging never starts from
     * scrolling.
     */
    fun attach(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(scrollListener)
    }


    /**
     * Two-step trigger: a drag arms loading in onScrollStateChanged, then reaching the last item
     * fires it once in onScrolled and disarms it until the request completes.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            if (feedParams.isRefreshing) {
                return
            }

            val layoutManager = recyclerView.layoutManager as LinearLayoutManager?

            if (layoutManager != null) {
                val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                val itemCount = layoutManager.itemCount
                val visibleItemCount = layoutManager.childCount

                // The end counts as reached when the visible window touches the last item, for
                // example first visible 15 plus 5 children equals an itemCount of 20;
                // noMoreResults blocks this once an empty page has come back.
                if (feedParams.isLoadingMore &&
                    !feedParams.noMoreResults &&
                    firstVisiblePosition + visibleItemCount == itemCount) {
                    // Both flags are cleared before the view is notified, so further scroll events
                    // fail the isLoadingMore check and cannot fire a second request while this one
                    // runs.
                    feedParams.isLoadingMore = false
                    feedParams.isLoadingMoreFinished = false
                    view?.onPoemSearchEndReached(recyclerView)

                }
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                if (feedParams.isLoadingMoreFinished) {
                    // Load-more is armed only once a full page has been counted; for example, with
                    // feedCountLimit 10, a feedCount below 10 never enables it.
                    if (feedParams.feedCount >= feedParams.feedCountLimit) {
                        feedParams.isLoadingMore = true //Ready to load more
                    }
                }
            }
        }
    }

    /**
     * Does not reset feedParams and continues from feedCount as advanced by the previous
     * successful page.
     */
    fun loadMore(searchString: String?, filter: Int) {
        val params = HashMap<String, String>()
        params["search_string"] = searchString!!
        params["filter"] = filter.toString()
        params["start_paging"] = feedParams.feedCount.toString()
        params["limit_paging"] = feedParams.feedCountLimit.toString()
        params["session_user_id"] = sessionUserData.id.toString()
        val jwtToken = sessionUserData.jwtToken

        call = api.searchPoemList(jwtToken, params)
        call!!.enqueue(object : Callback<PoemListResponse> {
            override fun onResponse(call: Call<PoemListResponse>, response: Response<PoemListResponse>) {
                if (response.isSuccessful) {
                    val responseBody = response.body()

                    if (responseBody != null) {
                        when (responseBody.validationCode) {
                            "NO_ERROR" -> {
                                // An empty page marks the end of results; data must be present
                                // when the code is NO_ERROR, or the !! throws.
                                val noMoreResults = responseBody.data!!.isEmpty()

                                if (noMoreResults) {
                                    feedParams.noMoreResults = true
                                }

                                // The offset advances even on an empty page, while noMoreResults
                                // keeps the listener from asking again.
                                feedParams.feedCount += feedParams.feedCountLimit
                                view?.appendPoemSearchResults(response.body()!!)
                            }

                            else -> view?.showPoemSearchError(responseBody.message.toString())
                        }

                    } else {
                        val errorMessage =
                            context.getString(R.string.unknow_error_when_loading_more, "NULL_BODY")
                        view?.showPoemSearchError(errorMessage)
                    }

                } else {
                    val errorMessage =
                        context.getString(R.string.unknow_error_when_loading_more, "RESPONSE_UNSUCCESSFUL")
                    view?.showPoemSearchError(errorMessage)
                }

                // Success and error both re-enable the drag that arms the next load-more.
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }

            override fun onFailure(call: Call<PoemListResponse>, t: Throwable) {
                // A cancelled load-more leaves the flags as the listener set them, so
                // isLoadingMoreFinished stays false.
                if (call.isCanceled) return
                val message = context.getString(R.string.unknow_error_when_loading_more, "RESPONSE_FAIL")
                view?.showPoemSearchMessage(message)
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }
        })
    }
}
