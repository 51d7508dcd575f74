/*
 * Keeps the signed-in SessionUser as a Gson JSON string under the "loggedUser" key of the default
 * shared preferences. isLoggedIn re-reads and parses that string on each call and refreshes the
 * shared cachedUser. It reports a session only when the parsed user has a non-null jwtToken.
 * getLoggedUser relies on that refresh happening first.
 */
package ixveria.com.br.meupoema.login

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ixveria.com.br.meupoema.models.SessionUser
import java.util.concurrent.atomic.AtomicBoolean

class UserSession private constructor() {

    fun isLoggedIn(context: Context?): Boolean {
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val booleanVal = AtomicBoolean(false)

        //Check if a user was saved before
        if (sharedPreferences.contains("loggedUser")) {

            //Load user content from sharedpreferences
            val userString = sharedPreferences.getString("loggedUser", "")
            // An empty stored string counts as logged out without any attempt to parse it.
            if (userString!!.length > 0) {
                try {
                    val sessionUser: SessionUser? = Gson()
                        .fromJson(userString, object : TypeToken<SessionUser?>() {}.type)
                    cachedUser = sessionUser
                    if (null != sessionUser) {
                        // A stored "null" parses back to null and goes to the else branch. Gson
                        // writes "null" when saveLoggedUser receives null.
                        booleanVal.set(sessionUser.jwtToken != null)
                    } else {
                        booleanVal.set(false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    booleanVal.set(false)
                }
            } else {
                booleanVal.set(false)
            }
        } else {
            booleanVal.set(false)
        }
        return booleanVal.get()
    }

    //Returns a object user
    fun getLoggedUser(context: Context?): SessionUser? {
        // Calling isLoggedIn first makes cachedUser hold the user parsed from the current stored
        // value. A parsed user without jwtToken yields null here even though it was cached.
        return if (isLoggedIn(context)) {
            cachedUser
        } else {
            null
        }
    }

    fun logout(context: Context?) {
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.remove("loggedUser")
        editor.apply()
    }

    fun saveLoggedUser(sessionUser: SessionUser?, context: Context?) {
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString("loggedUser", Gson().toJson(sessionUser))
        editor.apply()
    }

    companion object {
        private val instance = UserSession()
        /**
         * Shared by every caller and written only by isLoggedIn after a successful parse.
         */
        private var cachedUser: SessionUser? = null

        @Synchronized
        fun getInstance(): UserSession {
            return instance
        }
    }
}
