package com.melvovex.desktop.systeminfocollector.api;

import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.QueryMap;

import rx.Observable;

/**
 * The relative path 1px.gif resolves against the base URL given to ApiBuilder.
 */
public interface QtsApi {
    /**
     * Sends the given values as query string parameters of a tracking pixel request
     */
    @GET("1px.gif")
    @Headers("X-Skip-Logging: true")
    Observable<Void> track(@QueryMap Map<String, String> mapContent);
}
