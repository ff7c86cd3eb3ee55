/*
 * Adds nothing to HandlerThread but the name. As with any HandlerThread, start() must run before
 * getLooper can return a looper.
 */
package com.belrito.android.util;

import android.os.HandlerThread;

/**
 * A named thread that runs a Looper, so callbacks can be delivered to it in order.
 */
public class LooperThread extends HandlerThread {

    public LooperThread(String name) {
        super(name);
    }
}
