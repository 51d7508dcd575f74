/*
 * One form-encoded POST that reports a poem, carrying a Token header and caller-built fields, and
 * returning the generic ReturnObject.
 */
package ixveria.com.br.meupoema.api

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import ixveria.com.br.meupoema.models.response.ReturnObject

interface PoemReportService {
    @FormUrlEncoded
    @POST("poems/report.php")
    fun reportPoem(
        @Header("Token") token: String,
        @FieldMap fields: MutableMap<String, String>
    ): Call<ReturnObject>
}
