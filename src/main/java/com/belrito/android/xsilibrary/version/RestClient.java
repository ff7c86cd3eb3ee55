/*
 * Turns the callback-based Manager from the rest library into blocking calls that return response
 * bodies as strings or readers. Most methods take a Manager from a cache keyed by scheme,
 * credentials, user agent and host:port, and these cached managers live until releaseAll.
 * fetchString and fetchStringWithProtocol instead build a one-off Manager and release it
 * afterwards. Every request except the authentication probe goes through executeRequest, which
 * holds the calling thread on a semaphore until the callback fires and then turns error statuses
 * into exceptions. An authorization failure while callbacks are set marks the client invalidated,
 * after which every executeRequest call fails.
 */
package com.belrito.android.xsilibrary.version;

import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.AuthCallbacks;
import com.belrito.android.xsilibrary.parser.XmlParser;
import com.belrito.android.xsilibrary.errors.AccountDisabledException;
import com.belrito.android.xsilibrary.errors.ErrorResponseException;
import com.belrito.android.xsilibrary.errors.ServiceException;
import com.belrito.android.xsilibrary.errors.UnauthorizedException;
import com.belrito.android.xsilibrary.errors.XsiException;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class RestClient {
    private static final String LOG_TAG = "c";

    private final String userAgent;
    private final boolean ignoreSslErrors;
    /**
     * Guarded by this object's lock through the synchronized methods. Entries are released and
     * removed only in releaseAll.
     */
    private final Map<String, Manager> managers = new HashMap<>();
    /**
     * Set to null by clearCallbacks. While it is null, authorization failures still throw, but
     * they neither notify anyone nor invalidate the client.
     */
    private AuthCallbacks callbacks;
    /**
     * Set only by markInvalid and never cleared in this class, so once it is true every later
     * executeRequest call throws a bad-request ServiceException.
     */
    private boolean invalidated;

    public RestClient(String userAgent, boolean ignoreSslErrors, AuthCallbacks callbacks) {
        this.userAgent = userAgent;
        this.ignoreSslErrors = ignoreSslErrors;
        this.callbacks = callbacks;
    }

    public synchronized void clearCallbacks() {
        callbacks = null;
    }

    /**
     * After this, the next call through getOrCreateManager builds a new manager. One-off managers
     * from fetchString and fetchStringWithProtocol are not tracked here.
     */
    public synchronized void releaseAll() {
        for (Manager m : managers.values()) {
            m.release();
        }
        managers.clear();
    }

    /**
     * Connectivity changes reach cached managers only.
     */
    public synchronized void onNetworkAvailable() {
        for (Manager m : managers.values()) {
            m.networkAvailable();
        }
    }

    public synchronized void onNetworkUnavailable() {
        for (Manager m : managers.values()) {
            m.networkUnavailable();
        }
    }

    /**
     * The only cached-manager read that lets the caller choose basic-only auth and the protocol
     * version header. It returns null when the response carried no body or the wait was
     * interrupted.
     */
    public Reader getDocumentReader(String url, String username, String password,
                                    boolean basicAuthOnly, String protocolVersions)
            throws ServiceException, ErrorResponseException {
        Logger.debug(LOG_TAG, url);

        String response = executeRequest(
                getOrCreateManager(url, username, password, basicAuthOnly, userAgent),
                1, url, null, protocolVersions, null);
        return response != null ? new StringReader(response) : null;
    }

    /**
     * Uses the cache entry for null credentials, which buildCacheKey writes as the text "null",
     * and always sends protocol version "1.0".
     */
    public Reader fetchDocument(String url)
            throws ServiceException, ErrorResponseException {
        Logger.debug(LOG_TAG, url);

        String response = executeRequest(
                getOrCreateManager(url, null, null, false, userAgent),
                1, url, null, "1.0", null);
        return response != null ? new StringReader(response) : null;
    }

    public Reader fetchDocumentWithAuth(String url, String username, String password)
            throws ServiceException, ErrorResponseException {
        Logger.debug(LOG_TAG, url);

        String response = executeRequest(
                getOrCreateManager(url, username, password, false, userAgent),
                1, url, null, "1.0", null);
        return response != null ? new StringReader(response) : null;
    }

    /**
     * Sends an unauthenticated request and reports which schemes the server offers. Status codes
     * are not turned into exceptions on this path.
     */
    public AuthFlags fetchAuthFlags(String url)
            throws ServiceException, ErrorResponseException {
        Logger.debug(LOG_TAG, url);

        return probeAuthentication(
                getOrCreateManager(url, null, null, false, userAgent), url);
    }

    public String fetchString(String url,
                              String username,
                              String password)
            throws ServiceException, ErrorResponseException {
        String result = null;
        Logger.debug(LOG_TAG, url);

        // A fresh manager with auth setting 1 is built for each call and never cached. The finally
        // block releases it whether the request succeeds or throws.
        Manager manager = createManager(
                url, username, password, userAgent, ignoreSslErrors, 1);

        // createManager returns null when it fails, for example on a URL that java.net.URL cannot
        // parse.
        if (manager == null) {
            // invalid URL passed
            return null;
        }

        try {
            result = executeRequest(
                    manager,
                    1,
                    url,
                    null,
                    null,
                    null);
        } catch (ServiceException | ErrorResponseException e) {
            throw e;
        } finally {
            manager.release();
        }

        return result;
    }

    public String fetchStringWithProtocol(String url, String protocolVersions)
            throws ServiceException, ErrorResponseException {
        Logger.debug(LOG_TAG, url);

        // Follows the same one-off pattern as fetchString, with auth setting 3 and no user name.
        Manager manager = createManager(
                url, null, protocolVersions, userAgent, ignoreSslErrors, 3);

        if (manager == null) {
            // invalid URL passed
            return null;
        }

        String result;
        try {
            result = executeRequest(
                    manager,
                    1,
                    url,
                    null,
                    null,
                    null);
        } catch (ServiceException | ErrorResponseException e) {
            throw e;
        } finally {
            manager.release();
        }

        return result;
    }

    /**
     * Returns true whenever executeRequest completes. ServiceException and ErrorResponseException
     * propagate to the caller, and any other exception is logged and turned into false.
     */
    public boolean removeDocument(String url, String username, String password,
                                  boolean basicAuthOnly, String protocolVersions)
            throws ServiceException, ErrorResponseException {
        Logger.debug(LOG_TAG, url);

        try {
            executeRequest(
                    getOrCreateManager(url, username, password, basicAuthOnly, userAgent),
                    5, url, null, protocolVersions, null);
            return true;
        } catch (ServiceException | ErrorResponseException se) {
            throw se;
        } catch (Exception ex) {
            Logger.error(Logger.getTag(getClass()), "", ex);
            return false;
        }
    }

    public Reader putDocument(String url, String username, String password, boolean basicAuthOnly,
                              String data, String protocolVersions)
            throws ServiceException, ErrorResponseException {
        Logger.debug(LOG_TAG, url);

        // Request types 3 and 4, used here and in postDocument, are the only ones for which
        // executeRequest labels the body as UTF-8 XML.
        String response = executeRequest(
                getOrCreateManager(url, username, password, basicAuthOnly, userAgent),
                4, url, data, protocolVersions, null);

        return response != null ? new StringReader(response) : null;
    }

    public Reader postDocument(String url, String username, String password, boolean basicAuthOnly,
                               String data, String protocolVersions)
            throws ServiceException, ErrorResponseException {
        Logger.debug(LOG_TAG, url);

        String response = executeRequest(
                getOrCreateManager(url, username, password, basicAuthOnly, userAgent),
                3, url, data, protocolVersions, null);
        return response != null ? new StringReader(response) : null;
    }

    // HELPERS

    private static class ResponseHolder {
        /**
         * Written on the callback thread and read by the caller after its second acquire. The
         * semaphore's release-then-acquire ordering makes those writes visible to the caller.
         */
        String body = null;
        Exception error = null;
    }

    /**
     * Checks only that java.net.URL accepts the syntax and protocol. The host is neither resolved
     * nor contacted.
     */
    public static boolean isValidUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            return true;
        } catch (MalformedURLException malformedURLException) {
            return false;
        }
    }

    private static String buildCacheKey(String url, String username, String password, String userAgent) {

        String key = null;

        try {
            final URL urlAsUrl = new URL(url);
            final String host = urlAsUrl.getHost();
            final int port = urlAsUrl.getPort();
            final String scheme = urlAsUrl.getProtocol();
            final StringBuilder sb = new StringBuilder();
            sb.append(scheme).append("://").append(username).append(":").append(password).append(":")
                    .append(userAgent).append("@")
                    .append(port != -1 ? host + ":" + port : host);

            key = sb.toString();
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Failed to calculate key", e);
        }

        return key;
    }

    /**
     * URL.getFile returns the path together with the query, for example
     * "/v2.0/user/x/profile?a=1". It returns null when the URL cannot be parsed, which
     * executeRequest treats as a bad request.
     */
    private static String extractPath(String url) {
        String path = null;

        try {
            URL urlAsUrl = new URL(url);
            path = urlAsUrl.getFile();
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Failed to get path and query from url", e);
        }

        return path;
    }

    private static Manager createManager(
            String url,
            String username,
            String password,
            String userAgent,
            boolean ignoreSslErrors,
            int authMethod
    ) {

        Manager m;

        try {
            Settings settings = new Settings();
            URL urlAsUrl = new URL(url);
            final String host = urlAsUrl.getHost();
            final int port = urlAsUrl.getPort();
            final String scheme = urlAsUrl.getProtocol();

            // getPort returns -1 when the URL has no explicit port, so the domain is then just the
            // host.
            settings.setDomain(port != -1 ? host + ":" + port : host);
            settings.setUserName(username);
            settings.setPassword(password);
            settings.setUserAgent(userAgent);
            // SSL is enabled only when the scheme is exactly "https".
            settings.setSslEnabled(scheme.equals("https"));
            settings.setServiceDiscoveryType(0);
            settings.setResponseType(4);
            settings.setIgnoreSslErrors(ignoreSslErrors);
            settings.setAuthentication(authMethod);

            settings.setRequestTimeout(20000);
            settings.setReuseConnection(true);

            m = new Manager(settings);

        } catch (Exception e) {
            Logger.error(LOG_TAG, "Error instantiating REST  Manager", e);
            m = null;
        }

        return m;
    }

    /**
     * Synchronized so that two threads using the same key cannot each create and cache a manager.
     * When key building or creation fails it returns null and caches nothing, so the next call
     * tries again.
     */
    private synchronized Manager getOrCreateManager(
            String url, String username, String password, boolean basicAuthOnly, String userAgent) {

        Manager manager = null;
        String requestKey = buildCacheKey(url, username, password, userAgent);

        if (requestKey != null) {
            manager = managers.get(requestKey);

            if (manager == null) {
                manager = createManager(url, username, password, userAgent, ignoreSslErrors,
                        basicAuthOnly ? 2 : 0);
                if (manager != null) {
                    managers.put(requestKey, manager);
                }
            }
        }

        return manager;
    }

    private String executeRequest(Manager manager, int requestType,
                                  String url,
                                  String data,
                                  String protocolVersions, final Map<String, String> headers)
            throws ServiceException, ErrorResponseException {
        String path = extractPath(url);
        // A null path or manager, or an invalidated client, fails before anything is sent.
        if (path == null || manager == null || invalidated) {
            throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "Bad request");
        }

        String result = null;
        final ResponseHolder holder = new ResponseHolder();

        final Semaphore sema = new Semaphore(1);

        final Map<String, String> optHeaders;
        // The protocol version header is added only when a value is supplied. Otherwise no extra
        // headers are passed to sendRequest.
        if (protocolVersions != null) {
            optHeaders = new HashMap<>();
            optHeaders.put("X-BroadWorks-Protocol-Version", protocolVersions);
        } else {
            optHeaders = null;
        }

        final String dataType = requestType == 3 || requestType == 4 ?
                "application/xml; charset=UTF-8" : null;

        try {
            // Takes the single permit, so the second acquire further down blocks until the
            // callback releases it.
            sema.acquire();
            // perform request
            boolean requestPending = manager.sendRequest(
                    path, optHeaders, data, dataType, requestType, new IResultCallback() {
                        @Override
                        public void onRequestFinished(int statusCode,
                                                      Variant response, int requestIdentifier,
                                                      Map<String, String> responseHeaders) {
                            final Charset charset = parseCharset(responseHeaders);
                            // A status of 0 is the only success case. Any other status becomes
                            // holder.error and leaves body null.
                            if (statusCode != 0) {
                                holder.error = buildException(statusCode, response,
                                        charset, responseHeaders);
                            } else {
                                // handle response
                                try {
                                    // The body stays null when the Variant type is 0. Decoding or
                                    // header-copy failures are swallowed, which can also leave
                                    // body null on a successful status.
                                    holder.body = (response.getType() != 0 ?
                                            new String(response.getRawData(), charset) : null);
                                    if (headers != null) {
                                        headers.putAll(responseHeaders);
                                    }
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                            sema.release();
                        }

                        private Exception buildException(int statusCode,
                                                         Variant response, Charset charset,
                                                         Map<String, String> headers) {

                            Logger.warn(LOG_TAG, statusCode + " " + response);

                            XsiException e = null;
                            String body = null;
                            try {
                                body = new String(response.getRawData(), charset);
                            } catch (Exception ignore) {
                            }

                            // Status 3 is handled from the x-broadworks-authenticate header. The
                            // account-disabled branch requires both "cause=1000" and "msg=account
                            // disabled", and every other status-3 response invalidates the client.
                            if (3 == statusCode) {
                                // handle auth error
                                String wauth = headers != null ? headers.get(
                                        "x-broadworks-authenticate") : null;
                                if (!TextUtils.isEmpty(wauth) && wauth.contains(
                                        "cause=1000") && wauth.contains("msg=account disabled")) {
                                    handleAccountDisabled();
                                    e = new AccountDisabledException();
                                } else {
                                    markInvalid();
                                    e = new UnauthorizedException();
                                }
                            } else if (body != null) {
                                // attempt to parse BW error response
                                try {
                                    StringReader rdr = new StringReader(body);
                                    XmlParser parser = new XmlParser();
                                    parser.parseErrorResponse(rdr);
                                } catch (ErrorResponseException ere) {
                                    e = ere;
                                } catch (Exception underlying) {
                                    e = new ServiceException(statusCode, body);
                                }
                            } else {
                                // network error
                                e = new ServiceException(statusCode, "Network error");
                            }
                            return e;
                        }
                    }
            );

            // The permit check prevents adding a second permit if the callback has already run and
            // released it. Without this release, a request that was never sent would block the
            // next acquire forever.
            if (!requestPending && sema.availablePermits() == 0) {
                // release if the request could not be sent, so the wait below does not block
                sema.release();
            }

            //wait for request to finish before returning response
            sema.acquire();

            // ServiceException and ErrorResponseException are rethrown as they are. Any other
            // error is logged and wrapped in a ServiceException with status -1.
            if (holder.error != null) {
                if (holder.error instanceof ServiceException) {
                    throw (ServiceException) holder.error;
                } else if (holder.error instanceof ErrorResponseException) {
                    throw (ErrorResponseException) holder.error;
                } else {
                    Logger.error(LOG_TAG, "request failed", holder.error);
                    throw new ServiceException(-1, holder.error.getMessage());
                }
            }
            result = holder.body;

        } catch (InterruptedException ie) {
            // ignore
        }
        // Still null if the wait was interrupted or a successful response had no body.
        return result;
    }

    /**
     * Uses the same semaphore hand-off as executeRequest but skips the invalidated check. It sends
     * an empty header map and no body, and returns flags that are both false when the server sends
     * no www-authenticate header.
     */
    private AuthFlags probeAuthentication(Manager manager, String url)
            throws ServiceException, ErrorResponseException {
        String path = extractPath(url);
        if (path == null || manager == null) {
            throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "Bad request");
        }

        final HashMap<String, String> headers = new HashMap<String, String>();
        final AuthFlags flags = new AuthFlags();
        final Semaphore semaphore = new Semaphore(1);

        try {
            semaphore.acquire();
            final boolean requestPending = manager.sendRequest(path, headers, null, null,
                    1, new IResultCallback() {
                        @Override
                        public void onRequestFinished(int statusCode, Variant variant, int
                                responseHeaders, Map<String, String> headers) {
                            String authenticateHeader = headers.get("www-authenticate");

                            if (authenticateHeader != null) {
                                // Lowercasing makes the match case-insensitive. Example: "Bearer
                                // realm=x, BroadWorksSSO" sets both flags.
                                authenticateHeader = authenticateHeader.toLowerCase();
                                flags.setBearer(authenticateHeader.contains("bearer"));
                                flags.setBroadworksSso(
                                        authenticateHeader.contains("broadworkssso"));
                            }
                            semaphore.release();
                        }
                    });

            if (!requestPending && semaphore.availablePermits() == 0) {
                // release if the request could not be sent, so the wait below does not block
                semaphore.release();
            }

            //wait for request to finish before returning response
            semaphore.acquire();

        } catch (InterruptedException ie) {
            // ignore
        }
        return flags;
    }

    /**
     * Invalidation happens only while callbacks are set, so after clearCallbacks an authorization
     * failure leaves the client usable.
     */
    private synchronized void markInvalid() {
        if (callbacks != null) {
            invalidated = true;
            callbacks.onUnauthorized();
        }
    }

    private synchronized void handleAccountDisabled() {
        if (callbacks != null) {
            callbacks.onAccountDisabled();
        }
    }

    /**
     * Example: "text/xml; charset=UTF-16" splits into mimeType "text/xml" and optHeaders ";
     * charset=UTF-16". The name is read from index 2 + 8 up to the end, giving "UTF-16". The
     * header is looked up only under the lowercase key "content-type".
     */
    private static Charset parseCharset(Map<String, String> headers) {
        String contentType = headers != null ? headers.get("content-type") : null;
        String chsName = null;
        if (contentType != null) {
            final int charsetEnd = contentType.indexOf(";");
            final String mimeType =
                    charsetEnd == -1 ? contentType : contentType.substring(0, charsetEnd);
            final String optHeaders = contentType.substring(mimeType.length());
            final int charsetStart = optHeaders.indexOf("charset=");
            if (charsetStart != -1) {
                int end = optHeaders.indexOf(";", charsetStart);
                if (end == -1) {
                    end = optHeaders.length();
                }
                chsName = optHeaders.substring(charsetStart + 8, end);
            }
            // Without a charset parameter, a subtype of exactly "json" or "xml" defaults to UTF-8.
            // So "application/xml" decodes as UTF-8, while "application/xhtml+xml" and "text/html"
            // fall through to ISO-8859-1.
            if (chsName == null) {
                final int subTypeStart = mimeType.indexOf("/");
                if (subTypeStart != -1) {
                    final String subType = mimeType.substring(subTypeStart + 1);
                    if (subType.compareToIgnoreCase("json") == 0 ||
                            subType.compareToIgnoreCase("xml") == 0) {
                        chsName = "UTF-8";
                    }
                }
            }
        }
        Charset ch;
        try {
            if (chsName == null) {
                chsName = "ISO-8859-1";
            }
            // A name Charset rejects, such as one with quotes or a trailing space, which the
            // substring step does not strip, is logged and replaced by ISO-8859-1.
            ch = Charset.forName(chsName);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Invalid charset specified", e);
            ch = Charset.forName("ISO-8859-1");
        }
        return ch;
    }
}
