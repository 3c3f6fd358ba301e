/*
 * Builds, once per process, the Retrofit client for the ids server and hands out its Api. The base
 * URL is read from the adlibrary.base_url property only when the instance is first created, so
 * changing the property later has no effect. Replies are parsed by Gson, and callbacks run on the
 * main looper.
 */
package com.elvitia.adlibrary.network;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private static RetrofitClient instance;
    private final Api myApi;

    private RetrofitClient() {
        // Callbacks are posted on the main looper, as Retrofit does on a device, because loadAds
        // touches views.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Retrofit rejects a base URL whose path does not end in a slash, so the property's value
        // must end in one.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("adlibrary.base_url", "http://localhost:8080/"))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build();
        myApi = retrofit.create(Api.class);
    }

    /**
     * Synchronized so that two first callers on different threads cannot build two instances.
     */
    public static synchronized RetrofitClient getInstance() {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        return instance;
    }

    public Api getMyApi() {
        return myApi;
    }
}
