package ixveria.com.br.meupoema.analytics

import android.util.Log

/** Records the user-level analytics values (id and properties) through the log, as EventTracker does. */
class Tracker {

    /**
     * This uses EventTracker's tag, so both classes' lines filter together.
     */
    fun setUserId(userId: String) {
        Log.i(EventTracker.TAG, "userId=$userId")
    }

    fun setUserProperty(name: String, value: String) {
        Log.i(EventTracker.TAG, "property $name=$value")
    }
}
