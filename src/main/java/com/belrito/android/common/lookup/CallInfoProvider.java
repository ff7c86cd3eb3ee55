/*
 * Contract for looking up a caller's identity; results come back only through the listener, never
 * as a return value.
 */
package com.belrito.android.common.lookup;

import com.belrito.android.common.calls.CallInfoUpdateListener;

/**
 * Finds who is behind a call's number; the listener may be told later, on another thread, or not
 * at all when nothing can be looked up.
 */
public interface CallInfoProvider {

    void loadCallInfo(String number, String displayName, String[] numbers, CallInfoUpdateListener listener);
}
