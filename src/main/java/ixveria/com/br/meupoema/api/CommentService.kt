/*
 * Mirrors the reply service for top-level comments: update, remove and add are form-encoded POSTs
 * and read is a GET, each with a Token header and a map of parameters built by the caller.
 */
package ixveria.com.br.meupoema.api

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.QueryMap
import ixveria.com.br.meupoema.models.comment.CommentListResponse
import ixveria.com.br.meupoema.models.comment.DeleteCommentResponse
import ixveria.com.br.meupoema.models.comment.SendCommentResponse
import ixveria.com.br.meupoema.models.response.ReturnObject

interface CommentService {
    @FormUrlEncoded
    @POST("comments/update.php")
    fun updateComment(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<ReturnObject>

    @FormUrlEncoded
    @POST("comments/remove.php")
    fun removeComment(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<DeleteCommentResponse>

    @FormUrlEncoded
    @POST("comments/add.php")
    fun addComment(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<SendCommentResponse>

    /**
     * Query map entries are appended to the URL in the map's iteration order, and Retrofit
     * URL-encodes each key and value.
     */
    @GET("comments/read.php")
    fun readComments(
        @Header("Token") token: String,
        @QueryMap queries: MutableMap<String, String>
    ): Call<CommentListResponse>
}
