/*
 * Sends a follow request from the session user to a profile and reports the result to an attached
 * CounterView, passing the caller's count through unchanged. followProfile builds a map of session
 * and profile fields, stores the Retrofit call in followCall and enqueues it. The callback picks
 * showCounterMessage, showCounterError or showCounterWarning and records an analytics event on
 * most outcomes. detach cancels the stored call and clears the view, so later view?. calls do
 * nothing.
 */
package ixveria.com.br.meupoema.feed.interaction

import android.content.Context
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.analytics.EventTracker
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.ProfileService
import ixveria.com.br.meupoema.callbacks.CounterView
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.FollowUnfollowResponse

class FollowController(private val context: Context,
                       private var view: CounterView?,
                       private val sessionUserData: SessionUser){

    private val apiService: ProfileService = ApiClient.createService(ProfileService::class.java)
    /**
     * Holds only the most recent request, so a second followProfile replaces it and detach cancels
     * just that one.
     */
    private var followCall: Call<FollowUnfollowResponse>? = null

    /**
     * Call when the host screen goes away; every view update below is null-safe and becomes a
     * no-op afterwards.
     */
    fun detach() {
        followCall?.let {
            it.cancel()
        }
        view = null
    }
    
    fun followProfile(profile: ProfileData, count: Int) {
        val options = HashMap<String, String>()
        options["session_user_id"] = sessionUserData.id.toString()
        options["session_user_name"] = sessionUserData.name
        options["profile_id"] = profile.id.toString()
        // A missing notification token is sent as an empty value rather than left out, so the map
        // always carries all four keys.
        options["profile_notifi_token"] = profile.notificationToken ?: ""

        followCall = apiService.followUser(sessionUserData.jwtToken, options)
        followCall?.let {
            it.enqueue(object : Callback<FollowUnfollowResponse> {
                override fun onResponse(call: Call<FollowUnfollowResponse>, response: Response<FollowUnfollowResponse>) {
                    if (response.isSuccessful) {
                        val fuResponse = response.body()
                        if (fuResponse != null) {
                            // Any validationCode other than "NO_ERROR" counts as a server-side
                            // rejection; the server's message is shown if present, otherwise a
                            // formatted string that carries the code.
                            if (fuResponse.validationCode != "NO_ERROR") {
                                view?.showCounterError(fuResponse.message
                                    ?: context.getString(R.string.unknow_error_when_follow_profile, fuResponse.validationCode), count)
                                EventTracker(context).trackEvent(sessionUserData, "followed_a_user_error", fuResponse.message, profileId = profile.id)
                            } else {
                                // Relies on a successful response always carrying a message,
                                // because the !! throws if it is null.
                                view?.showCounterMessage(fuResponse.message!!, count)
                                EventTracker(context).trackEvent(sessionUserData, "followed_a_user", profileId = profile.id)
                            }
                        } else {
                            // A 2xx reply with no body is shown as an error tagged "NULL_BODY",
                            // and no event is tracked for it.
                            view?.showCounterError(context.getString(R.string.unknow_error_when_follow_profile, "NULL_BODY"), count)
                        }
                    } else {
                        // A non-2xx status is tagged "RESPONSE_UNSUCCESSFUL", and the event
                        // records the HTTP reason phrase from response.message().
                        view?.showCounterError(context.getString(R.string.unknow_error_when_follow_profile, "RESPONSE_UNSUCCESSFUL"), count)
                        EventTracker(context).trackEvent(sessionUserData, "followed_a_user_error", response.message(), profileId = profile.id)
                    }
                }

                override fun onFailure(call: Call<FollowUnfollowResponse>, t: Throwable) {
                    // Transport failures, including a cancelled call, show a warning rather than
                    // an error.
                    view?.showCounterWarning(context.getString(R.string.unknow_error_when_follow_profile, "RESPONSE_FAIL"), count)
                    EventTracker(context).trackEvent(sessionUserData, "followed_a_user_error", t.message, profileId = profile.id)
                }
            })
        }
    }
}
