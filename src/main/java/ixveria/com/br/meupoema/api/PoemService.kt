/*
 * Retrofit calls for poems: reads go out as GETs with query maps, writes go out as form-encoded
 * POSTs with either typed fields or caller-built maps, and the audio upload is the one multipart
 * POST. Every call carries the Token header.
 */
package ixveria.com.br.meupoema.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.QueryMap
import ixveria.com.br.meupoema.models.response.PoemListResponse
import ixveria.com.br.meupoema.models.response.PoemResponse
import ixveria.com.br.meupoema.models.response.ReturnObject

interface PoemService {
    @GET("poems/read_liked.php")
    fun readLikedPoems(
        @Header("Token") token: String,
        @QueryMap queries: MutableMap<String, String>
    ): Call<PoemListResponse>

    @FormUrlEncoded
    @POST("poems/remove.php")
    fun removePoem(
        @Header("Token") token: String,
        @Field("session_user_id") sessionUserId: Int,
        @Field("poem_id") poemId: Int,
        @Field("audio_url") audioUrl: String?
    ): Call<ReturnObject>

    /**
     * Like and unlike take the same two typed fields; only the endpoint differs.
     */
    @FormUrlEncoded
    @POST("poems/like.php")
    fun likePoem(
        @Header("Token") token: String,
        @Field("session_user_id") sessionUserId: Int,
        @Field("poem_id") poemId: Int
    ): Call<ReturnObject>

    @FormUrlEncoded
    @POST("poems/unlike.php")
    fun unlikePoem(
        @Header("Token") token: String,
        @Field("session_user_id") sessionUserId: Int,
        @Field("poem_id") poemId: Int
    ): Call<ReturnObject>

    @GET("poems/check-audio-poem-integrity.php")
    fun checkAudioPoemIntegrity(
        @Header("Token") token: String,
        @QueryMap queries: MutableMap<String, String>
    ): Call<ReturnObject>

    @FormUrlEncoded
    @POST("poems/update.php")
    fun updatePoem(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<ReturnObject>

    @Multipart
    @POST("poems/add_audio.php")
    fun addPoemAudio(
        @Header("Token") token: String,
        @Part audio: MultipartBody.Part?,
        @PartMap params: HashMap<String, RequestBody>
    ): Call<ReturnObject>

    @FormUrlEncoded
    @POST("poems/add.php")
    fun addPoem(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<ReturnObject>

    /**
     * Returns a PoemResponse for one poem, unlike the list-returning readLikedPoems.
     */
    @GET("poems/read-one.php")
    fun readPoem(
        @Header("Token") token: String,
        @QueryMap queries: MutableMap<String, String>
    ): Call<PoemResponse>
}
