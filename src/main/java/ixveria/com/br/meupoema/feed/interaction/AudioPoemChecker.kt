/*
 * Asks the backend whether an audio poem exists and reports the answer to a StatusView.
 * checkAudioPoem builds form fields from the session user and the audio URL, then enqueues a
 * Retrofit call authorised with the user's JWT. The callback turns each outcome (available,
 * missing, server error code, empty body, HTTP failure, network failure) into a view call. cancel
 * stops the pending call and drops the view, so a callback that still arrives later does nothing.
 */
package ixveria.com.br.meupoema.feed.interaction

import android.content.Context
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.PoemService
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.ReturnObject
import ixveria.com.br.meupoema.callbacks.StatusView

class AudioPoemChecker(private var context: Context,
                       private var view: StatusView?,
                       private val sessionUserData: SessionUser) {

    private val api = ApiClient.createService(PoemService::class.java)
    /**
     * Holds only the most recent request; each checkAudioPoem call overwrites it, so cancel can
     * stop only the latest one.
     */
    private lateinit var call: Call<ReturnObject>

    fun checkAudioPoem(audioUrl: String) {
        // Both callbacks call hideStatusLoading before reporting a result.
        view?.showStatusEmpty()
        val resourceMap = HashMap<String, String>()
        resourceMap["session_user_id"] = sessionUserData.id.toString()
        // The id sent is the text after the first occurrence of the marker, up to any later
        // occurrence, so audioUrl must contain that marker.
        resourceMap["audio_url_id"] = audioUrl.split("app.example/")[1]

        val token = sessionUserData.jwtToken
        call = api.checkAudioPoemIntegrity(token, resourceMap)
        call.enqueue(object: Callback<ReturnObject> {
            override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {

                view?.hideStatusLoading()

                if(response.isSuccessful) {
                    response.body()?.let { returnObject ->
                        when (returnObject.validationCode) {
                            "NO_ERROR" -> {
                                returnObject.data?.let {
                                    // The flag is compared as text: only the exact string "true"
                                    // counts as available, and any other value, including "false",
                                    // shows the missing-poem alert.
                                    if(it == "true"){
                                        // Is ok
                                        view?.onAudioPoemAvailable()
                                    } else {
                                        // Is not ok
                                        val errorMessage = context.getString(R.string.audio_poem_dosent_exist_alert)
                                        view?.showStatusError(errorMessage)
                                    }
                                } ?: run {
                                    // A NO_ERROR reply with null data is reported with the same
                                    // NULL_BODY code as a reply with no body at all.
                                    val errorMessage = context.getString(R.string.unknow_error_when_load_poem, "NULL_BODY")
                                    view?.showStatusError(errorMessage)
                                }
                            }
                            else -> {
                                // The server's own message is preferred; the generic text with the
                                // validation code fills in only when that message is null.
                                view?.showStatusError(returnObject.message
                                    ?: context.getString(R.string.unknow_error_when_load_poem, returnObject.validationCode))
                            }
                        }
                    } ?: run {
                        val errorMessage = context.getString(R.string.unknow_error_when_load_poem, "NULL_BODY")
                        view?.showStatusError(errorMessage)
                    }
                } else {
                    // Non-2xx HTTP status.
                    val errorMessage = context.getString(R.string.unknow_error_when_load_poem, "RESPONSE_UNSUCCESSFUL")
                    view?.showStatusError(errorMessage)
                }
            }

            override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                view?.hideStatusLoading()
                val errorMessage =context.getString(R.string.unknow_error_when_load_poem, "RESPONSE_FAIL")
                view?.showStatusMessage(errorMessage)
            }
        })
    }

    fun cancel(){
        // Retrofit reports a cancelled call through onFailure; view is cleared on the next line,
        // so that callback's view calls do nothing.
        if (::call.isInitialized) call.cancel()
        view = null
    }
}
