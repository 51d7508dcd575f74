/*
 * Two form-encoded POSTs that subscribe or unsubscribe the session user from followers
 * notifications, each sending a Token header and fields built by the caller.
 */
package ixveria.com.br.meupoema.api

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import ixveria.com.br.meupoema.models.response.ReturnObject

interface NotificationService {
    /**
     * Same shape as subscribeFollowersNotifications; only the endpoint path differs.
     */
    @FormUrlEncoded
    @POST("notifications/unsubscribe_followers_notifications.php")
    fun unsubscribeFollowersNotifications(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<ReturnObject>

    @FormUrlEncoded
    @POST("notifications/subscribe_followers_notifications.php")
    fun subscribeFollowersNotifications(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<ReturnObject>
}
