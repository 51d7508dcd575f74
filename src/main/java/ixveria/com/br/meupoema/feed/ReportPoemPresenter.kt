/*
 * Sends a poem report for the session user through a Retrofit call and relays progress and outcome
 * to an AccountView. reportPoem checks the motive, shows a sending message, builds the form
 * parameters and enqueues the call, keeping it in reportCall. cancelCall cancels that call and
 * drops the view, so later callbacks reach nothing.
 */
package ixveria.com.br.meupoema.feed

import android.content.Context
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.PoemReportService
import ixveria.com.br.meupoema.callbacks.AccountView
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.ReturnObject

class ReportPoemPresenter constructor(context: Context, view: AccountView?, sessionUserData: SessionUser) {
    private val context: Context
    private var view: AccountView?
    private val sessionUserData: SessionUser
    private val poemService: PoemReportService
    /**
     * Holds only the most recent call: a second reportPoem replaces it, so cancelCall cancels just
     * the latest one.
     */
    private var reportCall: Call<ReturnObject>? = null

    fun cancelCall() {
        reportCall?.cancel()
        // With view null, every view?. call in the callbacks becomes a no-op, so a late answer
        // does not touch a closed screen.
        view = null
    }

    fun reportPoem(poemId: Int, reportOption: String?) {
        // A null or empty motive stops here with an alert and sends no request.
        if (reportOption.isNullOrEmpty()) {
            view?.showAccountDetailMessage(context.getString(R.string.write_report_motive_alert))
            return
        }
        view?.showAccountDetailSuccess(context.getString(R.string.sending_info_text))
        // Values are strings, so poemId 7 goes out as "7".
        val params: MutableMap<String, String> = HashMap()
        params["session_user_id"] = sessionUserData.getId().toString()
        params["poem_id"] = poemId.toString()
        // After the isNullOrEmpty check the compiler treats reportOption as non-null, which lets
        // it fit the String-valued map.
        params["motive"] = reportOption
        val jwtToken = sessionUserData.getJwtToken()
        val reportCall = poemService.reportPoem(jwtToken, params)
        this.reportCall = reportCall
        reportCall.enqueue(object : Callback<ReturnObject> {
            override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                // Loading is hidden before branching, so every response path clears it.
                view?.hideAccountDetailLoading()
                if (response.isSuccessful) {
                    val returnObject = response.body()
                    if (returnObject != null) {
                        // Only "NO_ERROR" counts as success; any other code shows the server's
                        // message as an error.
                        when (returnObject.getValidationCode()) {
                            "NO_ERROR" -> view?.showAccountDetailEmpty(returnObject.getMessage())
                            else -> view?.showAccountDetailError(returnObject.getMessage())
                        }
                    } else {
                        // The format argument tags where handling stopped: null body, unsuccessful
                        // status, or failure.
                        view?.showAccountDetailError(context.getString(R.string.unknow_error_when_report_poem, "NULL_BODY"))
                    }
                } else {
                    view?.showAccountDetailError(context.getString(R.string.unknow_error_when_report_poem, "RESPONSE_UNSUCCESSFUL"))
                }
            }

            override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                view?.hideAccountDetailLoading()
                view?.showAccountDetailWarning(context.getString(R.string.unknow_error_when_report_poem, "RESPONSE_FAIL"))
            }
        })
    }

    init {
        this.context = context
        this.view = view
        this.sessionUserData = sessionUserData
        // The service is created once per presenter and reused by every reportPoem.
        poemService = ApiClient.createService(PoemReportService::class.java)
    }
}
