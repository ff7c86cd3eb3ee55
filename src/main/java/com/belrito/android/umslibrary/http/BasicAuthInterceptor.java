/*
 * OkHttp interceptor that puts a Basic Authorization header, built once from a user name and
 * password, on every request that passes through the client.
 */
package com.belrito.android.umslibrary.http;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs every request in with HTTP Basic authentication as the given user.
 */
public class BasicAuthInterceptor implements Interceptor {

    private final String credentials;

    public BasicAuthInterceptor(String user, String password) {
        // The header value is encoded once here and reused for every request.
        this.credentials = Credentials.basic(user, password);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any Authorization value already on the request rather than adding a
        // second one.
        Request request = chain.request()
                .newBuilder()
                .header("Authorization", credentials)
                .build();
        return chain.proceed(request);
    }
}
