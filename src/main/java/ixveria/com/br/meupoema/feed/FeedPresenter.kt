/*
 * Loads the session user's liked poems page by page through a Retrofit service and reports each
 * outcome to the feed view. refreshFeed resets the paging state and fetches a first page.
 * loadMoreFeed fetches the next page from the current offset. The scroll listener, attached by
 * addScrollListener, arms loading when a drag starts and calls view.onFeedEndReached once the end
 * of the list is on screen, leaving the view to ask for more. All paths share the flags and offset
 * in feedParams, and detach cancels the latest request and drops the view so later callbacks reach
 * nothing.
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
import ixveria.com.br.meupoema.api.PoemService
import ixveria.com.br.meupoema.callbacks.PoemFeedView
import ixveria.com.br.meupoema.models.PoemSortOrder
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.FeedParams
import ixveria.com.br.meupoema.models.response.PoemListResponse

/**
 * The view is a nullable var so detach can clear it, and every callback reaches it through view?.
 * so a detached view is skipped; context is used only to build message strings.
 */
class FeedPresenter (private val context: Context, private var view: PoemFeedView?, private val sessionUserData: SessionUser) {

    // Api
    private var call: Call<PoemListResponse>? = null
    /**
     * The one shared paging state: the offset (feedCount), the page size (feedCountLimit) and the
     * flags that gate the scroll listener.
     */
    private val feedParams = FeedParams()
    private val poemService = ApiClient.createService(PoemService::class.java)

    // Feed
    private val scrollListener: RecyclerView.OnScrollListener = FeedScrollListener()

    fun detach() {
        call?.let { call ->
            call.cancel()
        }
        view = null
    }

    /**
     * gotoFeedPosition goes to the view at once, before the request is sent.
     */
    fun refreshFeed (gotoFeedPosition : Int) {
        feedParams.reset()
        view?.onPageLoaded(gotoFeedPosition)

        val requestData = HashMap<String, String>()
        // start_paging is the offset of the first poem to return and limit_paging is how many to
        // return.
        requestData["start_paging"] = feedParams.feedCount.toString()
        requestData["limit_paging"] = feedParams.feedCountLimit.toString()
        requestData["session_user_id"] = sessionUserData.id.toString()

        call = poemService.readLikedPoems(sessionUserData.jwtToken, requestData)
        call!!.enqueue(object : Callback<PoemListResponse> {
            override fun onResponse(call: Call<PoemListResponse>, response: Response<PoemListResponse>) {

                // Runs for every response, before the result is checked, so the view's paging
                // state resets whether or not poems arrive.
                view?.onPagingReset()
                if (response.isSuccessful) {
                    val feedListResult = response.body()!!
                    when (feedListResult.validationCode) {
                        "NO_ERROR" -> {
                            view?.showFeedPoems(feedListResult.data!!)

                            // advance the paging offset by one page
                            feedParams.feedCount += feedParams.feedCountLimit
                        }
                        else -> {
                            view?.showFeedWarning(feedListResult.message)
                        }
                    }
                } else {
                    view?.showFeedWarning(
                        context.getString(
                            R.string.unknow_error_when_loading_feed,
                            "RESPONSE_UNSUCCESSFUL"
                        )
                    )
                }
                // Every outcome ends here: refreshing and loading are cleared, and finished is set
                // to true so the next drag can arm loading again.
                feedParams.isRefreshing = false
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }

            override fun onFailure(call: Call<PoemListResponse>, t: Throwable) {

                view?.onPagingReset()
                view?.showFeedError(
                    context.getString(
                        R.string.unknow_error_when_loading_feed,
                        "RESPONSE_FAIL"
                    )
                )
                feedParams.isRefreshing = false
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }
        })
    }

    fun addScrollListener(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(scrollListener)
    }

    fun loadMoreFeed() {
        val requestData = HashMap<String, String>()

        // Sends the enum's ordinal, so reordering PoemSortOrder changes the value the server
        // receives.
        requestData["filter"] = PoemSortOrder.ORDER_OLD.ordinal.toString()
        requestData["start_paging"] = feedParams.feedCount.toString()
        requestData["limit_paging"] = feedParams.feedCountLimit.toString()
        requestData["session_user_id"] = sessionUserData.id.toString()

        call = poemService.readLikedPoems(sessionUserData.jwtToken, requestData)
        call!!.enqueue(object : Callback<PoemListResponse> {
            override fun onResponse(call: Call<PoemListResponse>, response: Response<PoemListResponse>) {
                if (response.isSuccessful) {
                    val feedListResult = response.body()!!
                    when (feedListResult.validationCode) {
                        "NO_ERROR" -> {
                            val poemListResponses = feedListResult.data!!
                            // An empty page sets noMoreResults, which stops onScrolled from ever
                            // calling onFeedEndReached again; the offset still advances.
                            if (poemListResponses.isEmpty()) {
                                feedParams.noMoreResults = true
                            }
                            feedParams.feedCount += feedParams.feedCountLimit
                            view?.appendFeedPoems(poemListResponses)
                        }
                        else -> {
                            // A validation code other than NO_ERROR goes to showFeedEmpty here,
                            // while refreshFeed reports it through showFeedWarning.
                            view?.showFeedEmpty(feedListResult.message)
                        }
                    }
                } else {
                    view?.showFeedEmpty(
                        context.getString(
                            R.string.unknow_error_when_loading_more,
                            "RESPONSE_UNSUCCESSFUL"
                        )
                    )
                }
                // isRefreshing is left as it is, since only refreshFeed sets and clears it.
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }

            override fun onFailure(call: Call<PoemListResponse>, t: Throwable) {
                view?.showFeedMessage(
                    context.getString(
                        R.string.unknow_error_when_loading_more,
                        "RESPONSE_FAIL")
                )
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }
        })
    }

    private inner class FeedScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Arms loading only when a drag starts, no load is pending, and the offset has reached
            // at least one page; for example, with a limit of 10 and a feedCount of 10 after the
            // first page, it arms.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING &&
                feedParams.isLoadingMoreFinished &&
                feedParams.feedCount >= feedParams.feedCountLimit
            ) {

                feedParams.isLoadingMore = true
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Ignores scrolling while a refresh is running, so the end check cannot fire before
            // the first page is in.
            if (feedParams.isRefreshing) {
                return
            }
            // A layout manager that is not a LinearLayoutManager makes this cast throw, and a
            // missing one skips the check.
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
            if (layoutManager != null) {
                val visibleItems = layoutManager.childCount
                val viewItems = layoutManager.itemCount
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                if (feedParams.isLoadingMore && !feedParams.noMoreResults) {
                    // the last item of the list has been reached
                    if (visibleItems + firstVisibleItem == viewItems) {
                        // Clearing both flags stops a second trigger until the request's callback
                        // sets isLoadingMoreFinished back to true.
                        feedParams.isLoadingMore = false
                        feedParams.isLoadingMoreFinished = false

                        view?.onFeedEndReached(recyclerView)
                    }
                }
            }
        }
    }

}
