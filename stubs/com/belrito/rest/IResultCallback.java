// Stand-in for the outside HTTP transport library com.belrito.rest (no registry serves it).
package com.belrito.rest;

import java.util.Map;

/**
 * Told once when a request ends: status 0 for success, 3 when the server refused the credentials
 * (HTTP 401), -1 when no answer came, else the HTTP status; headers have lower-case names.
 */
public interface IResultCallback {

    void onRequestFinished(int status, Variant data, int requestId, Map<String, String> headers);
}
