/*
 * Runs a paged people search through SearchService.searchPeople and passes ProfileListResponse
 * pages to a ProfileListView. search() resets the shared FeedParams and replaces the list. The
 * scroll listener added by attach() tells the view when the list end is reached, and loadMore()
 * appends the next slice starting at feedParams.feedCount. The latest Call is kept in one field,
 * so detach() can cancel it and drop the view, leaving later callbacks with nothing to show.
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
import ixveria.com.br.meupoema.callbacks.ProfileListView
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.FeedParams
import ixveria.com.br.meupoema.models.response.ProfileListResponse
import ixveria.com.br.meupoema.type.PostType

class ProfileFeedPresenter(private val context: Context, private var view: ProfileListView?,
                           private val sessionUserData: SessionUser) {

    /**
     * Holds whichever request was enqueued last, so loadMore overwrites the one from search.
     */
    private var call: Call<ProfileListResponse>? = null
    private val api = ApiClient.createService(SearchService::class.java)
    /**
     * Offset and flags read by both the callbacks and the scroll listener; all of them run on the
     * main thread under Retrofit's Android callback executor.
     */
    private val feedParams: FeedParams = FeedParams()

    /**
     * If the call is still pending, cancelling makes Retrofit report onFailure; since view is null
     * by then, only the feedCount adjustment there has any effect.
     */
    fun detach() {
        call?.cancel()
        view = null
    }

    fun search(searchString: String?, page: Int, filter: Int) {
        // Reset comes first, so start_paging is built from the fresh offset instead of one left by
        // earlier load-more pages.
        feedParams.reset()
        view?.onPageLoaded(page)

        val params = HashMap<String, String>()
        // A null searchString throws here, before any request is made.
        params["search_string"] = searchString!!
        params["filter"] = filter.toString()
        params["start_paging"] = feedParams.feedCount.toString()
        params["limit_paging"] = feedParams.feedCountLimit.toString()
        params["session_user_id"] = sessionUserData.id.toString()
        val jwtToken = sessionUserData.jwtToken

        call = api.searchPeople(jwtToken, params)
        call!!.enqueue(object : Callback<ProfileListResponse> {
            override fun onResponse(call: Call<ProfileListResponse>, response: Response<ProfileListResponse>) {
                // Runs for every response, successful or not, before the result or error is shown.
                view?.onPagingReset()

                if (response.isSuccessful) {
                    val responseBody = response.body()

                    if (responseBody != null) {
                        when (responseBody.validationCode) {
                            "NO_ERROR" -> {
                                // For example, feedCount 0 with feedCountLimit 20 becomes 20,
                                // which is the start_paging the next loadMore will send.
                                feedParams.feedCount += feedParams.feedCountLimit
                                view?.showProfileList(responseBody)
                            }

                            else -> view?.showProfileListError(responseBody.message!!)
                        }

                    } else {
                        val errorMessage =
                            context.getString(R.string.unknow_error_when_loading_feed, "NULL_BODY")
                        view?.showProfileListError(errorMessage)
                    }

                } else {
                    val errorMessage =
                        context.getString(R.string.unknow_error_when_loading_feed, "RESPONSE_UNSUCCESSFUL")
                    view?.showProfileListError(errorMessage)
                }
            }

            override fun onFailure(call: Call<ProfileListResponse>, t: Throwable) {
                view?.onPagingReset()
                val errorMessage = context.getString(R.string.unknow_error_when_loading_feed, "RESPONSE_FAIL")
                view?.showProfileListEmpty(errorMessage)

                // Only page 2 rolls the offset back to tempFeedCount; other pages keep feedCount
                // unchanged.
                feedParams.feedCount = if (page == 2) {
                    feedParams.tempFeedCount
                } else {
                    feedParams.feedCount
                }
            }
        })
    }

    /**
     * Without this registration the view never receives onProfileListEndReached from this
     * presenter.
     */
    fun attach(recyclerView: RecyclerView, searchContext: PostType) {
        recyclerView.addOnScrollListener(scrollListener)
    }


    /**
     * Load-more is armed by a drag and fired once when the last item becomes visible, then stays
     * disarmed until the loadMore callback sets isLoadingMoreFinished again.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // Scroll events are ignored while isRefreshing is set.
            if (feedParams.isRefreshing) {
                return
            }

            val layoutManager = recyclerView.layoutManager as LinearLayoutManager?

            if (layoutManager != null) {
                val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                val itemCount = layoutManager.itemCount
                val visibleItemCount = layoutManager.childCount

                // For example, first visible 30 plus 10 children with itemCount 40 counts as the
                // end; an itemCount of 41 would not.
                if (feedParams.isLoadingMore &&
                    !feedParams.noMoreResults &&
                    firstVisiblePosition + visibleItemCount == itemCount
                ) {
                    // Both flags drop before the view is told, so the following onScrolled calls
                    // fail the isLoadingMore check.
                    feedParams.isLoadingMore = false
                    feedParams.isLoadingMoreFinished = false
                    view?.onProfileListEndReached(recyclerView)
                }
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                if (feedParams.isLoadingMoreFinished) {
                    // Arms only when at least one page's worth of items has been counted, which
                    // keeps a first result shorter than feedCountLimit from paging.
                    if (feedParams.feedCount >= feedParams.feedCountLimit) {
                        feedParams.isLoadingMore = true //Ready to load more
                    }
                }
            }
        }
    }

    /**
     * Continues from the current feedCount without resetting feedParams.
     */
    fun loadMore(searchString: String?, filter: Int) {
        val params = HashMap<String, String>()
        params["search_string"] = searchString!!
        params["filter"] = filter.toString()
        params["start_paging"] = feedParams.feedCount.toString()
        params["limit_paging"] = feedParams.feedCountLimit.toString()
        params["session_user_id"] = sessionUserData.id.toString()
        val jwtToken = sessionUserData.jwtToken

        call = api.searchPeople(jwtToken, params)
        call!!.enqueue(object : Callback<ProfileListResponse> {
            override fun onResponse(call: Call<ProfileListResponse>, response: Response<ProfileListResponse>) {
                if (response.isSuccessful) {
                    val responseBody = response.body()

                    if (responseBody != null) {
                        when (responseBody.validationCode) {
                            "NO_ERROR" -> {
                                // An empty data list sets noMoreResults, which the listener checks
                                // before firing again.
                                val noMoreResults = responseBody.data!!.isEmpty()

                                if (noMoreResults) {
                                    feedParams.noMoreResults = true
                                }

                                // The offset still grows on an empty page.
                                feedParams.feedCount += feedParams.feedCountLimit
                                view?.appendProfileList(responseBody)
                            }

                            else -> view?.showProfileListWarning(responseBody.message!!)
                        }

                    } else {
                        val warningMessage =
                            context.getString(R.string.unknow_error_when_loading_more, "NULL_BODY")
                        view?.showProfileListWarning(warningMessage)
                    }

                } else {
                    val warningMessage =
                        context.getString(R.string.unknow_error_when_loading_more, "RESPONSE_UNSUCCESSFUL")
                    view?.showProfileListWarning(warningMessage)
                }

                // Runs for every response branch, so the next drag can re-arm load-more.
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }

            // A failure also reopens loading, and because feedCount is left unchanged, a later
            // drag retries from the same offset.
            override fun onFailure(call: Call<ProfileListResponse>, t: Throwable) {
                val message = context.getString(R.string.unknow_error_when_loading_more, "RESPONSE_FAIL")
                view?.showProfileListMessage(message)
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }
        })
    }
}
