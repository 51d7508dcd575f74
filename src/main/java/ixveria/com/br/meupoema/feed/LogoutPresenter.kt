/*
 * Ends the user's session. checkSession decides whether the session has expired, and logout posts
 * a logout request through the shared Volley queue and then clears local session data. While the
 * request runs, a non-cancellable progress dialog is shown. The success listener dismisses it,
 * tells the view and clears the session, while the error listener only dismisses it and shows the
 * network error. detach cancels every request tagged by this class and drops the view.
 */
package ixveria.com.br.meupoema.feed

import android.app.Activity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.callbacks.NotifyView
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.network.NetworkManager
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.session.SessionManager
import ixveria.com.br.meupoema.util.UserAgentProvider

class LogoutPresenter(private val activity: Activity, private var sessionUserData: SessionUser?, private var view: NotifyView?) {
    /**
     * Taken from the NetworkManager singleton; requests are tagged with the class name so that
     * detach cancels only these.
     */
    private val requestQueue: RequestQueue?
    private val tag = LogoutPresenter::class.java.simpleName

    init {
        this.requestQueue = NetworkManager.getInstance(activity).requestQueue
    }

    /**
     * The token is checked only when a user is logged in; otherwise the logout has already
     * begun.
     */
    fun checkSession() {
        // The local UserSession is checked first. Only when it reports a login is the session user
        // passed to SessionManager, and the !! throws if sessionUserData is null at that point.
        if (!UserSession.getInstance().isLoggedIn(activity)) {
            view?.showNotifyMessage(activity.getString(R.string.session_expired_alert))
            logout()
        } else if (!SessionManager.isLoggedIn(sessionUserData!!)) {
            view?.showNotifyMessage(activity.getString(R.string.session_expired_alert))
            logout()
        }
    }

    fun detach() {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag)
        }
        view = null
    }

    fun logout() {
        // Without a queue or a session user, the server is skipped and the session is cleared
        // locally in the else branch.
        if (requestQueue != null && sessionUserData != null) {
            val dialog = ProgressAlertDialog(activity)
            dialog.setTitle(activity.getString(R.string.exiting))
            dialog.setCancelable(false)
            dialog.show()
            val request = object : StringRequest(
                Request.Method.POST,
                "https://www.poetry-app.example/api/rest/v1/users/logout.php",
                Response.Listener<String> {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    view?.showNotifyError(activity.getString(R.string.you_logout))
                    // The session is cleared only after the server answers; on an error it is
                    // kept.
                    LogoutHelper.clearSession(activity)
                },
                Response.ErrorListener { error ->
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    NetworkManager.getInstance(activity).showError(activity, error)
                }) {

                override fun getHeaders(): Map<String, String> {
                    val headers = HashMap<String, String>()
                    // The !! makes getHeaders throw when the session user or its token is null.
                    val jwtToken = sessionUserData?.jwtToken
                    headers["Token"] = jwtToken!!
                    headers["User-Agent"] = UserAgentProvider.userAgent()
                    return headers
                }

                override fun getParams(): Map<String, String>? {
                    val params = HashMap<String, String>()
                    // Absent values become the text "null" through toString() on a nullable
                    // receiver.
                    params["session_user_id"] = sessionUserData?.id.toString()
                    params["user_token"] = sessionUserData?.userToken.toString()
                    params["notification_token"] = sessionUserData?.notificationToken.toString()
                    return params
                }
            }

            request.setTag(tag)
            // 27 s timeout with a single retry
            request.setRetryPolicy(DefaultRetryPolicy(27000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
            requestQueue.add(request)
        } else {
            view?.showNotifyError(activity.getString(R.string.you_logout))
            LogoutHelper.clearSession(activity)
        }
    }
}
