/*
 * Runs three account actions against the server through Retrofit: deactivating the account, and
 * turning follower notifications on or off. Each action shows a progress notice on the
 * ValidationView, builds a form map keyed by the session user's id, sends it with the user's JWT
 * token and enqueues the call asynchronously. Both callbacks first clear the notice. They then
 * route the server's validationCode, a missing body, an HTTP error or a transport failure to
 * different view methods. All three actions store their request in one shared call field, which
 * cancelCall cancels before it detaches the view.
 */
package ixveria.com.br.meupoema.feed

import android.content.Context
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.NotificationService
import ixveria.com.br.meupoema.api.UserService
import ixveria.com.br.meupoema.callbacks.ValidationView
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.ReturnObject
import ixveria.com.br.meupoema.session.SessionManager

/**
 * The view is nullable so that cancelCall can drop it; every callback reaches it through a safe
 * call, so responses that arrive afterwards change nothing on screen.
 */
class AccountPresenter(private val context: Context, private var view: ValidationView?, private val sessionUserData: SessionUser) {
    private val accountService: UserService
    private val subscriptionService: NotificationService
    /**
     * Holds only the most recently started request; starting another action overwrites it, so
     * cancelCall cancels only the latest one.
     */
    private var call: Call<ReturnObject>? = null

    init {
        this.accountService = ApiClient.createService(UserService::class.java)
        this.subscriptionService = ApiClient.createService(NotificationService::class.java)
    }

    fun deactivateAccount() {
        // Only deactivation checks the session first; when SessionManager reports the user logged
        // out, the notice is hidden and no request is sent.
        if (!SessionManager.isLoggedIn(sessionUserData)) {
            view?.hideValidation()
            return
        }
        view?.showValidationNotice(context.getString(R.string.deactivating_account_label))
        val parameters = HashMap<String, String?>()
        parameters["session_user_id"] = sessionUserData.id.toString()
        parameters["session_user_email"] = (sessionUserData.email.toString())
        val token = sessionUserData.jwtToken
        call = accountService.deactivateUser(token, parameters)
        call!!.enqueue(object : Callback<ReturnObject> {
            override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                // Cleared before any branch so that the progress notice never stays on screen,
                // whatever the outcome.
                view?.clearValidation()
                // isSuccessful covers HTTP 2xx codes; any other code goes to the final else
                // branch.
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        // NO_ERROR reports success with the server's message, SESSION_EXPIRED only
                        // hides the notice, and any other code shows the server's message as a
                        // field error.
                        when (body.validationCode) {
                            "NO_ERROR" -> view?.onAccountDeactivated(body.message)

                             "SESSION_EXPIRED" -> view?.hideValidation()

                            else -> view?.showValidationFieldError(body.message)
                        }
                    } else {
                        // The tag passed as format argument lets the shown text tell a missing
                        // body apart from an HTTP error (RESPONSE_UNSUCCESSFUL) or a transport
                        // failure (RESPONSE_FAIL).
                        view?.showValidationFieldError(context.getString(R.string.unknow_error_when_deactivate_account, "NULL_BODY"))
                    }
                } else {
                    view?.showValidationFieldError(context.getString(R.string.unknow_error_when_deactivate_account, "RESPONSE_UNSUCCESSFUL"))
                }
            }

            // Called for network errors and also when the call is cancelled; after cancelCall the
            // view is null, so nothing is shown.
            override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                view?.clearValidation()
                view?.showValidationWarning(context.getString(R.string.unknow_error_when_deactivate_account, "RESPONSE_FAIL"))
            }
        })
    }

    fun cancelCall() {
        call?.cancel()
        view = null
    }

    /**
     * Unlike deactivateAccount, this action makes no login check; the request is sent for whatever
     * session user was given.
     */
    fun subscribe() {
        view?.showValidationNotice(context.getString(R.string.subscripting_label))
        val parameters = HashMap<String, String>()
        parameters["session_user_id"] = sessionUserData.id.toString()
        val token = sessionUserData.jwtToken
        call = subscriptionService.subscribeFollowersNotifications(token, parameters)
        call!!.enqueue(object : Callback<ReturnObject> {
            override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                view?.clearValidation()
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        when (body.validationCode) {
                            "NO_ERROR" -> {
                                // The server's data field is converted with toInt() and passed to
                                // the view as the result of the subscription.
                                view?.onSubscribed(body.data.toInt())
                            }

                            else -> view?.showValidationHint(body.message)
                        }
                    } else {
                        view?.showValidationHint(context.getString(R.string.unknow_error_when_subscribe, "NULL_BODY"))
                    }
                } else {
                    view?.showValidationHint(context.getString(R.string.unknow_error_when_subscribe, "RESPONSE_UNSUCCESSFUL"))
                }
            }

            override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                view?.clearValidation()
                view?.showValidationInfo(context.getString(R.string.unknow_error_when_subscribe, "RESPONSE_FAIL"))
            }
        })
    }

    /**
     * Follows the same flow as subscribe against the unsubscribe endpoint; the converted data goes
     * to onUnsubscribed.
     */
    fun unsubscribe() {
        view?.showValidationNotice(context.getString(R.string.unsubscripting_label))
        val parameters = HashMap<String, String>()
        parameters["session_user_id"] = sessionUserData.id.toString()
        val token = sessionUserData.jwtToken
        call = subscriptionService.unsubscribeFollowersNotifications(token, parameters)
        call!!.enqueue(object : Callback<ReturnObject> {
            override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                view?.clearValidation()
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        when (body.validationCode) {
                            "NO_ERROR" -> {
                                view?.onUnsubscribed(body.data.toInt())
                            }

                            else -> view?.showValidationError(body.message)
                        }
                    } else {
                        view?.showValidationError(context.getString(R.string.unknow_error_when_unsubscribe, "NULL_BODY"))
                    }
                } else {
                    view?.showValidationError(context.getString(R.string.unknow_error_when_unsubscribe, "RESPONSE_UNSUCCESSFUL"))
                }
            }

            override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                view?.clearValidation()
                view?.showValidationSuccess(context.getString(R.string.unknow_error_when_unsubscribe, "RESPONSE_FAIL"))
            }
        })
    }
}
