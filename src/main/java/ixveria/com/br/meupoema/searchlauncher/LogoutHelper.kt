/*
 * Logs the user out. When a request queue and a logged user both exist, it posts a logout request
 * behind a progress dialog that cannot be cancelled, and only a successful response clears local
 * state. A failed request only shows the error and leaves the user logged in. clearSession removes
 * the stored session and the saved annual retrospective, resets both databases and opens the
 * welcome screen on a fresh task.
 */
package ixveria.com.br.meupoema.searchlauncher

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.activities.welcome_v2.WelcomeActivity
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.draft_room_implementation.DraftRoomDataBase
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.network.NetworkManager
import ixveria.com.br.meupoema.notifications_room_implementation.NotificationPoolRoomDataBase
import ixveria.com.br.meupoema.settings.AppPreferences
import ixveria.com.br.meupoema.util.UserAgentProvider

object LogoutHelper {

    @JvmStatic
    fun logout(activity: Activity) {
        val networkManager = NetworkManager.getInstance(activity)
        val requestQueue = networkManager.requestQueue
        val sessionUser = UserSession.getInstance().getLoggedUser(activity)

        // Without a queue or a logged user no request can be sent, so local state is cleared at
        // once.
        if (requestQueue == null || sessionUser == null) {
            Toast.makeText(activity, activity.getString(R.string.you_logout), Toast.LENGTH_LONG).show()
            clearSession(activity)
            return
        }

        val progressAlertDialog = ProgressAlertDialog(activity)
        progressAlertDialog.setTitle(activity.getString(R.string.exiting))
        // Back cannot dismiss the dialog while the request runs; each listener dismisses it
        // itself.
        progressAlertDialog.setCancelable(false)
        progressAlertDialog.show()

        val endpointLogout = "https://www.sample-host.example/api/rest/v1/users/logout.php"
        val request = object : StringRequest(
            Request.Method.POST,
            endpointLogout,
            Response.Listener<String> { response ->
                if (progressAlertDialog.isShowing) {
                    progressAlertDialog.dismiss()
                }
                // The session is cleared only here; the error listener leaves it in place, so the
                // user stays logged in after a failed logout.
                clearSession(activity)
            },
            Response.ErrorListener { error ->
                if (progressAlertDialog.isShowing) {
                    progressAlertDialog.dismiss()
                }
                NetworkManager.getInstance(activity).showError(activity, error)
            }
        ) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["session_user_id"] = sessionUser.id.toString()
                params["user_token"] = sessionUser.userToken.toString()
                // Empty when no push token was ever stored (login without one, or its update failed).
                params["notification_token"] = sessionUser.notificationToken.orEmpty()
                return params
            }

            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                // The JWT goes in a custom Token header, next to the app's user agent string.
                headers["Token"] = sessionUser.jwtToken
                headers["User-Agent"] = UserAgentProvider.userAgent()
                return headers
            }
        }
        // The tag lets the queue cancel this request along with any others that share it.
        request.tag = "AccountManagerRequest"
        // Each attempt may wait 27 seconds before timing out, with Volley's default retry count
        // and backoff.
        request.retryPolicy = DefaultRetryPolicy(27000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(request)
    }

    @JvmStatic
    fun clearSession(activity: Activity) {
        UserSession.getInstance().logout(activity)
        AppPreferences.instance.clearAnnualRetrospective(activity)
        DraftRoomDataBase.resetInstance()
        NotificationPoolRoomDataBase.resetInstance()

        val intent = Intent(activity, WelcomeActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return to the
        // old session's screens; finish then closes the calling activity.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
        activity.finish()
    }
}
