/*
 * Searches one profile's poems through a Retrofit ProfileService and pages the results.
 * searchPoems cancels any pending call, resets the shared FeedParams and requests the first page.
 * loadMoreSearchResults requests from the current feedCount and appends the results. The scroll
 * listener arms loading on a drag once the previous load has finished and at least one page was
 * counted, then notifies the view when the last item is visible. A single call is kept in
 * poemCall, and cancelRequest cancels it and drops the view; a cancelled call reports nothing.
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
import ixveria.com.br.meupoema.api.ProfileService
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.FeedParams
import ixveria.com.br.meupoema.models.response.PoemListResponse
import ixveria.com.br.meupoema.callbacks.ProfileView

class PoemSearchLoader(
    private val context: Context,
    private var feedView: ProfileView?,
    private val sessionUserData: SessionUser
) {
    /**
     * Latest search call; because it is lateinit, cancellation checks isInitialized first.
     */
    private lateinit var poemCall: Call<PoemListResponse>
    private val api: ProfileService = ApiClient.createService(
        ProfileService::class.java
    )

    /**
     * Counters and flags shared by the scroll listener and both callbacks; reset at the start of
     * each new search.
     */
    private val feedParams = FeedParams()

    private val scrollListener: RecyclerView.OnScrollListener = object: RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // Arms loading only when no load is in flight and feedCount already reached at
                // least one page limit.
                if (feedParams.isLoadingMoreFinished && feedParams.feedCount >= feedParams.feedCountLimit)  {
                    feedParams.isLoadingMore = true
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (feedParams.isRefreshing) return
            (recyclerView.layoutManager as LinearLayoutManager?)?.let {
                val pastVisibleItems = it.findFirstVisibleItemPosition()
                val totalItemCount = it.getItemCount()
                val visibleItemCount =  it.getChildCount()
                if (feedParams.isLoadingMore && !feedParams.noMoreResults) {
                    if ((pastVisibleItems + visibleItemCount) == totalItemCount) {
                        feedParams.isLoadingMore = false
                        // Stays false until a response or failure arrives, blocking re-arming
                        // while a page loads.
                        feedParams.isLoadingMoreFinished = false
                        feedView?.onProfileEndReached(recyclerView)
                    }
                }
            }
        }
    }

    fun cancelRequest() {
        if (::poemCall.isInitialized) poemCall.cancel()
        feedView = null
    }

    fun searchPoems(profileId: Int, searchString: String, startDate: String?, endDate: String?) {
        // A page still pending for the previous search must not land in this one.
        if (::poemCall.isInitialized) poemCall.cancel()
        // Reset runs before feedCount is read, so a new search always starts from the reset
        // offset.
        feedParams.reset()
        feedView?.hideProfileLoading()
        val params = HashMap<String, String>()
        params["session_user_id"] = sessionUserData.id.toString()
        params["profile_id"] = profileId.toString()
        params["search_string"] = searchString
        params["start_paging"] = feedParams.feedCount.toString()
        params["limit_paging"] = feedParams.feedCountLimit.toString()
        // A null date is sent as the text "null", since toString on a nullable value yields that.
        params["start_date"] = startDate.toString()
        params["end_date"] = endDate.toString()

        val jwtToken = sessionUserData.jwtToken
        poemCall = api.searchOwnPoems(jwtToken, params)
        poemCall.enqueue(object: Callback<PoemListResponse> {
            override fun onResponse(call: Call<PoemListResponse>, response: Response<PoemListResponse>) {
                feedView?.clearProfile()
                if (response.isSuccessful) {
                    // The offset advances on any successful HTTP response, even when
                    // validationCode reports an error.
                    feedParams.feedCount += feedParams.feedCountLimit
                    response.body()!!.let {
                        val validationCode = it.validationCode
                        if (validationCode != "NO_ERROR") {
                            feedView?.showProfileWarning(it.message!!)
                        } else {
                            feedView?.showProfilePoems(it.data!!)
                        }
                    }
                } else {
                    // A non-2xx status shows a generic warning tagged RESPONSE_UNSUCCESSFUL.
                    feedView?.showProfileWarning(context.getString(R.string.unknow_error_when_loading_feed, "RESPONSE_UNSUCCESSFUL"))
                }
                // Every response clears the refresh and load flags so that the listener can arm
                // again.
                feedParams.isRefreshing = false
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }

            override fun onFailure(call: Call<PoemListResponse>, t: Throwable) {
                // Cancelled by a newer search or by cancelRequest: nothing to report.
                if (call.isCanceled) return
                feedView?.clearProfile()
                feedView?.showProfileMessage(context.getString(R.string.unknow_error_when_loading_feed, "RESPONSE_FAIL"))
                feedParams.isRefreshing = false
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }
        })
    }

    fun attachScrollListener(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(scrollListener)
    }

    /**
     * Unlike searchPoems, nothing is cancelled or reset here; the new call replaces poemCall and
     * reads the current feedCount.
     */
    fun loadMoreSearchResults(profileId: Int, searchString: String, startDate: String?, endDate: String?) {
        val params = HashMap<String, String>()
        params["session_user_id"] = sessionUserData.id.toString()
        params["profile_id"] = profileId.toString()
        params["search_string"] = searchString
        params["start_paging"] = feedParams.feedCount.toString()
        params["limit_paging"] = feedParams.feedCountLimit.toString()
        params["start_date"] = startDate.toString()
        params["end_date"] = endDate.toString()

        val jwtToken = sessionUserData.jwtToken
        poemCall = api.searchOwnPoems(jwtToken, params)
        poemCall.enqueue(object: Callback<PoemListResponse> {
            override fun onResponse(call: Call<PoemListResponse>, response: Response<PoemListResponse>) {
                if (response.isSuccessful) {
                    response.body()!!.let {
                        val validationCode = it.validationCode
                        if (validationCode != "NO_ERROR") {
                            feedView?.showProfileLoadError(it.message!!)
                        } else {
                            val data = it.data!!
                            // An empty page sets noMoreResults, which stops the scroll listener
                            // from requesting more.
                            if (data.isEmpty()) feedParams.noMoreResults = true
                            feedView?.appendProfilePoems(it.data!!)
                        }
                    }
                    // Advances by one page limit whenever the HTTP status succeeds, whatever the
                    // validation code.
                    feedParams.feedCount += feedParams.feedCountLimit
                } else {
                    feedView?.showProfileLoadError(context.getString(R.string.unknow_error_when_loading_more, "RESPONSE_UNSUCCESSFUL"))
                }
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }

            override fun onFailure(call: Call<PoemListResponse>, t: Throwable) {
                // A call cancelled by a new search or by cancelRequest leaves the view and flags
                // untouched.
                if (call.isCanceled) return
                feedView?.showProfileError(context.getString(R.string.unknow_error_when_loading_more, "RESPONSE_FAIL"))
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }
        })
    }
}
