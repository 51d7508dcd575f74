package ixveria.com.br.meupoema.analytics

import android.content.Context
import android.util.Log
import ixveria.com.br.meupoema.models.SessionUser

/**
 * Records the app's analytics events. No analytics service is served here, so each event is
 * written to the log with the user id and the extras given.
 */
class EventTracker(private val context: Context?) {

    /**
     * A null user is logged as "user=null", and every extra that is not given is logged as null.
     */
    fun trackEvent(user: SessionUser?, event: String, message: String? = null, poemId: Int? = null, profileId: Int? = null, userId: Int? = null) {
        Log.i(TAG, "event=$event user=${user?.id} message=$message poemId=$poemId profileId=$profileId userId=$userId")
    }

    /**
     * logEvent and track make the same call. register differs only by passing userId.
     */
    fun logEvent(user: SessionUser?, event: String, message: String? = null) = trackEvent(user, event, message)

    fun register(user: SessionUser?, event: String, message: String? = null, userId: Int? = null) = trackEvent(user, event, message, userId = userId)

    fun track(user: SessionUser?, event: String, message: String? = null) = trackEvent(user, event, message)

    companion object {
        const val TAG = "EventTracker"
    }
}
