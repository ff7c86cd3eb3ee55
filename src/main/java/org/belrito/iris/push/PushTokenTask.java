/*
 * Runs the push-token registration off the calling thread: start() makes run() pass the stored
 * token to HttpManager's version check, with null as the second argument.
 */
package org.belrito.iris.push;

import org.belrito.iris.http.HttpManager;

/**
 * Hands a new push token to the messaging server on its own thread: the server's version is
 * checked, then the token is registered.
 */
public class PushTokenTask extends Thread {

    private final String token;

    public PushTokenTask(String token) {
        super("PushTokenTask");
        this.token = token;
    }

    @Override
    public void run() {
        HttpManager.getInstance().checkUmsVersion(token, null);
    }
}
