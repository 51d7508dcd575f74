/*
 * Loads one poem by id for a detail view. loadPoem shows the poem count first, then builds the
 * request map and enqueues readPoem. Both callbacks hide the loading indicator before choosing
 * between showPoemDetail, showPoemDetailMessage and showPoemDetailError. Transport failures go to
 * showPoemDetailError, while empty, rejected or non-2xx replies go to showPoemDetailMessage.
 * detach cancels the pending call and clears the view.
 */
package ixveria.com.br.meupoema.feed.interaction

import android.content.Context
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.PoemService
import ixveria.com.br.meupoema.callbacks.PoemDetailView
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.PoemResponse

class PoemLoadController(private val context: Context,
                         private var view: PoemDetailView?,
                         private val sessionUserData: SessionUser) {

    private val apiService: PoemService = ApiClient.createService(PoemService::class.java)
    private var call: Call<PoemResponse>? = null

    fun detach() {
        call?.let {
            it.cancel()
        }
        view = null
    }

    /**
     * poemCount is only displayed and is not sent to the server; only the session user id and
     * poemId go into the request.
     */
    fun loadPoem(poemCount: Int, poemId: Int) {
        view?.showPoemCount(poemCount)
        val options = HashMap<String, String>()
        options["session_user_id"] = sessionUserData.id.toString()
        options["poem_id"] = poemId.toString()
        call = apiService.readPoem(sessionUserData.jwtToken, options)
        call?.let {
            it.enqueue(object : Callback<PoemResponse> {
                override fun onResponse(call: Call<PoemResponse>, response: Response<PoemResponse>) {
                    // Hidden before any branching, so every response path ends the loading state.
                    view?.hidePoemDetailLoading()
                    if (response.isSuccessful) {
                        val pResponse = response.body()
                        if (pResponse != null) {
                            if (pResponse.validationCode != "NO_ERROR") {
                                // Relies on a rejected response always carrying a message, because
                                // the !! throws if it is null.
                                view?.showPoemDetailMessage(pResponse.message!!)
                            } else {
                                val poem = pResponse.data
                                // A "NO_ERROR" reply with null data reuses the "NULL_BODY" tag, so
                                // the user sees the same text as for a missing body.
                                if (poem != null) {
                                    view?.showPoemDetail(poem)
                                } else {
                                    view?.showPoemDetailMessage(context.getString(R.string.unknow_error_when_load_poem, "NULL_BODY"))
                                }
                            }
                        } else {
                            view?.showPoemDetailMessage(context.getString(R.string.unknow_error_when_load_poem, "NULL_BODY"))
                        }
                    } else {
                        view?.showPoemDetailMessage(context.getString(R.string.unknow_error_when_load_poem, "RESPONSE_UNSUCCESSFUL"))
                    }
                }

                override fun onFailure(call: Call<PoemResponse>, t: Throwable) {
                    view?.hidePoemDetailLoading()
                    view?.showPoemDetailError(context.getString(R.string.unknow_error_when_load_poem, "RESPONSE_FAIL"))
                }
            })
        }
    }
}
