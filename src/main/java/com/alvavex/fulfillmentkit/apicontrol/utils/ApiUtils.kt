package com.alvavex.fulfillmentkit.apicontrol.utils

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiUtils {

    /**
     * A service for baseUrl; a non-null header goes out as the Authorization header of every request.
     */
    fun getAPIService(baseUrl: String, header: String?): APIService {
        val client = OkHttpClient.Builder()
        if (header != null) {
            client.addInterceptor { chain -> chain.proceed(chain.request().newBuilder().header("Authorization", header).build()) }
        }
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(APIService::class.java)
    }
}
