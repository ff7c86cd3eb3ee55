/*
 * Rewrites each outgoing request onto the held base address and recovers once from an unreachable
 * server. intercept reads baseUrl once and proceeds. On an IOException it asks DnsResolver to read
 * the server setting again. Only a different address that parses leads to a stored new base, a
 * listener call and a single retry. Anything else rethrows the original exception.
 */
package org.belrito.iris.http;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends each request to the current base URL. When the server cannot be reached, the URL is
 * resolved anew; if it changed, the listener is told (so Retrofit is rebuilt) and the request is
 * tried once more at the new address.
 */
public class BaseUrlInterceptor implements Interceptor {

    /**
     * volatile because setBaseUrl and a failing intercept may write it from different threads.
     * While it is null, requests pass unchanged.
     */
    private volatile HttpUrl baseUrl;
    private BaseUrlListener listener;

    public void setBaseUrl(String url) {
        baseUrl = TextUtils.isEmpty(url) ? null : HttpUrl.parse(url);
    }

    public void setListener(BaseUrlListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Read once, so that the comparison after a failure uses the address this attempt actually
        // went to.
        HttpUrl base = baseUrl;
        try {
            return chain.proceed(rebase(chain.request(), base));
        } catch (IOException e) {
            DnsResolver.resolve(HttpManager.getInstance().getConfigDetails());
            String url = DnsResolver.getResolvedUrl();
            HttpUrl resolved = TextUtils.isEmpty(url) ? null : HttpUrl.parse(url);
            // The same address as before means nothing changed, so a retry would fail the same
            // way.
            if (resolved == null || resolved.equals(base)) {
                throw e;
            }
            baseUrl = resolved;
            if (listener != null) {
                listener.onUrlResolved(url);
            }
            return chain.proceed(rebase(chain.request(), resolved));
        }
    }

    /**
     * Moves the request to the scheme, host and port of base.
     */
    private static Request rebase(Request request, HttpUrl base) {
        // Method, path, query, headers and body stay as they were.
        if (base == null) {
            return request;
        }
        HttpUrl url = request.url()
                .newBuilder()
                .scheme(base.scheme())
                .host(base.host())
                .port(base.port())
                .build();
        return request.newBuilder().url(url).build();
    }
}
