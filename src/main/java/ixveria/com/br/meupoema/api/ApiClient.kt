/*
 * Builds one Retrofit instance over one OkHttpClient and creates service proxies from it, so every
 * service made by createService shares the base path, Gson conversion, timeouts and header
 * interceptor.
 */
package ixveria.com.br.meupoema.api

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ixveria.com.br.meupoema.util.UserAgentProvider
import java.util.concurrent.TimeUnit

object ApiClient {
    /**
     * Opening a connection may take up to 40 seconds; after that, each read or write may take up
     * to 20.
     */
    private val okHttpClient: OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(HeaderInterceptor)
            .connectTimeout(40, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    private val retrofitBuilder = Retrofit.Builder()
        .baseUrl("https://www.api-host.example/api/rest/v1/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
    private val retrofit = retrofitBuilder.build()

    fun <S> createService(serviceClass: Class<S>): S {
        return retrofit.create(serviceClass)
    }

    // Adds the default headers to every request
    private object HeaderInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder().apply {
                addHeader(
                    "User-Agent",
                    UserAgentProvider.userAgent()
                )
                addHeader("Content-type", "application/json")
                // Because Accept-Encoding is already set here, OkHttp does not add its own gzip
                // header, so it will not transparently decompress responses.
                addHeader("Accept-Encoding", "application/gzip")
            }
            return chain.proceed(builder.build())
        }
    }

}
