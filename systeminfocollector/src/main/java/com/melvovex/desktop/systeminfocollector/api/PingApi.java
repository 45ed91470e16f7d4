package com.melvovex.desktop.systeminfocollector.api;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.Headers;

/**
 * An interface used by retrofit to create the actual implementation
 */
public interface PingApi {
    /**
     * Requests the root of the base URL, sending X-Skip-Logging.
     */
    @GET("/")
    @Headers("X-Skip-Logging: true")
    Call<Void> pingApi();
}
