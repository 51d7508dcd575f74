/*
 * Loads the session user's annual retrospective for a given month and passes the outcome to a
 * RetrospectiveView. fetchAnnualRetrospective builds an authenticated call from the session token
 * and user id, keeps it in pendingCall and enqueues it, and Retrofit then invokes exactly one of
 * the two callbacks. Only validation code NO_ERROR delivers data; every other outcome becomes
 * message or error text. detach cancels the remembered call and drops the view, so any callback
 * that still arrives does nothing.
 */
package ixveria.com.br.meupoema.feed

import android.content.Context

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.ProfileService
import ixveria.com.br.meupoema.callbacks.RetrospectiveView
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.AnnualRetrospectiveResponse

class AnnualRetrospectivePresenter(
    private val context: Context,
    private var view: RetrospectiveView?,
    private val sessionUser: SessionUser
) {
    private val service = ApiClient.createService(ProfileService::class.java)
    /**
     * Holds only the most recent call: a second fetch overwrites it, so detach cancels just that
     * one.
     */
    private var pendingCall: Call<AnnualRetrospectiveResponse>? = null

    fun fetchAnnualRetrospective(month: Int) {
        val call = service.readAnnualRetrospective(
            sessionUser.jwtToken,
            sessionUser.id,
            month
        )
        pendingCall = call
        call.enqueue(object : Callback<AnnualRetrospectiveResponse> {
            override fun onResponse(
                call: Call<AnnualRetrospectiveResponse>,
                response: Response<AnnualRetrospectiveResponse>
            ) {
                if(response.isSuccessful) {
                    if(response.body() != null) {
                        // Any code other than NO_ERROR shows the server's message; toString turns
                        // a null message into the text "null" instead of throwing.
                        when(response.body()!!.validationCode) {
                            "NO_ERROR" -> view?.showRetrospective(response.body()!!.data)
                            else -> view?.showRetrospectiveMessage(response.body()!!.message.toString())
                        }
                    } else {
                        // The format argument tells the cases apart in the same resource text:
                        // NULL_BODY for an empty body, RESPONSE_UNSUCCESSFUL for an HTTP error
                        // status, and RESPONSE_FAIL for a transport failure.
                        view?.showRetrospectiveMessage(context.getString(R.string.unknow_error_when_get_annual_retrospective, "NULL_BODY"))
                    }
                } else {
                    view?.showRetrospectiveMessage(context.getString(R.string.unknow_error_when_get_annual_retrospective, "RESPONSE_UNSUCCESSFUL"))
                }
            }

            override fun onFailure(call: Call<AnnualRetrospectiveResponse>, t: Throwable) {
                view?.showRetrospectiveError(context.getString(R.string.unknow_error_when_get_annual_retrospective, "RESPONSE_FAIL"))
            }
        })
    }

    fun detach() {
        pendingCall?.cancel()
        view = null
    }
}
