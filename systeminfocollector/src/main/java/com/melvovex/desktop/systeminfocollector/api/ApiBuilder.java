package com.melvovex.desktop.systeminfocollector.api;

import com.squareup.okhttp.OkHttpClient;

import retrofit.JacksonConverterFactory;
import retrofit.Retrofit;
import retrofit.RxJavaCallAdapterFactory;

/**
 * A class used to inject a base url, and builds the retrofit api object that can be used to
 * reach that url
 */
public class ApiBuilder {
    private Retrofit.Builder builder;
    private String baseUrl;
    private OkHttpClient client;

    public ApiBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
        client = new OkHttpClient();

        // Rx adapter lets interfaces return Observable; Jackson converts request and response
        // bodies.
        builder = new Retrofit.Builder()
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create());

    }

    /**
     * Each call sets the base URL on the shared builder and builds a new Retrofit, so every API
     * object shares one OkHttpClient.
     */
    public <T> T createApi(Class<T> api) {
        Retrofit retrofit = builder
                .baseUrl(baseUrl)
                .build();
        return retrofit.create(api);
    }
}
