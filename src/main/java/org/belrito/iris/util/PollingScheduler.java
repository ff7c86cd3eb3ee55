/*
 * One shared scheduler posts a runnable on the main looper; the runnable asks CallHistoryManager
 * for the call logs and then posts itself again. Once start is called, polls therefore repeat on
 * the main thread for the life of the process. The interval is re-read from resources on every
 * post, and while no one is signed in a tick only schedules the next one.
 */
package org.belrito.iris.util;

import android.os.Handler;
import android.os.Looper;

import com.belrito.android.logging.Logger;
import com.bt.btcloudvoice.R;

import org.belrito.iris.contacts.CallHistoryManager;

/**
 * Without push from the messaging server, the call log is fetched again at a fixed interval.
 */
public final class PollingScheduler {

    private static PollingScheduler instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable object is kept, so every post reuses the same instance.
     */
    private final Runnable poll = this::poll;
    /**
     * Stops a second chain of posts from starting; nothing here clears it, so once polling has
     * started it runs on.
     */
    private boolean running;

    private PollingScheduler() {
    }

    public static synchronized PollingScheduler getInstance() {
        if (instance == null) {
            instance = new PollingScheduler();
        }
        return instance;
    }

    /**
     * Starts polling; a second call while running changes nothing.
     */
    public synchronized void start() {
        if (!running) {
            running = true;
            handler.postDelayed(poll, intervalMs());
        }
    }

    private long intervalMs() {
        // The resource value is in seconds, e.g. 60 gives 60000 ms; multiplying by 1000L makes the
        // product a long.
        return AppUtils.getAppContext().getResources().getInteger(R.integer.call_log_poll_interval) * 1000L;
    }

    private void poll() {
        Logger.debug("PollingScheduler", "Polling call logs");
        if (AppUtils.isSignedIn()) {
            CallHistoryManager.getInstance().requestCallLogs(false);
        }
        handler.postDelayed(poll, intervalMs());
    }
}
