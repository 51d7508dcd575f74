/*
 * A single form-encoded POST that sends an FCM token for the session user, authenticated by the
 * Token header.
 */
package ixveria.com.br.meupoema.api

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import ixveria.com.br.meupoema.models.response.FcmTokenResponse

interface FcmTokenService {
    @FormUrlEncoded
    @POST("users/update-fcm-token.php")
    fun updateFcmToken(
        @Header("Token") token: String,
        @Field("session_user_id") sessionUserId: Int,
        @Field("fcm_token") fcmToken: String
    ): Call<FcmTokenResponse>
}
