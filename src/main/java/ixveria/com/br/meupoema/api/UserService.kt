/*
 * Account calls for login, signup, nickname checks and deactivation; only deactivateUser sends a
 * Token header, while login, createUser and checkNickname go out without one.
 */
package ixveria.com.br.meupoema.api

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import ixveria.com.br.meupoema.models.response.LoginResponse
import ixveria.com.br.meupoema.models.response.ReturnObject

interface UserService {
    /**
     * Returns LoginResponse rather than the generic ReturnObject used by createUser.
     */
    @FormUrlEncoded
    @POST("users/login.php")
    fun login(@FieldMap fields: MutableMap<String, String>): Call<LoginResponse>

    /**
     * A GET with no Token header; the username is URL-encoded into the query string.
     */
    @GET("users/check-nickname.php")
    fun checkNickname(
        @Query("username") username: String
    ): Call<ReturnObject>

    @FormUrlEncoded
    @POST("users/deactivate.php")
    fun deactivateUser(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String?>
    ): Call<ReturnObject>

    @FormUrlEncoded
    @POST("users/create.php")
    fun createUser(
        @FieldMap fields: MutableMap<String, String?>
    ): Call<ReturnObject>
}
