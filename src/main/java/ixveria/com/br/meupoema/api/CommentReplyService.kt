/*
 * Retrofit calls for replies to comments: reads go out as a GET with query parameters, while
 * update, add and remove are form-encoded POSTs. Every call sends the Token header, and callers
 * build the field and query maps, so the parameter names the server expects are not fixed here.
 */
package ixveria.com.br.meupoema.api

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.QueryMap
import ixveria.com.br.meupoema.models.comment.CommentReplyListResponse
import ixveria.com.br.meupoema.models.comment.DeleteCommentReplyResponse
import ixveria.com.br.meupoema.models.comment.SendCommentReplyResponse
import ixveria.com.br.meupoema.models.response.ReturnObject

interface CommentReplyService {
    @GET("comment-replies/read.php")
    fun readCommentReplies(
        @Header("Token") token: String,
        @QueryMap queries: MutableMap<String, String>
    ): Call<CommentReplyListResponse>

    @FormUrlEncoded
    @POST("comment-replies/update.php")
    fun updateCommentReply(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<ReturnObject>

    @FormUrlEncoded
    @POST("comment-replies/add.php")
    fun addCommentReply(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<SendCommentReplyResponse>

    @FormUrlEncoded
    @POST("comment-replies/remove.php")
    fun removeCommentReply(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<DeleteCommentReplyResponse>
}
