/*
 * Loads a user's profile and their paged poems from the profile service, posts follow and unfollow
 * requests, and hands every result to a PoemInteractionView. bindRecyclerView must be called
 * before scroll-driven paging can work, since it attaches the scroll listener. The listener and
 * the request callbacks share the mutable feedParams: a finished page load advances feedCount and
 * re-arms the flags, a drag marks isLoadingMore, and reaching the last item calls
 * view.onInteractionEndReached. Each request is kept in a field so detach can cancel it, and
 * detach also drops the view so later callbacks skip all view updates.
 */
package ixveria.com.br.meupoema.feed

import android.content.Context
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.analytics.EventTracker
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.ProfileService
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.FeedParams
import ixveria.com.br.meupoema.models.response.FollowUnfollowResponse
import ixveria.com.br.meupoema.models.response.PoemListResponse
import ixveria.com.br.meupoema.models.response.ProfileDataResponse
import ixveria.com.br.meupoema.callbacks.PoemInteractionView

/**
 * The view is a nullable var so detach can clear it. The context is used to format error strings
 * and to build an EventTracker for each tracked outcome.
 */
class ProfilePresenter(private val context: Context, private var view: PoemInteractionView?, private val sessionUserData: SessionUser) {

    private val TAG = ProfilePresenter::class.java.simpleName
    /**
     * One service instance per presenter, shared by all requests below.
     */
    private val api = ApiClient.createService(ProfileService::class.java)
    /**
     * Holds the latest profile request from either loadProfile or refreshProfile, so detach
     * cancels only the most recent one.
     */
    private var call: Call<ProfileDataResponse>? = null
    /**
     * Shared by loadPoems and loadMorePoems; a new page request replaces the reference to the
     * previous one.
     */
    private var poemCall: Call<PoemListResponse>? = null
    private var actionBar: ActionBar? = null
    /**
     * Shared by followUser and unfollowUser, so only the most recent follow or unfollow request
     * can be cancelled.
     */
    private var followUnFollowCall: Call<FollowUnfollowResponse>? = null
    /**
     * Public paging state, read by the scroll listener and written by every poem-loading callback
     * and by refreshProfile.
     */
    val feedParams = FeedParams()
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            // A drag only arms paging, and onScrolled performs the end-of-list check. For example,
            // with feedCountLimit 10, a drag before any page has loaded sees feedCount 0 and
            // returns. After one successful page, feedCount is 10, so the drag sets isLoadingMore.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // While a page request is in flight, isLoadingMoreFinished stays false, so
                // dragging cannot arm a second request.
                if (!feedParams.isLoadingMoreFinished) {
                    return
                }

                if (feedParams.feedCount < feedParams.feedCountLimit) {
                    return
                }

                feedParams.isLoadingMore = true
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // The field is copied into a local val so the null check in let can smart-cast it,
            // which a mutable property would not allow.
            val actionBar = actionBar

            // The action bar is shown only while the list is at its top
            if (recyclerView.computeVerticalScrollOffset() == 0) {
                actionBar?.let { if (!actionBar.isShowing) actionBar.show() }
            } else{
                actionBar?.let{ if (actionBar.isShowing) actionBar.hide() }
            }


            // During a refresh the item count is about to change, so end-of-list detection is
            // suspended until a loadPoems callback clears isRefreshing.
            if (feedParams.isRefreshing) {
                return
            }

            (recyclerView.layoutManager as LinearLayoutManager?)?.let { layoutManager ->
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                val totalItemCount = layoutManager.itemCount
                val visibleItemCount = layoutManager.childCount

                // The last item is on screen when first visible plus visible count equals the
                // total. For example, first 5, visible 5 and total 10 give 10. A page that came
                // back empty set noMoreResults, which blocks this forever until refreshProfile
                // clears it.
                if (feedParams.isLoadingMore && !feedParams.noMoreResults && (firstVisibleItemPosition + visibleItemCount == totalItemCount)) {
                    // Both flags are cleared before notifying the view, so further scroll events
                    // cannot fire again until a load callback sets isLoadingMoreFinished and a new
                    // drag re-arms isLoadingMore.
                    feedParams.isLoadingMore = false
                    feedParams.isLoadingMoreFinished = false
                    view?.onInteractionEndReached(recyclerView)
                }
            }
        }

    }


    fun loadProfile(userId: Int) {
        // Paging state is reset here, before the request, so a poem load that follows starts from
        // a clean state.
        feedParams.reset()
        val params = HashMap<String, String>()
        params["session_user_id"] = sessionUserData.id.toString()
        params["user_id"] = userId.toString()
        call = api.readProfile(sessionUserData.jwtToken, params)
        call?.enqueue(object : Callback<ProfileDataResponse> {
            override fun onResponse(call: Call<ProfileDataResponse>, response: Response<ProfileDataResponse>) {
                if (response.isSuccessful) {
                    // The response body carries its own validationCode. Only "NO_ERROR" is treated
                    // as success, and any other code shows the server's message.
                    response.body()!!.let { profileDataResponse ->
                        when (profileDataResponse.validationCode) {
                            "NO_ERROR" -> {
                                view?.showPoemInteraction(profileDataResponse.data!!)

                                // A new EventTracker is built for each event, using the
                                // constructor context.
                                EventTracker(context).register(
                                    sessionUserData,
                                    "user_profile_load_success",
                                    userId = userId
                                )

                            }

                            else -> {
                                Log.w(TAG, response.message())
                                view?.showInteractionError(profileDataResponse.message!!)

                                EventTracker(context).register(
                                    sessionUserData,
                                    "user_profile_load_error",
                                    message = profileDataResponse.message,
                                    userId = userId
                                )
                            }
                        }
                    }
                } else {
                    Log.w(TAG, response.message())
                    // An HTTP-level failure uses a local string with a fixed marker in place of a
                    // server message.
                    view?.showInteractionError(context.getString(R.string.unknow_error_when_load_profile_data, "RESPONSE_UNSUCCESSFUL"))
                    EventTracker(context).register(
                        sessionUserData,
                        "user_profile_load_error",
                        message = response.message(),
                        userId = userId
                    )
                }
            }

            override fun onFailure(call: Call<ProfileDataResponse>, t: Throwable) {
                Log.w(TAG, "onFailure: ${t.message}")
                // A transport failure clears the view instead of showing an error text, but it is
                // still tracked as a load error.
                view?.clearInteraction()

                EventTracker(context).register(
                    sessionUserData,
                    "user_profile_load_error",
                    message = "onFailure: ${t.message}",
                    userId = userId
                )
            }

        })
    }

    fun loadPoems(userId: Int) {
        // The loading indicator is hidden again in both onResponse and onFailure.
        view?.showInteractionLoading()
        val params = HashMap<String, String>()
        params["session_user_id"] = sessionUserData.id.toString()
        params["profile_id"] = userId.toString()
        // The offset is the count already requested. With feedCount 0 and limit 10 this asks for
        // start 0 and limit 10, and after success the next request starts at 10.
        params["start_paging"] = feedParams.feedCount.toString()
        params["limit_paging"] = feedParams.feedCountLimit.toString()
        poemCall = api.readUserPoems(sessionUserData.jwtToken, params)
        poemCall?.enqueue(object : Callback<PoemListResponse> {
            override fun onResponse(call: Call<PoemListResponse>, response: Response<PoemListResponse>) {
                view?.hideInteractionLoading()
                if (response.isSuccessful) {
                    // The offset advances on any HTTP success, even when validationCode reports an
                    // error, so a rejected page is not requested again.
                    feedParams.feedCount += feedParams.feedCountLimit
                    response.body()!!.let { poemListResponse ->
                        when (poemListResponse.validationCode) {
                            "NO_ERROR" -> {
                                // This first-page path appends, while loadMorePoems calls
                                // showInteractionPoems; the two differ only in which view method
                                // receives the list.
                                view?.appendInteractionPoems(poemListResponse.data!!)
                            }
                            else -> {
                                view?.showInteractionWarning(poemListResponse.message!!)
                            }
                        }
                    }
                } else {
                    view?.showInteractionWarning(context.getString(R.string.unknow_error_when_loading_feed, "RESPONSE_UNSUCCESSFUL"))
                }

                // Every response, good or bad, ends the refresh and re-enables paging. Among the
                // methods shown, only this callback and onFailure below set isRefreshing back to
                // false.
                feedParams.let {
                    it.isRefreshing = false
                    it.isLoadingMore = false
                    it.isLoadingMoreFinished = true
                }
            }

            override fun onFailure(call: Call<PoemListResponse>, t: Throwable) {
                view?.hideInteractionLoading()
                view?.showInteractionLoadFailure()

                feedParams.let {
                    it.isRefreshing = false
                    it.isLoadingMore = false
                    it.isLoadingMoreFinished = true
                }
            }
        })
    }

    fun bindRecyclerView(recyclerView: RecyclerView, actionBar: ActionBar?) {
        this.actionBar = actionBar
        recyclerView.addOnScrollListener(scrollListener)
    }

    /**
     * Same request as loadPoems but without a loading indicator, and it does not touch
     * isRefreshing.
     */
    fun loadMorePoems(userId: Int) {
        val params = HashMap<String, String>()
        params["session_user_id"] = sessionUserData.id.toString()
        params["profile_id"] = userId.toString()
        params["start_paging"] = feedParams.feedCount.toString()
        params["limit_paging"] = feedParams.feedCountLimit.toString()
        poemCall = api.readUserPoems(sessionUserData.jwtToken, params)
        poemCall?.enqueue(object : Callback<PoemListResponse> {
            override fun onResponse(call: Call<PoemListResponse>, response: Response<PoemListResponse>) {
                if (response.isSuccessful) {
                    response.body()!!.let { poemListResponse ->
                        when (poemListResponse.validationCode) {
                            "NO_ERROR" -> {
                                // An empty page sets noMoreResults, which stops the scroll
                                // listener from asking for more. The empty list is still passed to
                                // the view.
                                if (poemListResponse.data!!.isEmpty()) {
                                    feedParams.noMoreResults = true
                                }
                                view?.showInteractionPoems(poemListResponse.data!!)
                            }
                            else -> {
                                view?.showInteractionMessage(poemListResponse.message!!)
                            }
                        }

                    }
                    // The offset advances after the body is handled and only on HTTP success. A
                    // failed or unsuccessful request leaves it in place so the same page can be
                    // asked for again.
                    feedParams.feedCount += feedParams.feedCountLimit

                } else {
                    view?.showInteractionMessage(context.getString(R.string.unknow_error_when_loading_more, "RESPONSE_UNSUCCESSFUL"))
                }

                // Re-enabling paging here is what lets the next drag arm another load.
                feedParams.let {
                    it.isLoadingMore = false
                    it.isLoadingMoreFinished = true
                }

            }

            override fun onFailure(call: Call<PoemListResponse>, t: Throwable) {
                // A transport failure shows an error with a different marker than the
                // unsuccessful-response path.
                view?.showInteractionLoadError(context.getString(R.string.unknow_error_when_loading_more, "RESPONSE_FAIL"))
                feedParams.let {
                    it.isLoadingMore = false
                    it.isLoadingMoreFinished = true
                }
            }
        })
    }

    fun refreshProfile(userId: Int) {
        // Marking the refresh first makes the scroll listener ignore end-of-list while the list is
        // being rebuilt.
        feedParams.isRefreshing = true
        feedParams.isLoadingMore = false
        feedParams.noMoreResults = false
        // The current offset is saved to tempFeedCount before feedCount is set to zero, so the
        // next loadPoems starts again from offset 0.
        feedParams.tempFeedCount = feedParams.feedCount
        feedParams.feedCount = 0

        val params = HashMap<String, String>()
        params["session_user_id"] = sessionUserData.id.toString()
        params["user_id"] = userId.toString()
        // Unlike loadProfile, this path registers no tracking events and does not call
        // feedParams.reset. It also leaves isRefreshing set; only the loadPoems callbacks clear
        // it.
        call = api.readProfile(sessionUserData.jwtToken, params)
        call?.enqueue(object : Callback<ProfileDataResponse> {
            override fun onResponse(call: Call<ProfileDataResponse>, response: Response<ProfileDataResponse>) {
                if (response.isSuccessful) {
                    response.body()!!.let { profileDataResponse ->
                        when (profileDataResponse.validationCode) {
                            "NO_ERROR" -> {
                                view?.showPoemInteraction(profileDataResponse.data!!)
                            }

                            else -> {
                                view?.showInteractionError(profileDataResponse.message!!)
                            }
                        }
                    }
                } else {
                    view?.showInteractionError(context.getString(R.string.unknow_error_when_load_profile_data, "RESPONSE_UNSUCCESSFUL"))
                }
            }

            override fun onFailure(call: Call<ProfileDataResponse>, t: Throwable) {
                // On a transport failure during refresh the view is cleared, matching loadProfile.
                view?.clearInteraction()
            }

        })
    }

    fun detach() {
        // Only the latest call of each kind is held, because each new request overwrites its
        // field.
        call?.cancel()
        poemCall?.cancel()
        followUnFollowCall?.cancel()
        // With the view gone, every view?. call in a late callback is skipped. The EventTracker
        // registration in the callbacks uses context rather than the view, so it does not depend
        // on this.
        view = null
    }

    /**
     * The button and counter are passed through to the view unchanged, so the view updates the
     * controls that started the request.
     */
    fun followUser(profileData: ProfileData, followUnFollowButton: Button, followersCountTv: TextView) {
        val params = HashMap<String, String>()
        params["session_user_id"] = sessionUserData.id.toString()
        params["session_user_name"] = sessionUserData.name
        params["profile_id"] = profileData.id.toString()
        // A profile without a notification token sends an empty string rather than omitting the
        // key.
        params["profile_notifi_token"] = profileData.notificationToken ?: ""
        followUnFollowCall = api.followUser(sessionUserData.jwtToken, params)
        followUnFollowCall?.enqueue(object : Callback<FollowUnfollowResponse> {
            override fun onResponse(call: Call<FollowUnfollowResponse>, response: Response<FollowUnfollowResponse>) {
                if (response.isSuccessful) {
                    response.body()!!.let { followUnfollowResponse ->
                        when (followUnfollowResponse.validationCode) {
                            "NO_ERROR" -> {
                                // Success and tracking both use profileData.id as the tracked user
                                // id.
                                view?.showFollowed(followUnfollowResponse.message!!, followUnFollowButton, followersCountTv)
                                EventTracker(context).register(sessionUserData, "followed_a_user", userId = profileData.id)
                            }
                            else -> {
                                view?.showFollowFailure(followUnfollowResponse.message!!, followUnFollowButton, followersCountTv)
                                EventTracker(context).register(
                                    sessionUserData,
                                    "followed_a_user_error",
                                    message = followUnfollowResponse.message,
                                    userId = profileData.id
                                )
                            }
                        }
                    }
                } else {
                    view?.showFollowFailure(context.getString(R.string.unknow_error_when_follow_profile, "RESPONSE_UNSUCCESSFUL"), followUnFollowButton, followersCountTv)
                    EventTracker(context).register(
                        sessionUserData,
                        "followed_a_user_error",
                        message = response.message(),
                        userId = profileData.id
                    )
                }
            }

            override fun onFailure(call: Call<FollowUnfollowResponse>, t: Throwable) {
                // A transport failure restores the follow state through showFollowState rather
                // than showFollowFailure, so no message is shown.
                view?.showFollowState(followUnFollowButton, followersCountTv)

                EventTracker(context).register(
                    sessionUserData,
                    "followed_a_user_error",
                    message = t.message,
                    userId = profileData.id
                )
            }
        })
    }

    /**
     * Sends only the two ids, unlike followUser, which also sends the session user's name and the
     * profile's notification token.
     */
    fun unfollowUser(userId: Int, followUnFollowButton: Button, followersCountTv: TextView) {
        val params = HashMap<String, String>()
        params["session_user_id"] = sessionUserData.id.toString()
        params["profile_id"] = userId.toString()
        followUnFollowCall = api.unfollowUser(sessionUserData.jwtToken, params)
        followUnFollowCall?.enqueue(object : Callback<FollowUnfollowResponse> {
            override fun onResponse(call: Call<FollowUnfollowResponse>, response: Response<FollowUnfollowResponse>) {
                if (response.isSuccessful) {
                    response.body()!!.let { followUnfollowResponse ->
                        when (followUnfollowResponse.validationCode) {
                            "NO_ERROR" -> {
                                view?.showUnfollowed(followUnfollowResponse.message!!, followUnFollowButton, followersCountTv)
                                EventTracker(context).register(sessionUserData, "un_followed_a_user", userId = userId)

                            }
                            else -> {
                                // A server-side rejection calls showFollowError with the server's
                                // message. An unsuccessful HTTP response also calls
                                // showFollowError, but with a local string.
                                view?.showFollowError(followUnfollowResponse.message!!, followUnFollowButton, followersCountTv)
                                EventTracker(context).register(
                                    sessionUserData,
                                    "un_followed_a_user_error",
                                    message = followUnfollowResponse.message,
                                    userId = userId
                                )

                            }
                        }
                    }
                } else {
                    view?.showFollowError(context.getString(R.string.unknow_error_when_unfollow_profile, "RESPONSE_UNSUCCESSFUL"), followUnFollowButton, followersCountTv)
                    EventTracker(context).register(
                        sessionUserData,
                        "un_followed_a_user_error",
                        message = response.message(),
                        userId = userId
                    )
                }
            }

            override fun onFailure(call: Call<FollowUnfollowResponse>, t: Throwable) {
                // A transport failure restores the unfollow state without a message and is tracked
                // as an unfollow error.
                view?.showUnfollowState(followUnFollowButton, followersCountTv)
                EventTracker(context).register(
                    sessionUserData,
                    "un_followed_a_user_error",
                    message = t.message,
                    userId = userId
                )
            }
        })
    }
}
