package ixveria.com.br.meupoema.feed

import android.content.Context

import k.d_2
import k.f_2
import k.t
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.FcmTokenService
import ixveria.com.br.meupoema.callbacks.SettingsView
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.FcmTokenResponse

/**
 * Sends a new FCM token for the session user and reports the outcome on the settings view.
 */
class FcmTokenPresenter(
    private val context: Context,
    private var view: SettingsView?,
    private val sessionUser: SessionUser
) {

    private val service = ApiClient.instance.createService(FcmTokenService::class.java)
    /**
     * Only the latest call is kept, so detach cancels just that one.
     */
    private var pendingCall: d_2<FcmTokenResponse>? = null

    fun updateFcmToken(newFcmToken: String) {
        val call = service.updateFcmToken(sessionUser.jwtToken, sessionUser.id, newFcmToken)
        pendingCall = call
        call.p0(object : f_2<FcmTokenResponse> {
            override fun a(call: d_2<FcmTokenResponse>, response: t<FcmTokenResponse>) {
                if (response.d()) {
                    // Unlike the retrospective presenter, this assumes a successful response
                    // always has a body, and that data or message is set for its code; a null here
                    // throws inside the callback.
                    when (response.a()!!.validationCode) {
                        "NO_ERROR" -> view?.showSettingsMessage(response.a()!!.data!!)
                        else -> view?.showSettingsError(response.a()!!.message!!)
                    }
                } else {
                    // Non-2xx responses are reported with the RESPONSE_UNSUCCESSFUL tag.
                    view?.showSettingsError(
                        context.getString(
                            R.string.unknow_error_when_update_fcm_token,
                            "RESPONSE_UNSUCCESSFUL"
                        )
                    )
                }
            }

            // A transport failure only shows the loading state; no error message reaches the view.
            override fun b(call: d_2<FcmTokenResponse>, t: Throwable) {
                view?.showSettingsLoading()
            }
        })

    }

    /**
     * Cancels the pending call and drops the view so late callbacks do nothing.
     */
    fun detach() {
        pendingCall?.cancel()
        view = null
    }
}
