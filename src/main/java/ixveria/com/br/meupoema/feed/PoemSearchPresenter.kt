/*
 * Runs a paged category search through SearchService.searchCategory and reports each outcome to a
 * MyPoemsView, sending the search string exactly as given. search resets the shared FeedParams and
 * fetches the first page, and loadMore fetches the next page from the offset in
 * feedParams.feedCount. The scroll listener added by attach arms loading on a drag and calls
 * onMyPoemsEndReached on the view once the last item is visible. The listener and both request
 * callbacks share one FeedParams, and detach cancels the last stored request and clears the view.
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
import ixveria.com.br.meupoema.callbacks.MyPoemsView
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.FeedParams
import ixveria.com.br.meupoema.models.response.PoemListResponse

class PoemSearchPresenter(
    private var context: Context,
    private var view: MyPoemsView?,
    private val sessionUserData: SessionUser
) {

    /**
     * Only the latest request is kept. detach checks isInitialized because no request may have
     * been made yet.
     */
    private lateinit var call: Call<PoemListResponse>
    private val feedParams: FeedParams = FeedParams()
    private val service = ApiClient.createService(SearchService::class.java)

    private val scrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // Arms load-more on a drag only after the last request has finished and feedCount
                // has reached at least one page size.
                if (feedParams.isLoadingMoreFinished && feedParams.feedCount >= feedParams.feedCountLimit) {
                    feedParams.isLoadingMore = true
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // No end-of-list signal is sent while a new search is refreshing.
            if(feedParams.isRefreshing) return

            val llm = recyclerView.layoutManager as LinearLayoutManager?
            if (llm != null) {
                val visibleItemCount = llm.childCount
                val totalItemCount = llm.itemCount
                val pastVisibleItems = llm.findFirstVisibleItemPosition()


                if (feedParams.isLoadingMore && !feedParams.noMoreResults) {
                    // Example: first visible position 30 plus 10 visible children equals a total
                    // of 40, so the end is reached. Both flags are cleared first, so later scroll
                    // events stay silent until a response sets isLoadingMoreFinished again.
                    if (pastVisibleItems + visibleItemCount == totalItemCount) {

                        // End has been reached
                        feedParams.isLoadingMore = false
                        feedParams.isLoadingMoreFinished = false
                        view?.onMyPoemsEndReached(recyclerView)
                    }
                }
            }
        }
    }

    fun detach() {
        if (::call.isInitialized) call.cancel()
        // Once the view is cleared, callbacks of a request that still completes change no screen,
        // since every view call here is null-safe.
        view = null
    }


    fun search(searchString: String?, page: Int, filter: Int) {
        feedParams.reset()
        view?.onPageLoaded(page)

        val options = HashMap<String, String>()
        // Unlike the hashtag search, the string is neither prefixed nor encoded. A null
        // searchString throws here, after the paging state has already been reset.
        options["search_string"] = searchString!!
        options["filter"] = filter.toString()
        options["start_paging"] = feedParams.feedCount.toString()
        options["limit_paging"] = feedParams.feedCountLimit.toString()
        options["session_user_id"] = sessionUserData.id.toString()

        val jwtToken = sessionUserData.jwtToken
        call = service.searchCategory(jwtToken, options)

        call.enqueue(object : Callback<PoemListResponse> {
            override fun onResponse(call: Call<PoemListResponse>, response: Response<PoemListResponse>) {
                view?.onPagingReset()
                if (response.isSuccessful) {
                    val data = response.body()
                    if (data != null) {
                        val validationCode = data.validationCode

                        if (validationCode != "NO_ERROR") {
                            view?.showMyPoemsEmpty(data.message!!)
                        } else {
                            // A successful first page advances the offset by one page size, and
                            // that is what lets the scroll listener arm load-more.
                            feedParams.feedCount += feedParams.feedCountLimit
                            view?.showMyPoems(response.body()!!)
                        }
                    } else {
                        val text = context.getString(R.string.unknow_error_when_loading_feed, "NULL_BODY")
                        view?.showMyPoemsEmpty(text)
                    }
                } else {
                    val text = context.getString(R.string.unknow_error_when_loading_feed, "RESPONSE_UNSUCCESSFUL")
                    view?.showMyPoemsEmpty(text)
                }

                // These flags are reset on every response path, so the next drag can arm another
                // load-more.
                feedParams.isRefreshing = false
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }

            override fun onFailure(call: Call<PoemListResponse>, t: Throwable) {
                view?.onPagingReset()
                val text = context.getString(R.string.unknow_error_when_loading_feed, "RESPONSE_FAIL")
                view?.showMyPoemsMessage(text)

                feedParams.isRefreshing = false
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
                // feedCount is restored from tempFeedCount only when page is 2. Otherwise it keeps
                // its value.
                feedParams.feedCount = if (page == 2) feedParams.tempFeedCount else feedParams.feedCount
            }
        })
    }



    fun attach(recyclerView: RecyclerView){
        recyclerView.addOnScrollListener(scrollListener)
    }

    /**
     * Does not reset FeedParams, so start_paging continues from the offset advanced by earlier
     * pages. Replacing call lets detach cancel this request.
     */
    fun loadMore(searchString: String?, filter: Int){
        val options = HashMap<String, String>()
        options["search_string"] = searchString!!
        options["filter"] = filter.toString()
        options["start_paging"] = feedParams.feedCount.toString()
        options["limit_paging"] = feedParams.feedCountLimit.toString()
        options["session_user_id"] = sessionUserData.id.toString()

        val jwtToken = sessionUserData.jwtToken
        call = service.searchCategory(jwtToken, options)

        call.enqueue(object : Callback<PoemListResponse> {
            override fun onResponse(call: Call<PoemListResponse>, response: Response<PoemListResponse>) {
                if (response.isSuccessful) {
                    val data = response.body()
                    if (data != null) {
                        val validationCode = data.validationCode

                        if (validationCode != "NO_ERROR") {
                            view?.showMyPoemsError(data.message!!)
                        } else {
                            val list = data.data

                            // An empty page sets noMoreResults, after which the scroll listener
                            // stops signalling the end. The offset still advances by one page.
                            if (list!!.isEmpty()) feedParams.noMoreResults = true

                            feedParams.feedCount += feedParams.feedCountLimit
                            view?.appendMyPoems(data)
                        }
                    } else {
                        val text = context.getString(R.string.unknow_error_when_loading_more, "NULL_BODY")
                        view?.showMyPoemsError(text)
                    }
                } else {
                    val text = context.getString(R.string.unknow_error_when_loading_more, "RESPONSE_UNSUCCESSFUL")
                    view?.showMyPoemsError(text)
                }
                // isRefreshing is left as it is. Only the flags that gate the next load-more are
                // restored.
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }

            override fun onFailure(call: Call<PoemListResponse>, t: Throwable) {
                val text = context.getString(R.string.unknow_error_when_loading_more, "RESPONSE_FAIL")
                view?.showMyPoemsWarning(text)
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }
        })
    }
}
