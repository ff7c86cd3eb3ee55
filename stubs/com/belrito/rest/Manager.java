// Stand-in for the outside HTTP transport library com.belrito.rest (no registry serves it): it
// hands each request on to OkHttp.
package com.belrito.rest;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends requests to one domain with the Settings it was made with and reports each result
 * asynchronously to its IResultCallback. Request types: 1 GET, 2 HEAD, 3 POST, 4 PUT, 5 DELETE.
 */
public class Manager {

    private static final AtomicInteger REQUEST_IDS = new AtomicInteger();

    private final Settings settings;
    private OkHttpClient client;

    public Manager(Settings settings) throws Exception {
        this.settings = settings;
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .callTimeout(settings.requestTimeout, TimeUnit.MILLISECONDS)
                .connectionPool(settings.reuseConnection ? new ConnectionPool()
                        : new ConnectionPool(0, 1, TimeUnit.SECONDS));
        if (settings.sslEnabled && settings.ignoreSslErrors) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            builder.sslSocketFactory(ssl.getSocketFactory(), trustAll)
                    .hostnameVerifier((host, session) -> true);
        }
        client = builder.build();
    }

    public synchronized void release() {
        if (client != null) {
            client.dispatcher().cancelAll();
            client.connectionPool().evictAll();
            client = null;
        }
    }

    public synchronized void networkAvailable() {
    }

    /**
     * Pooled connections may be dead once the network is back, so they are dropped.
     */
    public synchronized void networkUnavailable() {
        if (client != null) {
            client.connectionPool().evictAll();
        }
    }

    /**
     * Returns false when the request could not be sent; the callback then never runs.
     */
    public synchronized boolean sendRequest(String path, Map<String, String> headers, String data,
                                            String contentType, int requestType,
                                            final IResultCallback callback) {
        if (client == null) {
            return false;
        }
        Request.Builder request = new Request.Builder()
                .url((settings.sslEnabled ? "https://" : "http://") + settings.domain + path);
        if (settings.userAgent != null) {
            request.header("User-Agent", settings.userAgent);
        }
        if (settings.authentication == 3 && settings.password != null) {
            request.header("Authorization", "Bearer " + settings.password);
        } else if (settings.userName != null) {
            request.header("Authorization", Credentials.basic(settings.userName,
                    settings.password != null ? settings.password : ""));
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        RequestBody body = data == null ? null : RequestBody.create(
                contentType != null ? MediaType.parse(contentType) : null, data);
        switch (requestType) {
            case 1:
                request.get();
                break;
            case 2:
                request.head();
                break;
            case 3:
                request.post(body != null ? body : RequestBody.create(null, new byte[0]));
                break;
            case 4:
                request.put(body != null ? body : RequestBody.create(null, new byte[0]));
                break;
            case 5:
                request.delete(body);
                break;
            default:
                return false;
        }
        final int requestId = REQUEST_IDS.incrementAndGet();
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onRequestFinished(-1, new Variant(0, null), requestId,
                        new HashMap<String, String>());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Map<String, String> responseHeaders = new HashMap<>();
                for (String name : response.headers().names()) {
                    responseHeaders.put(name.toLowerCase(java.util.Locale.ROOT), response.header(name));
                }
                byte[] raw = response.body() != null ? response.body().bytes() : new byte[0];
                int status = response.isSuccessful() ? 0 : response.code() == 401 ? 3 : response.code();
                callback.onRequestFinished(status,
                        new Variant(raw.length == 0 ? 0 : settings.responseType, raw),
                        requestId, responseHeaders);
            }
        });
        return true;
    }
}
