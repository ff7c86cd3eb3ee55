/*
 * One callback carries both outcomes, so callers branch on the code.
 */
package org.belrito.iris.http;

/**
 * Told when a contact storage change has been sent: 200 when the server took it, 300 when it
 * failed.
 */
public interface HttpErrorListener {

    void onRequestCompleted(int resultCode);
}
