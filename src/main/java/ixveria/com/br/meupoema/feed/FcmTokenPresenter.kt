/*
 * Sends a new FCM token for the session user to the server and reports the result to a
 * SettingsView. updateFcmToken authenticates with the session's JWT and user id, keeps the call in
 * pendingCall and enqueues it. The callback then picks one of three view methods. Success carries
 * the returned data for validation code NO_ERROR. Error carries the server message for other
 * codes, or a resource text for HTTP failures. Fail covers transport errors. detach cancels the
 * pending call and clears the view, so late callbacks are ignored.
 */
package ixveria.com.br.meupoema.feed

import android.content.Context

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.FcmTokenService
import ixveria.com.br.meupoema.callbacks.SettingsView
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.FcmTokenResponse

class FcmTokenPresenter(
    private val context: Context,
    private var view: SettingsView?,
    private val sessionUser: SessionUser
) {

    private val service = ApiClient.createService(FcmTokenService::class.java)
    private var pendingCall: Call<FcmTokenResponse>? = null

    fun updateFcmToken(newFcmToken: String) {
        val call = service.updateFcmToken(sessionUser.jwtToken, sessionUser.id, newFcmToken)
        pendingCall = call
        call.enqueue(object : Callback<FcmTokenResponse> {
            override fun onResponse(call: Call<FcmTokenResponse>, response: Response<FcmTokenResponse>) {
                if (response.isSuccessful) {
                    when (response.body()!!.validationCode) {
                        "NO_ERROR" -> view?.onSendUpdatedFcmTokenSuccess(response.body()!!.data!!)
                        else -> view?.onSendUpdatedFcmTokenError(response.body()!!.message!!)
                    }
                } else {
                    // HTTP error statuses reach the view as the resource text tagged
                    // RESPONSE_UNSUCCESSFUL, not the server's own message.
                    view?.onSendUpdatedFcmTokenError(
                        context.getString(
                            R.string.unknow_error_when_update_fcm_token,
                            "RESPONSE_UNSUCCESSFUL"
                        )
                    )
                }
            }

            // A transport failure is only reported as a failure; no error message reaches the view.
            override fun onFailure(call: Call<FcmTokenResponse>, t: Throwable) {
                view?.onSendUpdatedFcmTokenFail()
            }
        })

    }

    fun detach() {
        pendingCall?.cancel()
        view = null
    }
}
