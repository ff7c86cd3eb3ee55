/*
 * A started service only: onBind returns null, so clients cannot bind to it, and it is driven by
 * start and stop calls.
 */
package org.belrito.iris.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the app is in the background with chats to show; the home screen stops it when it
 * comes to the foreground.
 */
public class IMHeadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
