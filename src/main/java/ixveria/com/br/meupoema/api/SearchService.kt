/*
 * Retrofit GET calls for search: three return poem lists and one returns profiles, each with a
 * Token header and a query map built by the caller.
 */
package ixveria.com.br.meupoema.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.QueryMap
import ixveria.com.br.meupoema.models.response.PoemListResponse
import ixveria.com.br.meupoema.models.response.ProfileListResponse

interface SearchService {
    @GET("search/category.php")
    fun searchCategory(
        @Header("Token") token: String,
        @QueryMap queries: MutableMap<String, String>
    ): Call<PoemListResponse>

    @GET("search/poem.php")
    fun searchPoems(
        @Header("Token") token: String,
        @QueryMap queries: MutableMap<String, String>
    ): Call<PoemListResponse>

    /**
     * Same path, map and result type as searchPoems, so the two send identical requests for the
     * same map.
     */
    @GET("search/poem.php")
    fun searchPoemList(
        @Header("Token") token: String,
        @QueryMap queries: MutableMap<String, String>
    ): Call<PoemListResponse>

    @GET("search/person.php")
    fun searchPeople(
        @Header("Token") token: String,
        @QueryMap queries: MutableMap<String, String>
    ): Call<ProfileListResponse>
}
