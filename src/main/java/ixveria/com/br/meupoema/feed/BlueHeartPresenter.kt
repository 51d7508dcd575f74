/*
 * Loads and updates a user's blue heart status through Retrofit and reports the results to a
 * BlueHeartView. Loading and updating each keep their own call field, so both can run at once, and
 * cancelCalls cancels both before it detaches the view. loadStatus wraps its request in a loading
 * indicator, while updateStatus shows none and only reports the outcome. The updating field
 * records which of the two was started last.
 */
package ixveria.com.br.meupoema.feed

import android.content.Context
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.api.AchievementService
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.callbacks.BlueHeartView
import ixveria.com.br.meupoema.models.BlueHeartStatus
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.BlueHeartStatusResponse

class BlueHeartPresenter(private val context: Context, private var view: BlueHeartView?, private val sessionUserData: SessionUser) {
    private val blueHeartService: AchievementService = ApiClient.createService(AchievementService::class.java)
    /**
     * Kept separate from updateCall so that an update in flight does not replace the load request,
     * and the other way round.
     */
    private var call: Call<BlueHeartStatusResponse>? = null
    private var updateCall: Call<BlueHeartStatusResponse>? = null
    /**
     * Set to 0 when loadStatus starts and to 1 when updateStatus starts; no callback resets it,
     * and only this class can write it.
     */
    var updating: Int = 0
        private set

    fun cancelCalls() {
        call?.cancel()
        updateCall?.cancel()
        view = null
    }

    fun loadStatus() {
        updating = 0
        view?.showBlueHeartLoading()
        val token = sessionUserData.jwtToken
        // The user id is passed to the service directly, while updateStatus sends its values as a
        // form map.
        call = blueHeartService.readBlueHeartsStatus(token, sessionUserData.id)
        call!!.enqueue(object : Callback<BlueHeartStatusResponse> {
            override fun onResponse(call: Call<BlueHeartStatusResponse>, response: Response<BlueHeartStatusResponse>) {
                view?.hideBlueHeartLoading()
                if (response.isSuccessful) {
                    val returnObject = response.body()
                    if (returnObject != null) {
                        // NO_ERROR passes the returned data to the view; any other code shows the
                        // server's message as a load error.
                        when (returnObject.validationCode) {
                            "NO_ERROR" -> view?.showBlueHeartStatus(response.body()!!.data)

                             else -> view?.showBlueHeartLoadError(returnObject.message.toString())
                        }
                    } else {
                        view?.showBlueHeartLoadError(context.getString(R.string.unknow_error_when_read_blue_heart_status, "NULL_BODY"))
                    }
                } else {
                    view?.showBlueHeartLoadError(context.getString(R.string.unknow_error_when_read_blue_heart_status, "RESPONSE_UNSUCCESSFUL"))
                }
            }

            // Transport failures and cancellations end here; the loading indicator is hidden
            // first, as in onResponse.
            override fun onFailure(call: Call<BlueHeartStatusResponse>, t: Throwable) {
                view?.hideBlueHeartLoading()
                view?.showBlueHeartError(context.getString(R.string.unknow_error_when_read_blue_heart_status, "RESPONSE_FAIL"))
            }
        })
    }

    fun updateStatus(blueHeartStatus: BlueHeartStatus) {
        updating = 1
        val parameters = HashMap<String, String>()
        parameters["session_user_id"] = sessionUserData.id.toString()
        parameters["blue_heart_status_id"] = blueHeartStatus.id.toString()
        // The passed object's amount is sent as new_amount, so the caller sets the wanted value on
        // the object before calling.
        parameters["new_amount"] = blueHeartStatus.amount.toString()
        val token = sessionUserData.jwtToken
        updateCall = blueHeartService.updateBlueHeartsStatus(token, parameters)
        updateCall!!.enqueue(object : Callback<BlueHeartStatusResponse> {
            // No loading indicator was shown for the update, so nothing is hidden before the
            // outcome is routed.
            override fun onResponse(call: Call<BlueHeartStatusResponse>, response: Response<BlueHeartStatusResponse>) {
                if (response.isSuccessful) {
                    val returnObject = response.body()
                    if (returnObject != null) {
                        when (returnObject.validationCode) {
                            "NO_ERROR" -> view?.updateBlueHeartStatus(response.body()!!.data)

                             else -> view?.showBlueHeartUpdateError(returnObject.message.toString())
                        }
                    } else {
                        view?.showBlueHeartUpdateError(context.getString(R.string.unknow_error_when_update_blue_heart_status, "NULL_BODY"))
                    }
                } else {
                    view?.showBlueHeartUpdateError(context.getString(R.string.unknow_error_when_update_blue_heart_status, "RESPONSE_UNSUCCESSFUL"))
                }
            }

            override fun onFailure(call: Call<BlueHeartStatusResponse>, t: Throwable) {
                view?.showBlueHeartMessage(context.getString(R.string.unknow_error_when_update_blue_heart_status, "RESPONSE_FAIL"))
            }
        })
    }
}
