/*
 * Each connection outcome has its own method; onError carries no detail of the failure.
 */
package com.belrito.android.common.scf;

/**
 * The outcome of connecting the messaging client.
 */
public interface ConnectionCallback {

    void onConnected();

    /** The e-mail, the CI client or the refresh token is missing. */
    void onCredentialsMissing();

    void onError();
}
