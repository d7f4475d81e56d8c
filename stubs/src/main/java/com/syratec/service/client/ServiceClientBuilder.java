/*
 * Stand-in for the in-house service-client library (com.syratec.service.client), which was never
 * shipped with these parts: builds a Retrofit client of the named interface for the base URL, on
 * OkHttp, with JSON bodies through Jackson. With BEARER auth and a token provider, every request
 * carries "Authorization: Bearer <token>". A base URL without a trailing '/' gets one.
 */
package com.syratec.service.client;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class ServiceClientBuilder {

    private final String baseUrl;
    private final String className;
    private AuthTokenProvider authTokenProvider;
    private AuthType authType;

    public ServiceClientBuilder(String baseUrl, String className) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.className = className;
    }

    public ServiceClientBuilder setAuthTokenProvider(AuthTokenProvider authTokenProvider) {
        this.authTokenProvider = authTokenProvider;
        return this;
    }

    /**
     * OkHttp is the only client type.
     */
    public ServiceClientBuilder setHttpClientType(HttpClientType httpClientType) {
        return this;
    }

    public ServiceClientBuilder setAuthType(AuthType authType) {
        this.authType = authType;
        return this;
    }

    /**
     * Throws IllegalArgumentException when the class can't be loaded.
     */
    public Object build() {
        final Class<?> serviceClass;
        try {
            serviceClass = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown service client class " + className, e);
        }
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        if (authType == AuthType.BEARER && authTokenProvider != null) {
            client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Authorization", "Bearer " + authTokenProvider.getToken()).build()));
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.build())
                .addConverterFactory(JacksonConverterFactory.create())
                .build()
                .create(serviceClass);
    }
}
