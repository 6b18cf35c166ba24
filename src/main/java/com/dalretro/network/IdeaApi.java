/*
 * Builds a Retrofit service for any interface and base URL, with Gson for bodies and RxJava2
 * Observables as call results.
 */
package com.dalretro.network;

import com.dalretro.network.interceptor.TokenInterceptor;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class IdeaApi {
    /**
     * The Retrofit service for this base URL; every request carries the stored token (TokenInterceptor).
     */
    public static <T> T getApiService(Class<T> cls, String host) {
        // Each call builds a new client and Retrofit, so returned services share nothing.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new TokenInterceptor())
                .build();
        // Retrofit requires a base URL that ends with "/", or it throws here.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(host)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        return retrofit.create(cls);
    }
}
