/*
 * Delete callback used by MwiRefreshAction. It registers the MWI push id once the previous
 * registration is gone, or does nothing when registerMwi was false.
 */
package com.belrito.android.common.push;

import com.belrito.android.logging.Logger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MwiRegisterAction extends Lambda implements Function0 {
    /**
     * Captured before the delete is sent, so config changes made during the delete do not affect
     * this callback.
     */
    final boolean registerMwi;

    public final void runRegisterMwi() {
        Logger.d("CallPushRegistration", "Request: deletePushNotificationRegistration for Call, register for MWI if needed");
        if (this.registerMwi) {
            CallPushRegistration.registerPushId(CallPushRegistration.getMwiPushId());
        }

    }

    @Override
    public Object invoke() {
        this.runRegisterMwi();
        return Unit.INSTANCE;
    }

    MwiRegisterAction(boolean registerMwi) {
        super(0);
        this.registerMwi = registerMwi;
    }
}
