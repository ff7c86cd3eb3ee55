/*
 * Called by BaseUrlInterceptor with the new address, before its retry.
 */
package org.belrito.iris.http;

/**
 * Told when the messaging server's base URL has been resolved anew.
 */
public interface BaseUrlListener {

    void onUrlResolved(String url);
}
