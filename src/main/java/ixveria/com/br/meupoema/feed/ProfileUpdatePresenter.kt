/*
 * Sends profile edits and photo uploads for the signed-in user to the remote profile service and
 * reports each outcome to an attached view. Each update method checks or packs its inputs into a
 * string map, stores the resulting Retrofit call in pendingCall and enqueues it. The callbacks
 * hide the loading indicator, then branch on HTTP success, a null body and the body's
 * validationCode. Photo updates also write the returned data into the shared SessionUser and
 * persist it through UserSession. detach cancels the latest call and drops the view, so later
 * callbacks do no UI work.
 */
package ixveria.com.br.meupoema.feed

import android.content.Context
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.ProfileService
import ixveria.com.br.meupoema.callbacks.ResponseView
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.ReturnObject

class ProfileUpdatePresenter(private var context: Context,
                             private var view: ResponseView?,
                             private val sessionUserData: SessionUser) {

    private val userApi: ProfileService = ApiClient.createService(ProfileService::class.java)
    /**
     * Holds only the most recently started request, so a second update overwrites it and detach
     * cancels just that one.
     */
    private var pendingCall: Call<ReturnObject>? = null

    fun updateProfile(updatedNickname: String?, updatedBio: String?, updatedBirthday: String?) {

        // Nickname and birthday are required, but bio may be null or empty; a failed check returns
        // before any loading indicator appears.
        if (updatedNickname.isNullOrEmpty()) {
            view?.showResponseFailure(context.getString(R.string.name_cannot_be_blank_msg))
            return
        }

        if (updatedBirthday.isNullOrEmpty()) {
            view?.showResponseFailure(context.getString(R.string.birthday_cannot_be_blank_msg))
            return
        }

        view?.showResponseLoading("Atualizando perfil...")

        //create body params
        val params = HashMap<String, String>()

        params["session_user_id"] = sessionUserData.id.toString()
        // The isNullOrEmpty checks above smart-cast both parameters to non-null, which lets them
        // go straight into the map.
        params["updated_name"] = updatedNickname
        params["updated_bio"] = updatedBio.toString()
        params["updated_birthday"] = updatedBirthday

        //call api

        pendingCall = userApi.updateProfile(sessionUserData.jwtToken, params)

        pendingCall!!.enqueue(object : Callback<ReturnObject> {
            override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                view?.hideResponseLoading()

                if (response.isSuccessful) {

                    if (response.body() == null) {
                        view?.showResponseMessage(context.getString(R.string.unknow_error_when_update_profile_data, "NULL_BODY"))
                    } else {

                        // A server-side rejection arrives as an HTTP success whose validationCode
                        // is anything but "NO_ERROR", and its message is shown unchanged.
                        if (response.body()!!.validationCode != "NO_ERROR") {
                            view?.showResponseMessage(response.body()!!.message)
                        } else {
                            view?.onResponseReceived(response.body()!!)
                        }


                    }

                } else {
                    view?.showResponseMessage(context.getString(R.string.unknow_error_when_update_profile_data, "RESPONSE_UNSUCCESSFUL"))
                }
            }

            // Network errors land here, and so does a cancelled call; after detach the view is
            // null, so nothing is shown.
            override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                view?.hideResponseLoading()
                view?.showResponseEmpty(context.getString(R.string.unknow_error_when_update_profile_data, "RESPONSE_FAIL"))
            }
        })
    }

    fun updatePhoto(imageBase64: String, profilePicture: Boolean) {

        view?.showResponseLoading("Atualizando foto...")

        //create body params
        val params = HashMap<String, String>()

        params["session_user_id"] = sessionUserData.id.toString()
        params["session_nickname"] = sessionUserData.nickname
        params["image_base_64"] = imageBase64

        // profilePicture picks the endpoint and also decides which SessionUser field receives the
        // returned data on success.
        pendingCall = if (profilePicture) {
            userApi.updateProfilePicture(sessionUserData.jwtToken, params)
        } else {
            userApi.updateProfileCover(sessionUserData.jwtToken, params)
        }

        pendingCall!!.enqueue(object : Callback<ReturnObject> {
            override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                view?.hideResponseLoading()

                if (response.isSuccessful) {

                    if (response.body() == null) {
                        view?.showResponseError(context.getString(R.string.unknow_error_when_update_profile_data, "NULL_BODY"))
                    } else {

                        when (response.body()?.validationCode) {
                            "NO_ERROR" -> {

                                if (profilePicture) {
                                    // The response data replaces the stored picture reference in
                                    // the shared session object.
                                    sessionUserData.profilePicture = response.body()?.data
                                } else {
                                    sessionUserData.coverPicture = response.body()?.data
                                }

                                // The user is saved before the view is told, so the new picture
                                // survives beyond this presenter by the time the view reacts.
                                UserSession.getInstance().saveLoggedUser(sessionUserData, context)
                                view?.showPhotoUpdated(response.body()!!.message)
                            }

                            else -> {
                                view?.showResponseError(response.body()!!.message)
                            }
                        }

                    }

                } else {
                    // Photo updates report failures through showResponseError and
                    // showResponseWarning, while profile updates use showResponseMessage and
                    // showResponseEmpty.
                    view?.showResponseError(context.getString(R.string.unknow_error_when_update_profile_data, "RESPONSE_UNSUCCESSFUL"))
                }
            }

            override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                view?.hideResponseLoading()
                view?.showResponseWarning(context.getString(R.string.unknow_error_when_update_profile_data, "RESPONSE_FAIL"))
            }
        })
    }

    /**
     * Call this from the view's teardown. Every view call here is null-safe, so clearing view
     * turns any late callback into a no-op.
     */
    fun detach() {
        pendingCall?.cancel()
        view = null
    }

}
