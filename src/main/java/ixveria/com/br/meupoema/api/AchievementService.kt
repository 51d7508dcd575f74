/*
 * Retrofit calls that read and update a user's blue-heart achievement status, each authenticated
 * by a Token header.
 */
package ixveria.com.br.meupoema.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.QueryMap
import ixveria.com.br.meupoema.models.response.BlueHeartStatusResponse

interface AchievementService {
    @GET("user-achievements/read-blue-hearts-status.php")
    fun readBlueHeartsStatus(
        @Header("Token") token: String,
        @Query("session_user_id") sessionUserId: Int
    ): Call<BlueHeartStatusResponse>

    /**
     * An update sent as a GET: each map entry becomes a URL query parameter, not a form body
     * field.
     */
    @GET("user-achievements/update-blue-hearts-status.php")
    fun updateBlueHeartsStatus(
        @Header("Token") token: String,
        @QueryMap queries: MutableMap<String, String>
    ): Call<BlueHeartStatusResponse>
}
