/*
 * Builds the Retrofit implementation of ApiService. It uses an OkHttp client with four-minute
 * connect, read and write timeouts, Gson for JSON bodies, and an RxJava 2 call adapter so that
 * service methods can return Observable or Single.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.api;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

 /**
  * Read on every createApiService call, so assigning a new value first changes the host for
  * services built afterwards.
  */
 public static String BASE_URL = "https://partners.example";

    /**
     * Each call builds a fresh OkHttp client and Retrofit instance.
     */
    public static ApiService createApiService(Context context) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(4, TimeUnit.MINUTES);
        clientBuilder.readTimeout(4, TimeUnit.MINUTES);
        clientBuilder.writeTimeout(4, TimeUnit.MINUTES);

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(BASE_URL);
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        builder.client(clientBuilder.build());
        return builder.build().create(ApiService.class);
    }

}
