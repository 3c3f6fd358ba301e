/*
 * Retrofit interface for the ids request, GET ids?versionName=…&clientId=… against the base URL,
 * parsed into an IdResponse.
 */
package com.elvitia.adlibrary.network;

import com.elvitia.adlibrary.dataclasses.IdResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface Api {

    @GET("ids")
    Call<IdResponse> getIds(@Query("versionName") String versionName, @Query("clientId") String clientId);
}
