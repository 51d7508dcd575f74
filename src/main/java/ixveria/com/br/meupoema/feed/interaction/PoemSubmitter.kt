/*
 * Sends new poems, either as text or with a recorded audio file, and poem edits to the backend,
 * and reports progress and results to a ProfileSettingsView. Each send method shows a loading
 * state and builds request fields from the SessionUser and the post body. It then enqueues a
 * Retrofit call authorised with the user's JWT, whose callback hides the loading state and routes
 * on HTTP success and validationCode. submitPoem and submitPoemWithAudio share sendCall, so only
 * the latest of them can be cancelled, while edits use updateCall. cancel stops both calls and
 * detaches the view.
 */
package ixveria.com.br.meupoema.feed.interaction

import android.content.Context
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.PoemService
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.poem.ComposePoemPostBody
import ixveria.com.br.meupoema.models.poem.EditPoemPostBody
import ixveria.com.br.meupoema.models.response.ReturnObject
import ixveria.com.br.meupoema.callbacks.ProfileSettingsView
import ixveria.com.br.meupoema.util.MediaStorageHelper

class PoemSubmitter(private val context: Context,
                    private var view: ProfileSettingsView?,
                    private val sessionUserData: SessionUser) {

    private val api = ApiClient.createService(PoemService::class.java)
    /**
     * Shared by the text and audio submit paths; a new submit replaces the reference to the
     * earlier call.
     */
    private lateinit var sendCall: Call<ReturnObject>
    private lateinit var updateCall: Call<ReturnObject>

    /**
     * Cancelled calls still reach onFailure, but by then view is null, so nothing is shown.
     */
    fun cancel() {
        if (::sendCall.isInitialized) sendCall.cancel()
        if (::updateCall.isInitialized) updateCall.cancel()
        view = null
    }

    fun updatePoem(editPoemPostBody: EditPoemPostBody) {
        view?.showProfileEditLoading()

        val resourceMap = HashMap<String, String>()
        resourceMap["session_user_id"] = sessionUserData.id.toString()
        resourceMap["poem_id"] = editPoemPostBody.id.toString()
        // Title, text, category and alignment must be non-null. A null one throws here, after
        // loading is shown and before any request is sent.
        resourceMap["updated_title"] = editPoemPostBody.title!!
        resourceMap["updated_text"] = editPoemPostBody.text!!
        resourceMap["updated_category"] = editPoemPostBody.category!!
        resourceMap["updated_poem_alignment"] = editPoemPostBody.textAlignment!!

        val token = sessionUserData.jwtToken
        updateCall = api.updatePoem(token, resourceMap)
        updateCall.enqueue(object: Callback<ReturnObject> {
            override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                view?.hideProfileEditLoading()

                if(response.isSuccessful) {
                    val returnObject = response.body()!!
                    // NO_ERROR shows the update as done with the server message; any other code is
                    // shown as a warning carrying that message.
                    when (returnObject.validationCode) {
                        "NO_ERROR" -> {
                            view?.showPoemUpdated(returnObject.message)
                        }
                        else -> {
                            view?.showProfileEditWarning(returnObject.message)
                        }
                    }
                } else {
                    val errorMessage = context.getString(R.string.unknow_error_when_send_poem, "RESPONSE_UNSUCCESSFUL")
                    view?.showProfileEditWarning(errorMessage)
                }
            }

            override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                view?.hideProfileEditLoading()
                val errorMessage = context.getString(R.string.unknow_error_when_send_poem, "RESPONSE_FAIL")
                view?.showAvatarError(errorMessage)
            }
        })
    }

    /**
     * Same flow as updatePoem, but it sends the fields for a new poem and has no poem id.
     */
    fun submitPoem(composePoemPostBody: ComposePoemPostBody) {
        view?.showProfileEditLoading()

        val resourceMap = HashMap<String, String>()
        resourceMap["session_user_id"] = sessionUserData.id.toString()
        resourceMap["poem_title"] = composePoemPostBody.title!!
        resourceMap["poem_text"] = composePoemPostBody.text!!
        resourceMap["poem_category"] = composePoemPostBody.category!!
        resourceMap["poem_alignment"] = composePoemPostBody.textAlignment!!

        val token = sessionUserData.jwtToken
        sendCall = api.addPoem(token, resourceMap)
        sendCall.enqueue(object: Callback<ReturnObject> {
            override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                view?.hideProfileEditLoading()

                if(response.isSuccessful) {
                    val returnObject = response.body()!!
                    // NO_ERROR confirms the poem was sent; any other code shows the server's
                    // message.
                    when (returnObject.validationCode) {
                        "NO_ERROR" -> {
                            view?.showPoemSent(returnObject.message)
                        }
                        else -> {
                            view?.showProfileEditMessage(returnObject.message)
                        }
                    }
                } else {
                    val errorMessage = context.getString(R.string.unknow_error_when_send_poem, "RESPONSE_UNSUCCESSFUL")
                    view?.showProfileEditMessage(errorMessage)
                }
            }

            override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                view?.hideProfileEditLoading()
                val errorMessage = context.getString(R.string.unknow_error_when_send_poem, "RESPONSE_FAIL")
                view?.showUsernameError(errorMessage)
            }
        })
    }

    /**
     * Wraps a plain string as a text/plain part, so that it travels as an ordinary form field in
     * the multipart audio request.
     */
    private fun toTextBody(value: String) : RequestBody {
        return RequestBody.create("text/plain".toMediaTypeOrNull(), value)
    }

    /**
     * Reads the temporary recording and uploads it as multipart together with the poem metadata. A
     * missing file or an unknown MIME type ends the call with an error, and no request is sent.
     */
    fun submitPoemWithAudio(composePoemPostBody: ComposePoemPostBody) {
        view?.showProfileEditLoading()

        // A null result, meaning the temp recording could not be found, falls through to the run
        // block at the end.
        MediaStorageHelper.findMusicDir(context, "/MeuPoema/RecordedAudio/TempRecordedPoem.m4a")?.let { audioFile ->
            val filePath = audioFile.absolutePath
            val fileMimeType = MediaStorageHelper.getMimeType(audioFile.path)

            // Without a usable MIME type the request cannot be typed. The return here leaves
            // submitPoemWithAudio itself, because let is inline, so nothing is enqueued.
            if(fileMimeType == null || fileMimeType == ""){
                view?.hideProfileEditLoading()
                view?.showBioError(context.getString(R.string.compose_audio_error_when_recover_record_temp_file_type))
                return
            }

            // The request body is built from the file itself, not from bytes read in advance.
            val audioRequestBody = RequestBody.create(fileMimeType.toMediaTypeOrNull(), audioFile)

            // Drops everything up to and including the first slash. For "/a/b/T.m4a", indexOf
            // gives 0, so start is 1 and the name is "a/b/T.m4a". With no slash, indexOf gives -1,
            // start is 0, and the whole path is kept.
            val start = filePath.indexOf("/")+1
            val fileName = filePath.substring(start)
            // The file is sent in the multipart field named "audio_file".
            val fileBody = MultipartBody.Part.createFormData("audio_file", fileName, audioRequestBody)

            val params = HashMap<String, RequestBody>()
            params["session_user_id"] = toTextBody(sessionUserData.id.toString())
            params["session_nickname"] = toTextBody(sessionUserData.nickname)
            params["poem_title"] = toTextBody(composePoemPostBody.title!!)
            params["poem_category"] = toTextBody(composePoemPostBody.category!!)
            // The MIME type is sent again as a text field, in addition to being the type of the
            // file part.
            params["type"] = toTextBody(fileMimeType)
            // The cost is sent as the text "3".
            params["audio_poem_cost"] = toTextBody(3.toString())
            params["blue_heart_status_id"] = toTextBody(sessionUserData.blueHeartStatus.id.toString())

            val token = sessionUserData.jwtToken
            // Overwrites sendCall, so cancel now targets this upload.
            sendCall = api.addPoemAudio(token, fileBody, params)
            sendCall.enqueue(object: Callback<ReturnObject> {
                override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                    view?.hideProfileEditLoading()

                    if(response.isSuccessful) {
                        val returnObject = response.body()!!
                        // NO_ERROR confirms the audio poem was sent; any other code shows the
                        // server message through the bio error view.
                        when (returnObject.validationCode) {
                            "NO_ERROR" -> {
                                view?.showAudioPoemSent(returnObject.message)
                            }
                            else -> {
                                view?.showBioError(returnObject.message)
                            }
                        }
                    } else {
                        val errorMessage = context.getString(R.string.unknow_error_when_send_poem, "RESPONSE_UNSUCCESSFUL")
                        view?.showBioError(errorMessage)
                    }
                }

                override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                    view?.hideProfileEditLoading()
                    val errorMessage = context.getString(R.string.unknow_error_when_send_poem, "RESPONSE_FAIL")
                    view?.showSettingsSaveError(errorMessage)
                }
            })

        } ?: run {
            // Reached when findMusicDir returns null, meaning there is no temp recording to
            // upload.
            view?.hideProfileEditLoading()
            view?.showBioError(context.getString(R.string.compose_audio_error_when_recover_record_temp_file))
        }
    }
}
