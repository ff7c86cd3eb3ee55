/*
 * Stateless Function0 that runs CallPushRegistration.deregisterPush. deregisterPushAsync hands its
 * shared INSTANCE to a new daemon thread, so the network delete runs off the caller's thread.
 */
package com.belrito.android.common.push;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DeregisterPushAction extends Lambda implements Function0 {
    DeregisterPushAction() {
        super(0);
    }

    public final void runDeregisterPush() {
        CallPushRegistration.deregisterPush();
    }

    @Override
    public Object invoke() {
        this.runDeregisterPush();
        return Unit.INSTANCE;
    }

    public static final DeregisterPushAction INSTANCE = new DeregisterPushAction();
}
