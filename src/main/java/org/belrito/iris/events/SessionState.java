/*
 * Callback for how a request to turn on device location ended.
 */
package org.belrito.iris.events;

/**
 * Told how the request to turn on the device location service ended.
 */
public interface SessionState {

    void onLocationEnabled(boolean enabled);

    void onLocationRejected();
}
