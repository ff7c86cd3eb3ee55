/*
 * Holds one atomic flag shared by the whole process, initialised false when the class loads;
 * nothing in this class ever resets it.
 */
package org.belrito.iris.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide login state shared between screens.
 */
public final class LoginFlags {

    /** Set by the first screen that starts a fast login, so only one runs per process. */
    public static final AtomicBoolean fastLoginStarted = new AtomicBoolean(false);

    private LoginFlags() {
    }
}
