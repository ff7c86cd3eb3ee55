/*
 * Delete callback from forceRefreshPushInternal. After the old registration is deleted, it builds
 * the push id anew and registers it; the shared INSTANCE holds no state.
 */
package com.belrito.android.common.push;

import com.belrito.android.logging.Logger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RegisterPushIdAction extends Lambda implements Function0 {
    RegisterPushIdAction() {
        super(0);
    }

    public final void runRegisterPushId() {
        Logger.d("CallPushRegistration", "Request: deletePushNotificationRegistration from forceRefresh");
        // The id is computed when the callback runs, from the controller's current user, not when
        // the force refresh started.
        CallPushRegistration.registerPushId(CallPushRegistration.getPushId());
    }

    @Override
    public Object invoke() {
        this.runRegisterPushId();
        return Unit.INSTANCE;
    }

    public static final RegisterPushIdAction INSTANCE = new RegisterPushIdAction();
}
