/*
 * Stateless Function0 that runs CallPushRegistration.forceRefreshPush. forceRefreshPushAsync hands
 * its shared INSTANCE to a new daemon thread, so the delete and re-register run off the caller's
 * thread.
 */
package com.belrito.android.common.push;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ForceRefreshPushAction extends Lambda implements Function0 {
    ForceRefreshPushAction() {
        super(0);
    }

    public final void runForceRefreshPush() {
        CallPushRegistration.forceRefreshPush();
    }

    @Override
    public Object invoke() {
        this.runForceRefreshPush();
        return Unit.INSTANCE;
    }

    public static final ForceRefreshPushAction INSTANCE = new ForceRefreshPushAction();
}
