/*
 * Stateless Function0 that runs CallPushRegistration.refreshPushRegistration. refreshPushAsync
 * hands its shared INSTANCE to a new daemon thread, so the compare, delete and register steps run
 * off the caller's thread.
 */
package com.belrito.android.common.push;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RefreshPushAction extends Lambda implements Function0 {
    RefreshPushAction() {
        super(0);
    }

    public final void runRefreshPush() {
        CallPushRegistration.refreshPushRegistration();
    }

    @Override
    public Object invoke() {
        this.runRefreshPush();
        return Unit.INSTANCE;
    }

    public static final RefreshPushAction INSTANCE = new RefreshPushAction();
}
