/*
 * Delete callback for deregistration. Once the server answers, it logs and clears the controller's
 * XSI manager. The shared stateless INSTANCE is passed by deregisterPushInternal.
 */
package com.belrito.android.common.push;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.logging.Logger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ClearXsiAction extends Lambda implements Function0 {
    ClearXsiAction() {
        super(0);
    }

    public final void runClearXsi() {
        Logger.d("CallPushRegistration", "Request: deletePushNotificationRegistration from deregister");
        CallController.getInstance().clearXsiManager();
    }

    @Override
    public Object invoke() {
        this.runClearXsi();
        return Unit.INSTANCE;
    }

    public static final ClearXsiAction INSTANCE = new ClearXsiAction();
}
