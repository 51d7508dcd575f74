/*
 * Retrofit calls for a user's profile: GETs read profile data, poem lists and a retrospective,
 * while form-encoded POSTs change follow state and profile details. Every call sends the Token
 * header; only the retrospective takes typed parameters, and the rest take maps built by the
 * caller.
 */
package ixveria.com.br.meupoema.api

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap
import ixveria.com.br.meupoema.models.response.AnnualRetrospectiveResponse
import ixveria.com.br.meupoema.models.response.FollowUnfollowResponse
import ixveria.com.br.meupoema.models.response.PoemListResponse
import ixveria.com.br.meupoema.models.response.ProfileDataResponse
import ixveria.com.br.meupoema.models.response.ReturnObject

interface ProfileService {
    /**
     * Both values become query parameters; for example, profileId 7 and month 3 are appended as
     * ?profile_id=7&month=3.
     */
    @GET("users/user-annual-retrospective.php")
    fun readAnnualRetrospective(
        @Header("Token") token: String,
        @Query("profile_id") profileId: Int,
        @Query("month") month: Int
    ): Call<AnnualRetrospectiveResponse>

    /**
     * Follow and unfollow share FollowUnfollowResponse and differ only in path.
     */
    @FormUrlEncoded
    @POST("users/follow.php")
    fun followUser(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<FollowUnfollowResponse>

    @FormUrlEncoded
    @POST("users/update-profile.php")
    fun updateProfile(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<ReturnObject>

    @FormUrlEncoded
    @POST("users/unfollow.php")
    fun unfollowUser(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<FollowUnfollowResponse>

    @GET("users/read_one.php")
    fun readProfile(
        @Header("Token") token: String,
        @QueryMap queries: MutableMap<String, String>
    ): Call<ProfileDataResponse>

    /**
     * Picture and cover updates are plain form fields, not multipart, so whatever identifies the
     * image must fit in a string value of the map.
     */
    @FormUrlEncoded
    @POST("users/update-profile-picture.php")
    fun updateProfilePicture(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<ReturnObject>

    /**
     * The path sits under poems/, not users/, yet the call returns the same PoemListResponse as
     * searchOwnPoems.
     */
    @GET("poems/read.php")
    fun readUserPoems(
        @Header("Token") token: String,
        @QueryMap queries: MutableMap<String, String>
    ): Call<PoemListResponse>

    @GET("users/user-own-poem-search.php")
    fun searchOwnPoems(
        @Header("Token") token: String,
        @QueryMap queries: MutableMap<String, String>
    ): Call<PoemListResponse>

    @FormUrlEncoded
    @POST("users/update-profile-cover.php")
    fun updateProfileCover(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<ReturnObject>
}
